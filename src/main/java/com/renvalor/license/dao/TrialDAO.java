/*
 * Runs one parameterised query per call on a connection from JDBCConnector and maps each row to a
 * TrialData. The connection and the statement close when the call ends.
 */
package com.renvalor.license.dao;

import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.license.entity.TrialData;
import com.renvalor.util.ExceptionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the trial table.
 */
public class TrialDAO {

	private final static Logger s_logger = LogManager.getLogger(TrialDAO.class);

	/**
	 * Matches on the calendar day of start_date: with days 7 on the 10th of a month, every trial
	 * started at any time on the 3rd is returned, lowest id first.
	 */
	private static final String SELECT_REMAINDER_TRIALS_SQL = "SELECT user_id, product FROM trial WHERE DATE(start_date) = CURRENT_DATE() - INTERVAL ? DAY ORDER BY id";

	/**
	 * Returns the trials that started the given number of days ago (on that calendar day), or an
	 * empty list.
	 */
	public List<TrialData> selectRemainderTrials(int days) {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(SELECT_REMAINDER_TRIALS_SQL)) {
			statement.setInt(1, days);
			ResultSet resultSet = statement.executeQuery();
			List<TrialData> trials = new ArrayList<>();
			while (resultSet.next()) {
				TrialData trial = new TrialData();
				trial.setUserId(resultSet.getInt("user_id"));
				trial.setProduct(resultSet.getString("product"));
				trials.add(trial);
			}
			return trials;
		} catch (Exception e) {
			s_logger.error("Failed to select the trials started " + days + " days ago: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Sorry, couldn't retrieve trials");
		}
	}
}
