package com.renvalor.util;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.entity.GCThreshold;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.ReportStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Records each report made through the API in the key owner's report list (gc_report, ft_report
 * with report_type API). The API usage itself is counted by APILicenseLimit. A report that
 * failed is stored with status FAILED_TO_PARSE; for the others the verdict, KPI and problem columns
 * are left empty here.
 */
public class ReportSaver {

	private final static Logger s_logger = LogManager.getLogger(ReportSaver.class);

	private static final String API = "API";

	private static final String INSERT_GC_REPORT_SQL = "INSERT INTO gc_report (user_id, o_file_name, file_path, report_type, status, gc_log_type, origin) VALUES (?, ?, ?, ?, ?, ?, ?)";

	private static final String INSERT_FT_REPORT_SQL = "INSERT INTO ft_report (user_id, o_file_name, file_path, report_type, status, total_thread_dumps, total_thread_count, origin) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Stores the GC report of an API call for the key's owner. Nothing is stored for a refused key.
	 * Never throws: the API answer must not depend on it.
	 */
	public static void saveAPIReport(GCAnalysisResult result, String filePath, String fileName, boolean isErrorReport,
			AuthData authData, String origin, GCThreshold threshold, HttpServletRequest request) {
		if (authData == null || !authData.isAuthorized()) {
			return;
		}
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_GC_REPORT_SQL)) {
			GCLogType logType = result != null ? GCLogType.getGCLogType(result.getGcLog()) : null;
			statement.setInt(1, authData.getUserId());
			statement.setString(2, fileName);
			statement.setString(3, filePath);
			statement.setString(4, API);
			setStatus(statement, 5, isErrorReport || result == null);
			statement.setString(6, logType != null ? logType.name() : null);
			statement.setString(7, origin);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to save the API GC report " + filePath + ": " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Stores the thread dump report of an API call for the key's owner: the number of dumps and
	 * of threads in them. Nothing is stored for a refused key. Never throws.
	 */
	public static void saveFTAPIReport(HttpServletRequest request, List<AnalysisResult> results, String filePath,
			String fileName, String origin, AuthData authData, boolean isErrorReport) {
		if (authData == null || !authData.isAuthorized()) {
			return;
		}
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(INSERT_FT_REPORT_SQL)) {
			int dumps = results != null ? results.size() : 0;
			int threads = 0;
			for (int i = 0; i < dumps; i++) {
				AnalysisResult result = results.get(i);
				if (result != null && result.getThreadDump() != null && result.getThreadDump().getThreads() != null) {
					threads += result.getThreadDump().getThreads().size();
				}
			}
			statement.setInt(1, authData.getUserId());
			statement.setString(2, fileName);
			statement.setString(3, filePath);
			statement.setString(4, API);
			setStatus(statement, 5, isErrorReport || dumps == 0);
			statement.setInt(6, dumps);
			statement.setInt(7, threads);
			statement.setString(8, origin);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to save the API thread dump report " + filePath + ": " + ExceptionUtil.getDetails(e));
		}
	}

	private static void setStatus(PreparedStatement statement, int index, boolean failed) throws Exception {
		if (failed) {
			statement.setString(index, ReportStatus.FAILED_TO_PARSE.getCode());
		} else {
			statement.setNull(index, Types.VARCHAR);
		}
	}
}
