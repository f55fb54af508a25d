/*
 * Runs a fully built SQL query for a server-side paginated table and turns each row into
 * display-ready view objects. selectFilteredRecords executes the query and passes the result to
 * map. map dispatches on the GenericReturnType; only GC_REPORT has a mapper. mapGCReports formats
 * each column into cell content through DatatableParamUtility. Mapping errors are logged and
 * swallowed, so callers receive whatever rows were built.
 */
package com.renvalor.common.dao;

import com.renvalor.common.entity.GenericReturnType;
import com.renvalor.common.entity.ReportsModelView;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.DatatableParamUtility;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerSidePaginationDAO {

	private static final Logger s_logger = LogManager
			.getLogger(ServerSidePaginationDAO.class);

			
	/**
	 * The query text is executed exactly as given, with no bound parameters. It must select every
	 * column that mapGCReports reads.
	 */
	public List<?> selectFilteredRecords(String query,
			GenericReturnType module) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(query);) {

			ResultSet resultSet = statement.executeQuery();

			// Map result set according to appropriate DTO
			
			return map(resultSet, module);

		} catch (Exception e) {
			s_logger.error("Failed to select filtered record for the serverside pagination "
					+ ExceptionUtil.getDetails(e));
			throw new IllegalStateException(
					"Sorry, couldn't retrieve filtered table data for "
							+ module);

		}
	}
	

	/**
	 * Any module other than GC_REPORT falls through to the default branch and yields an empty
	 * list.
	 */
	public static List<?> map(ResultSet resultSet, GenericReturnType module) {
		
		List<?> list = new ArrayList<>();
		
		try {
			switch (module) {
			
				case GC_REPORT:
					
					list = mapGCReports(resultSet);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			s_logger.error("Failed to map the resultset with appropriate DTO - "
								+ ExceptionUtil.getDetails(e));
		}
		
		return list;
	}
	
	/**
	 * The first failing row ends the loop and the method returns the rows built before it. For
	 * example, a report_type that ReportType.valueOf rejects on row 3 returns rows 1 and 2.
	 */
	public static List<ReportsModelView> mapGCReports(ResultSet resultSet) {

		List<ReportsModelView> reports = new ArrayList<>();

		try {

			// Holds the zero-based position of the row within this result, not the report id. It
			// goes to buildDeleteBttn.
			int counter = 0;
			while (resultSet.next()) {

				/// Retrieve by column name
				ReportsModelView report = new ReportsModelView();

				int reportId = resultSet.getInt("id");
				Date lastUpdated = resultSet.getTimestamp("last_updated");
				String fileName = resultSet.getString("o_file_name");
				String filePath = resultSet.getString("file_path");
				ReportStatus reportStatus = ReportStatus.fromCode(resultSet
						.getString("status"));
				float throughput = resultSet.getFloat("throughput");
				float maxPauseTime = resultSet.getFloat("max_pause_time");
				// The problems column is parsed as text into a list of GCProblemType. The list is
				// used for both the displayed status and its sort value.
				List<GCProblemType> gcProblem = GCProblemType.parseText(resultSet.getString("problems"));
				ReportType reportType = ReportType.valueOf(resultSet
						.getString("report_type"));

				report.setDate(DatatableParamUtility.computeDate(lastUpdated));
				
				// origin is read only for API reports, so the query needs that column only when
				// API rows can appear.
				if(ReportType.API.equals(reportType)){
					String origin = resultSet.getString("origin");
					report.setOrigin(DatatableParamUtility.buildOrigin(origin));
				}
				
				report.setFileName(DatatableParamUtility.buildFileName(fileName, filePath,reportType));
				report.setThroughput(DatatableParamUtility.buildThroughput(throughput));
				
				// Only WEB reports get an average pause time and its numeric sort value. Other
				// types leave those fields unset.
				if(ReportType.WEB.equals(reportType)){
					float avgPauseTime = resultSet.getFloat("avg_pause_time");
					report.setAvgPauseTime(DatatableParamUtility.buildAvgPauseTime(avgPauseTime));
					report.setDataOrderAvgPauseTime(avgPauseTime);
				}
				
				
				report.setMaxPauseTime(DatatableParamUtility.buildMaxPauseTime(maxPauseTime));
				// The raw float is kept alongside the formatted text so the table can sort
				// numerically.
				report.setDataOrderMaxPauseTime(maxPauseTime);
				report.setStatus(DatatableParamUtility.buildStatus(reportStatus, filePath,reportType,gcProblem));
				report.setDataOrderStatus(DatatableParamUtility.getDataOrderStatus(reportStatus,gcProblem));
				report.setCheckBox(DatatableParamUtility.buildCheckbox(reportId));
				report.setDeleteBttn(DatatableParamUtility.buildDeleteBttn(reportId,counter));

				reports.add(report);
				counter++;
			}

		} catch (Exception e) {
			s_logger.error("Failed to map GC report records - "
					+ ExceptionUtil.getDetails(e));
		}

		return reports;
	}
	
	
}
