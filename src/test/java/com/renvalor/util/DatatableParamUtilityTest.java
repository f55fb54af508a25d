/*
 * Inserts three GC reports for a throwaway user and builds the DataTables JSON body that the
 * report table posts. The test then checks paging, ordering, search and counts through
 * DatatableParamUtility and PaginationDAO. The rows are deleted after each test.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.entity.DataTableEntity;
import com.renvalor.common.entity.GenericReturnType;
import com.renvalor.common.entity.ReportsModelView;
import com.renvalor.common.pagination.dao.PaginationDAO;
import com.renvalor.common.pagination.entity.DataTableRequest;
import com.renvalor.framework.connector.JDBCConnector;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Server-side paging of the GC report table against the local database (schema.sql loaded).
 */
class DatatableParamUtilityTest {

	/** Far above the ids that the database hands out to real users. */
	private final int userId = 1_800_000_000 + (int) (System.nanoTime() % 100_000_000L);

	@AfterEach
	void deleteRows() throws Exception {
		// Runs even on failure, so this user's reports don't pile up.
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM gc_report WHERE user_id = ?")) {
			statement.setInt(1, userId);
			statement.execute();
		}
	}

	/**
	 * Only the file name and the max pause time vary; type WEB and status 'G' are fixed, and
	 * file_path places the name under a folder.
	 */
	private void insertReport(String fileName, float maxPauseTime) throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("INSERT INTO gc_report (user_id, o_file_name, file_path, report_type, status, "
						+ "throughput, avg_pause_time, max_pause_time) VALUES (?, ?, ?, 'WEB', 'G', 99.5, 10, ?)")) {
			statement.setInt(1, userId);
			statement.setString(2, fileName);
			statement.setString(3, "2026/12/15/" + fileName);
			statement.setFloat(4, maxPauseTime);
			statement.execute();
		}
	}

	/** The JSON body that the report table posts, ordered by max_pause_time descending. */
	private DataTableEntity params(String search, int length) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/gc-report.jsp");
		// Column 0 is max_pause_time, sorted descending from row 0; userId is this test's own id.
		request.setContent(("{\"module\":\"GC_REPORT\",\"app\":\"GC_EASY\",\"reportType\":\"WEB\",\"userId\":" + userId
				+ ",\"start\":0,\"length\":" + length + ",\"search\":{\"value\":\"" + search + "\"},"
				+ "\"order\":[{\"column\":0,\"dir\":\"desc\"}],\"columns\":[{\"name\":\"max_pause_time\"}]}").getBytes(StandardCharsets.UTF_8));
		// getParams reads this JSON body from the request.
		return DatatableParamUtility.getParams(request);
	}

	@Test
	void pageIsOrderedLimitedAndSearchedWithinTheUsersReports() throws Exception {
		insertReport("a.log", 1);
		insertReport("b.log", 3);
		insertReport("c.log", 2);

		// Pause times 1, 3 and 2, sorted descending and cut to two rows, give 3 then 2.
		List<?> page = DatatableParamUtility.selectAllFilteredRecords(params("", 2));
		assertEquals(2, page.size());
		assertEquals(3f, ((ReportsModelView) page.get(0)).getDataOrderMaxPauseTime());
		assertEquals(2f, ((ReportsModelView) page.get(1)).getDataOrderMaxPauseTime());
		// Status 'G' is shown as this label.
		assertEquals("Noproblemsdetected", ((ReportsModelView) page.get(0)).getDataOrderStatus());

		// "c.lo" matches only part of c.log, so the search matches substrings of the file name.
		List<?> found = DatatableParamUtility.selectAllFilteredRecords(params("c.lo", 10));
		assertEquals(1, found.size());
		assertTrue(((ReportsModelView) found.get(0)).getFileName().contains("c.log"));

		// selectAllRecords returns all three of this user's reports.
		assertEquals(3, DatatableParamUtility.selectAllRecords(params("", 10)).size());
		PaginationDAO paginationDAO = new PaginationDAO();
		// The count query is run exactly as given.
		assertEquals(3, paginationDAO.getFilteredRecordCount("SELECT COUNT(*) AS total FROM gc_report WHERE user_id = " + userId));
		// A bare request with no parameters still returns every row of the query, so no page limit
		// applies.
		assertEquals(3, paginationDAO.selectFilteredRecords("SELECT * FROM gc_report WHERE user_id = " + userId,
				new DataTableRequest(new MockHttpServletRequest(), GenericReturnType.GC_REPORT, App.GC_EASY)).size());
	}
}
