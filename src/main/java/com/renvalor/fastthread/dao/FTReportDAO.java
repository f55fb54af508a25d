/*
 * Stores and reads thread dump report rows through JDBCConnector with prepared statements. insert
 * writes a row. The two selects return rows newest first through the shared map helper,
 * deleteReports removes chosen rows of one user, and getCurrentMonthReportCountByUserId counts a
 * user's rows of one type since the month began. report_type holds the ReportType name and status
 * a ReportStatus code, so what insert writes is what map converts back.
 */
package com.renvalor.fastthread.dao;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The users' thread dump reports (table ft_report). Each method opens its own connection and
 * closes it on exit. Reads log a failure and return null (0 for the count); writes log it and throw
 * IllegalStateException.
 */
public class FTReportDAO {
	private final static Logger s_logger = LogManager.getLogger(FTReportDAO.class);

	/**
	 * Both selects return these columns and map reads exactly these names; a column missing here
	 * makes every read fail and return null.
	 */
	private static final String COLUMNS = "id, o_file_name, file_path, report_type, status, total_thread_dumps, total_thread_count, "
			+ "total_thread_groups, problems, origin, uploaded_date";

	/**
	 * Twelve placeholders, bound in this order by insert; user_id and active are written but never
	 * selected back.
	 */
	private static final String INSERT_SQL = "INSERT INTO ft_report (user_id, o_file_name, file_path, report_type, status, total_thread_dumps, "
			+ "total_thread_count, total_thread_groups, problems, origin, uploaded_date, active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Adds a report to the user's list. status is a ReportStatus code; active false keeps the row
	 * out of the report lists.
	 */
	public void insert(int userId, String oFileName, String filePath, ReportType reportType, String status, int threadDumps,
			int threadCount, int threadGroups, int problems, String origin, Date uploadedDate, boolean active) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, oFileName);
			statement.setString(3, filePath);
			// The type is stored by enum name, which map turns back with ReportType.valueOf; a
			// null type stores NULL.
			statement.setString(4, reportType != null ? reportType.name() : null);
			statement.setString(5, status);
			statement.setInt(6, threadDumps);
			statement.setInt(7, threadCount);
			statement.setInt(8, threadGroups);
			statement.setInt(9, problems);
			statement.setString(10, origin);
			// A null upload date is stored as the current time, so the row still sorts into the
			// newest-first lists.
			statement.setTimestamp(11, new Timestamp((uploadedDate != null ? uploadedDate : new Date()).getTime()));
			statement.setBoolean(12, active);
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to insert the thread dump report " + filePath + " of user " + userId + ": " + ExceptionUtil.getDetails(e));
			// Callers get only this generic message; the path, the user and the cause are in the
			// log.
			throw new IllegalStateException("Sorry, couldn't save the report");
		}
	}

	private static final String SELECT_BY_USER_SQL = "SELECT " + COLUMNS + " FROM ft_report WHERE user_id = ? ORDER BY uploaded_date DESC";

	/**
	 * All the user's reports, active or not, newest first; null on failure.
	 */
	public List<FTReport> selectAllReportsByUserId(int userId) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_SQL)) {
			statement.setInt(1, userId);
			// The nested try closes the result set before the statement and the connection.
			try (ResultSet resultSet = statement.executeQuery()) {
				return map(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select the thread dump reports of user " + userId + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	private static final String SELECT_BY_TYPE_ACTIVE_SQL = "SELECT " + COLUMNS
			+ " FROM ft_report WHERE user_id = ? AND report_type = ? AND active = TRUE ORDER BY uploaded_date DESC";

	/**
	 * The user's active reports of one type (web or API), newest first; null on failure.
	 */
	public List<FTReport> selectAllReportsByTypeActive(int userId, ReportType reportType) {
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(SELECT_BY_TYPE_ACTIVE_SQL)) {
			statement.setInt(1, userId);
			// A null type binds NULL, and report_type = NULL matches no row in SQL, so the result
			// is an empty list.
			statement.setString(2, reportType != null ? reportType.name() : null);
			try (ResultSet resultSet = statement.executeQuery()) {
				return map(resultSet);
			}
		} catch (Exception e) {
			s_logger.error("Failed to select the " + reportType + " thread dump reports of user " + userId + ": " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Deletes the user's reports with these ids; ids of other users' reports are left alone.
	 */
	public void deleteReports(Integer userId, List<Integer> reportIds) {
		// Returns before any connection is opened when there is nothing to delete; an empty IN ()
		// list would also not be valid SQL.
		if (userId == null || reportIds == null || reportIds.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("DELETE FROM ft_report WHERE user_id = ? AND id IN (");
		// One placeholder per id: three ids give "... id IN (?, ?, ?)", bound as parameters 2 to 4
		// after user_id at 1.
		for (int i = 0; i < reportIds.size(); i++) {
			sql.append(i > 0 ? ", ?" : "?");
		}
		sql.append(")");
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(sql.toString())) {
			// Binding user_id together with the ids limits the delete to that user's rows, so
			// other users' ids match nothing.
			statement.setInt(1, userId);
			for (int i = 0; i < reportIds.size(); i++) {
				statement.setInt(i + 2, reportIds.get(i));
			}
			statement.execute();
		} catch (Exception e) {
			s_logger.error("Failed to delete the thread dump reports " + reportIds + " of user " + userId + ": " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't delete the reports");
		}
	}

	private static final String COUNT_SINCE_SQL = "SELECT COUNT(*) AS total FROM ft_report WHERE user_id = ? AND report_type = ? AND uploaded_date >= ?";

	/**
	 * How many reports of this type the user made since the first of this month; 0 on failure.
	 */
	public int getCurrentMonthReportCountByUserId(ReportType reportType, int userId) {
		// The month start is taken in the JVM's default time zone. Called on the 17th at 14:05, it
		// gives the 1st at 00:00:00.000 of the same month, and a row stamped exactly then is
		// counted (>=).
		Calendar monthStart = Calendar.getInstance();
		monthStart.set(Calendar.DAY_OF_MONTH, 1);
		monthStart.set(Calendar.HOUR_OF_DAY, 0);
		monthStart.set(Calendar.MINUTE, 0);
		monthStart.set(Calendar.SECOND, 0);
		monthStart.set(Calendar.MILLISECOND, 0);
		try (Connection cxn = JDBCConnector.getConnection(); PreparedStatement statement = cxn.prepareStatement(COUNT_SINCE_SQL)) {
			statement.setInt(1, userId);
			statement.setString(2, reportType != null ? reportType.name() : null);
			statement.setTimestamp(3, new Timestamp(monthStart.getTimeInMillis()));
			try (ResultSet resultSet = statement.executeQuery()) {
				// COUNT(*) returns one row; the next() check only guards against an empty result.
				return resultSet.next() ? resultSet.getInt("total") : 0;
			}
		} catch (Exception e) {
			s_logger.error("Failed to count this month's thread dump reports of user " + userId + ": " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}

	private static List<FTReport> map(ResultSet resultSet) throws Exception {
		List<FTReport> reports = new ArrayList<FTReport>();
		while (resultSet.next()) {
			FTReport report = new FTReport();
			report.setId(resultSet.getInt("id"));
			report.setoFileName(resultSet.getString("o_file_name"));
			report.setFilePath(resultSet.getString("file_path"));
			String reportType = resultSet.getString("report_type");
			// valueOf throws for a name that is not a ReportType, which ends the read and makes
			// the calling select return null.
			report.setReportType(reportType != null ? ReportType.valueOf(reportType) : null);
			report.setStatus(ReportStatus.fromCode(resultSet.getString("status")));
			report.setThreadDumps(resultSet.getInt("total_thread_dumps"));
			report.setThreadCount(resultSet.getInt("total_thread_count"));
			report.setThreadGroups(resultSet.getInt("total_thread_groups"));
			report.setProblems(resultSet.getInt("problems"));
			report.setOrigin(resultSet.getString("origin"));
			Timestamp uploadedDate = resultSet.getTimestamp("uploaded_date");
			// Copied into a plain Date; a null column stays null.
			report.setUploadedDate(uploadedDate != null ? new Date(uploadedDate.getTime()) : null);
			reports.add(report);
		}
		return reports;
	}
}
