/*
 * Runs a caller-built SQL query for a server-side paged table and turns each row into a
 * PaginationTableRow. selectFilteredRecords passes the ResultSet to map, which dispatches on the
 * request's module. mapReports then fills the shared cells and calls mapGCColumns or mapFTColumns
 * depending on the request's app. Errors inside the mappers are logged and give partial or empty
 * lists, while both query methods throw IllegalStateException after logging.
 */
package com.renvalor.common.pagination.dao;

import com.renvalor.common.pagination.entity.DataTableRequest;
import com.renvalor.common.pagination.entity.PaginationTableRow;
import com.renvalor.common.pagination.util.PaginationUtility;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PaginationDAO {
	
	private static final Logger s_logger = LogManager.getLogger(PaginationDAO.class);
	
	/**
	 * No parameters are bound, so the query must arrive complete. The connection and statement
	 * close when the try block ends, which is after map has read every row.
	 */
	public List<? extends Object> selectFilteredRecords(String query, DataTableRequest dataTableRequest)
	{
		try(Connection cxn = JDBCConnector.getConnection();
					PreparedStatement statement = cxn.prepareStatement(query))
		{
			ResultSet resultSet = statement.executeQuery();
			return map(resultSet, dataTableRequest);
		}
		catch(Exception ex)
		{
			s_logger.error("Failed to select filtered record for the serverside pagination "+ExceptionUtil.getDetails(ex));
		}
		
		// Reached only when the try block threw, because a successful run returns from inside it.
		throw new IllegalStateException("Sorry, couldn't retrieve filtered table data for "+
		dataTableRequest.getModule());
	}
	
	public int getFilteredRecordCount(String query)
	{
		try(Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(query))
		{
			ResultSet resultSet = statement.executeQuery();
			// Reads only the first row, from a column named total. An empty result gives 0.
			return resultSet.next() ? resultSet.getInt("total") : 0;
		}
		catch(Exception ex)
		{
			s_logger.error("Failed to select filtered records count - "+ExceptionUtil.getDetails(ex));
		}
		
		throw new IllegalStateException("Sorry, couldn't retrieve user filtered report data count");
	}
	
	/**
	 * Only GC_REPORT and FT_REPORT have a mapper, and any other module gives an empty list. A null
	 * module makes the switch throw a NullPointerException, which is caught, and the result is
	 * again an empty list.
	 */
	public static List<? extends Object> map (ResultSet resultSet, DataTableRequest dataTableRequest)
	{
		List<? extends Object> list = new ArrayList<>();
		try
		{
			switch(dataTableRequest.getModule())
			{
			  case GC_REPORT :
			  case FT_REPORT :
				  return mapReports(resultSet, dataTableRequest);
				  
			  default :
				  break;
			}
		}
		catch(Exception ex)
		{
			s_logger.error("Failed to map the resultset with appropriate DTO - "+ExceptionUtil.getDetails(ex));
		}
		
		return list;
	}
	
	/**
	 * Builds one row per result row until next() returns false. An exception partway through stops
	 * the loop and returns the rows built so far.
	 */
	public static List<PaginationTableRow> mapReports(ResultSet resultSet, DataTableRequest dataTableRequest)
	{
		List<PaginationTableRow> reports = new ArrayList<>();
		try
		{
			// Zero-based position of the row within this result set, passed to the tag and delete
			// builders together with the id.
			int counter = 0;
			while(resultSet.next())
			{	
				PaginationTableRow report = new PaginationTableRow();
				int reportId 				= resultSet.getInt("id");
				Date uploadedDate 			= resultSet.getTimestamp("uploaded_date");
				String fileName 			= resultSet.getString("o_file_name");
				String filePath 			= resultSet.getString("file_path");
				// All columns are read and parsed before any cell is set, so a missing column or a
				// failed parse ends the loop before this row is added.
				ReportStatus reportStatus 	= ReportStatus.fromCode(resultSet.getString("status"));
				ReportType reportType 		= ReportType.valueOf(resultSet.getString("report_type"));
				String origin 				= resultSet.getString("origin");

				String tags 				= resultSet.getString("tags");
				
				report.setCheckBox(PaginationUtility.buildCheckbox(reportId, reportType));
				report.setDate(PaginationUtility.computeDate(uploadedDate));
				report.setOrigin(PaginationUtility.buildOrigin(origin));
				report.setFileName(PaginationUtility.buildFileName(fileName, filePath, reportType, dataTableRequest));
				report.setTags(PaginationUtility.buildTagButton(reportId, counter, reportType, tags));
				report.setDeleteBttn(PaginationUtility.buildDeleteBttn(reportId, counter, reportType));
				
				// Any app other than GC_EASY gets the thread columns.
				if(App.GC_EASY.equals(dataTableRequest.getApp()))
				{
					mapGCColumns(resultSet, report, reportStatus, filePath, reportType, dataTableRequest);
				}
				else
				{
					mapFTColumns(resultSet, report, reportStatus, filePath, reportType, dataTableRequest);
				}
				
				// The row is added even when the app-specific mapper failed, because those mappers
				// log the error and return. Such a row lacks the cells they would have set.
				reports.add(report);
				
				counter ++;
			}
		}
		catch(Exception ex)
		{
			s_logger.error("Failed to map GC report records - "+ExceptionUtil.getDetails(ex));
		}
		
		return reports;
	}
	
	public static void mapGCColumns(ResultSet resultSet, PaginationTableRow report, ReportStatus reportStatus, 
			String filePath, ReportType reportType, DataTableRequest dataTableRequest)
	{
		try {
			// getFloat returns 0 for SQL NULL and the value is then boxed, so these Float values
			// are never null.
			Float throughput 	  = resultSet.getFloat("throughput");
			Float avgPauseTime = resultSet.getFloat("avg_pause_time");
			Float maxPauseTime = resultSet.getFloat("max_pause_time");
			
			// Here the problems column is read as text and parsed into a list. The thread path
			// reads the same column as an int.
			List<GCProblemType> gcProblem = GCProblemType.parseText(resultSet.getString("problems"));

			report.setThroughput(PaginationUtility.buildThroughput(throughput));
			report.setAvgPauseTime(PaginationUtility.buildAvgPauseTime(avgPauseTime));
			report.setDataOrderAvgPauseTime(avgPauseTime);
			report.setMaxPauseTime(PaginationUtility.buildMaxPauseTime(maxPauseTime));
			report.setDataOrderMaxPauseTime(maxPauseTime);
			// The GC path passes the parsed list with a count of 0. The thread path passes null
			// with its integer count.
			report.setStatus(PaginationUtility.buildStatus(reportStatus, filePath, reportType, gcProblem, 0, 
					App.GC_EASY, dataTableRequest));
			report.setDataOrderStatus(PaginationUtility.getDataOrderStatus(reportStatus, gcProblem, 0));
		} catch (Exception e) {
			s_logger.error("Failed to map gc_report table column to DTO - "+ExceptionUtil.getDetails(e));
		}
	}
	
	public static void mapFTColumns(ResultSet resultSet, PaginationTableRow report, ReportStatus reportStatus, 
			String filePath, ReportType reportType, DataTableRequest dataTableRequest)
	{
		try 
		{
			// getInt returns 0 for SQL NULL, so a null count shows as zero.
			int threadDumps  = resultSet.getInt("total_thread_dumps");
			int threadCount  = resultSet.getInt("total_thread_count");
			int threadGroups = resultSet.getInt("total_thread_groups");
			int problems = resultSet.getInt("problems");
			
			report.setThreadDumps(PaginationUtility.computeThreadDumps(threadDumps));
			report.setThreadCount(PaginationUtility.computeThreadCount(threadCount));
			report.setThreadGroups(PaginationUtility.computeThreadGroups(threadGroups));
			
			report.setStatus(PaginationUtility.buildStatus(reportStatus, filePath, reportType, null, problems, 
					App.FAST_THREAD, dataTableRequest));
			report.setDataOrderStatus(PaginationUtility.getDataOrderStatus(reportStatus, null, problems));
		} 
		catch (Exception e) 
		{
			s_logger.error("Failed to map ft_report table column to DTO - "+ExceptionUtil.getDetails(e));
		}
	}

}
