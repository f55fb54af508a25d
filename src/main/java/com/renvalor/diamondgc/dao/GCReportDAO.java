/*
 * Stores and reads the rows behind each user's GC report list through short-lived JDBC
 * connections. insert adds a row, the selects map rows to GCReport objects through mapAll, the
 * count feeds monthly usage, and delete flips the active flag instead of removing rows. Writes
 * report failure as an IllegalStateException. Reads log the failure and return null, an empty list
 * or 0, so callers must handle each of these differently.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Plain JDBC access to the gc_report table, the users' lists of GC reports. Each method opens and
 * closes its own connection. Deleted reports stay in the table as inactive rows, so they still
 * count towards the month's usage.
 */
public class GCReportDAO {

    public static final Logger s_logger = LogManager.getLogger(GCReportDAO.class);

    /**
     * Thirteen placeholders fill fourteen columns, because last_updated takes the database's
     * now(). The index passed to each set call must follow this column order.
     */
    private static final String INSERT_SQL = "INSERT INTO gc_report (user_id, o_file_name, file_path, report_type, status, throughput, "
            + "avg_pause_time, max_pause_time, gc_log_type, problems, origin, uploaded_date, last_updated, active) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, now(), ?)";

    /**
     * Adds a report to the user's list. The pause times are in ms; null KPIs, log type, problems
     * or origin are stored as NULL.
     *
     * @throws IllegalStateException when the row cannot be stored.
     */
    public void insert(int userId, String oFileName, String filePath, ReportType reportType, String status, Float throughput,
            Float avgPauseTime, Float maxPauseTime, GCLogType gcLogType, List<GCProblemType> problems, String origin, Date uploadedDate,
            boolean active) {
        // try-with-resources closes the statement and then the connection, whether or not the
        // insert fails.
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(INSERT_SQL)) {
            statement.setInt(1, userId);
            statement.setString(2, oFileName);
            statement.setString(3, filePath);
            // A null reportType throws here, and that surfaces as the IllegalStateException below
            // without a row being stored.
            statement.setString(4, reportType.name());
            statement.setString(5, status);
            setFloat(statement, 6, throughput);
            setFloat(statement, 7, avgPauseTime);
            setFloat(statement, 8, maxPauseTime);
            statement.setString(9, gcLogType != null ? gcLogType.name() : null);
            // Problems are stored as a single text column, which mapAll reads back with
            // GCProblemType.parseText.
            statement.setString(10, GCProblemType.toText(problems));
            statement.setString(11, origin);
            // A null upload date falls back to the current time, so this column is never written
            // as null.
            statement.setTimestamp(12, new Timestamp((uploadedDate != null ? uploadedDate : new Date()).getTime()));
            statement.setBoolean(13, active);
            statement.execute();
        } catch (Exception e) {
            s_logger.error("Failed to insert the GC report " + filePath + " of user " + userId + ": " + ExceptionUtil.getDetails(e));
            // The SQL detail goes only to the log; the caller gets a generic message.
            throw new IllegalStateException("Sorry, couldn't store the GC report");
        }
    }

    private static final String SELECT_BY_USER_SQL = "SELECT * FROM gc_report WHERE user_id = ? ORDER BY uploaded_date DESC";

    /**
     * All reports of the user, deleted ones included, newest first.
     *
     * @return null when the table cannot be read.
     */
    public List<GCReport> selectAllReportsByUserId(int userId) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_BY_USER_SQL)) {
            statement.setInt(1, userId);
            // The result set is not closed explicitly; it is released when the statement closes at
            // the end of the try.
            return mapAll(statement.executeQuery());
        } catch (Exception e) {
            s_logger.error("Failed to select the GC reports of user " + userId + ": " + ExceptionUtil.getDetails(e));
            // Unlike the active-only select, failure here returns null, so callers must check for
            // it before iterating.
            return null;
        }
    }

    private static final String SELECT_BY_TYPE_ACTIVE_SQL = "SELECT * FROM gc_report WHERE user_id = ? AND report_type = ? AND active = TRUE "
            + "ORDER BY uploaded_date DESC";

    /**
     * The user's reports of one type that are not deleted, newest first.
     *
     * @return an empty list when the table cannot be read.
     */
    public List<GCReport> selectAllReportsByTypeActive(int userId, ReportType reportType) {
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(SELECT_BY_TYPE_ACTIVE_SQL)) {
            statement.setInt(1, userId);
            statement.setString(2, reportType.name());
            return mapAll(statement.executeQuery());
        } catch (Exception e) {
            s_logger.error("Failed to select the " + reportType + " GC reports of user " + userId + ": " + ExceptionUtil.getDetails(e));
            return new ArrayList<GCReport>();
        }
    }

    private static final String COUNT_CURRENT_MONTH_SQL = "SELECT COUNT(*) FROM gc_report WHERE user_id = ? AND report_type = ? AND uploaded_date >= ?";

    /**
     * How many reports of the type the user made since the start of this month, deleted ones
     * included; 0 when the table cannot be read.
     */
    public int getCurrentMonthReportCountByUserId(ReportType reportType, int userId) {
        // Midnight on the first of the current month, in the JVM's default time zone. A call at
        // 14:30 on the 17th counts rows uploaded from 00:00:00.000 on the 1st.
        Calendar monthStart = Calendar.getInstance();
        monthStart.set(Calendar.DAY_OF_MONTH, 1);
        monthStart.set(Calendar.HOUR_OF_DAY, 0);
        monthStart.set(Calendar.MINUTE, 0);
        monthStart.set(Calendar.SECOND, 0);
        monthStart.set(Calendar.MILLISECOND, 0);
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(COUNT_CURRENT_MONTH_SQL)) {
            statement.setInt(1, userId);
            statement.setString(2, reportType.name());
            // Inactive rows match too, as the query has no active condition, so deleting a report
            // does not lower the month's count.
            statement.setTimestamp(3, new Timestamp(monthStart.getTimeInMillis()));
            ResultSet resultSet = statement.executeQuery();
            // COUNT(*) yields one row; the next() check only guards the read.
            return resultSet.next() ? resultSet.getInt(1) : 0;
        } catch (Exception e) {
            s_logger.error("Failed to count the GC reports of user " + userId + ": " + ExceptionUtil.getDetails(e));
            return 0;
        }
    }

    private static final String DELETE_SQL = "UPDATE gc_report SET active = FALSE, last_updated = now() WHERE user_id = ? AND id = ?";

    /**
     * Takes the user's reports with the given ids off the list; ids of other users' reports are
     * left alone.
     *
     * @throws IllegalStateException when the table cannot be updated.
     */
    public void deleteReports(Integer userId, List<Integer> reportIds) {
        // All ids go into one batch on a single statement. Rows of another user fail the user_id
        // condition and stay unchanged. An empty list runs an empty batch, and a null list fails
        // and is reported as IllegalStateException.
        try (Connection cxn = JDBCConnector.getConnection();
                PreparedStatement statement = cxn.prepareStatement(DELETE_SQL)) {
            for (Integer reportId : reportIds) {
                // Both parameters are set again for every batch entry, because each addBatch
                // captures the current parameter values.
                statement.setInt(1, userId);
                statement.setInt(2, reportId);
                statement.addBatch();
            }
            statement.executeBatch();
        } catch (Exception e) {
            s_logger.error("Failed to delete the GC reports " + reportIds + " of user " + userId + ": " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Sorry, couldn't delete the GC reports");
        }
    }

    /**
     * Null is written as SQL NULL typed FLOAT, since setFloat takes a primitive and cannot carry
     * null.
     */
    private static void setFloat(PreparedStatement statement, int index, Float value) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.FLOAT);
        } else {
            statement.setFloat(index, value);
        }
    }

    private static Float getFloat(ResultSet resultSet, String column) throws SQLException {
        // getFloat returns 0 for SQL NULL, so wasNull is what tells a stored 0 apart from a
        // missing value.
        float value = resultSet.getFloat(column);
        return resultSet.wasNull() ? null : value;
    }

    /**
     * Reads every row into a GCReport, and the column names must match the table.
     * ReportType.valueOf throws for unknown report_type text, which aborts the whole read and
     * sends the caller to its error return.
     */
    private static List<GCReport> mapAll(ResultSet resultSet) throws SQLException {
        List<GCReport> reports = new ArrayList<GCReport>();
        while (resultSet.next()) {
            GCReport report = new GCReport();
            report.setId(resultSet.getInt("id"));
            report.setFileName(resultSet.getString("o_file_name"));
            report.setFilePath(resultSet.getString("file_path"));
            report.setReportType(ReportType.valueOf(resultSet.getString("report_type")));
            report.setStatus(ReportStatus.fromCode(resultSet.getString("status")));
            report.setThroughput(getFloat(resultSet, "throughput"));
            report.setAvgPauseTime(getFloat(resultSet, "avg_pause_time"));
            report.setMaxPauseTime(getFloat(resultSet, "max_pause_time"));
            report.setProblems(GCProblemType.parseText(resultSet.getString("problems")));
            report.setOrigin(resultSet.getString("origin"));
            report.setUploadedDate(resultSet.getTimestamp("uploaded_date"));
            reports.add(report);
        }
        return reports;
    }
}
