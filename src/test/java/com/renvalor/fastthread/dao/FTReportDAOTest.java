/*
 * Exercises FTReportDAO against the live ft_report table, with a random user id per test instance
 * so that rows from other runs do not mix in. Each test writes rows through insert and reads them
 * back through the select and count queries. cleanUp then removes every row the user owns, so each
 * test starts from an empty set for its id.
 */
package com.renvalor.fastthread.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.entity.ReportStatus;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The user's thread dump reports in ft_report (MariaDB on 127.0.0.1:3306, schema loaded).
 */
class FTReportDAOTest {

	private final FTReportDAO dao = new FTReportDAO();
	/**
	 * JUnit builds a fresh instance for each test method, so each test draws its own positive id
	 * from this range.
	 */
	private final int userId = ThreadLocalRandom.current().nextInt(1_000_000, 2_000_000_000);

	@AfterEach
	void cleanUp() {
		// Removes the rows one id at a time through the same owner-scoped deleteReports that
		// deletesOnlyTheOwnersReports checks.
		List<FTReport> reports = dao.selectAllReportsByUserId(userId);
		for (FTReport report : reports) {
			dao.deleteReports(userId, Arrays.asList(report.getId()));
		}
	}

	@Test
	void listsTheUsersActiveReportsOfOneType() {
		// The rows differ in type and in the last flag: only this one is WEB with the flag true,
		// so it is the one the WEB query must return. The third row is WEB but has false and must
		// be left out. The semicolons in the path check that it round-trips unchanged.
		dao.insert(userId, "web.txt", "shared/a;;b", ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 2, 300, 11, 1, null, new Date(), true);
		dao.insert(userId, "api.txt", "/up/api.txt", ReportType.API, ReportStatus.GOOD.getCode(), 1, 40, 3, 0, "host1", new Date(), true);
		dao.insert(userId, "sample.txt", "shared/s", ReportType.WEB, ReportStatus.GOOD.getCode(), 1, 5, 1, 0, null, new Date(), false);

		List<FTReport> web = dao.selectAllReportsByTypeActive(userId, ReportType.WEB);

		assertEquals(1, web.size());
		FTReport report = web.get(0);
		assertEquals("web.txt", report.getoFileName());
		assertEquals("shared/a;;b", report.getFilePath());
		// The status goes in as its code through getCode() and must come back as the same enum
		// constant.
		assertEquals(ReportStatus.DETECTED_PROBLEMS, report.getStatus());
		assertEquals(ReportType.WEB, report.getReportType());
		assertEquals(2, report.getThreadDumps());
		assertEquals(300, report.getThreadCount());
		assertEquals(11, report.getThreadGroups());
		assertEquals(1, report.getProblems());
		// The origin stored for the API row comes back, while the WEB row above was inserted with
		// a null origin.
		assertEquals("host1", dao.selectAllReportsByTypeActive(userId, ReportType.API).get(0).getOrigin());
		// The unfiltered query returns all three rows, whatever their type or flag.
		assertEquals(3, dao.selectAllReportsByUserId(userId).size());
	}

	@Test
	void countsOnlyThisMonthsReports() {
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// A null status is accepted here. This row is dated one calendar month back, so it falls
		// outside the current month. The WEB row below is excluded by type, which leaves a count
		// of 1.
		dao.insert(userId, "old.txt", "p1", ReportType.API, null, 1, 1, 1, 0, null, lastMonth.getTime(), true);
		dao.insert(userId, "new.txt", "p2", ReportType.API, null, 1, 1, 1, 0, null, new Date(), true);
		dao.insert(userId, "web.txt", "p3", ReportType.WEB, null, 1, 1, 1, 0, null, new Date(), true);

		assertEquals(1, dao.getCurrentMonthReportCountByUserId(ReportType.API, userId));
	}

	@Test
	void deletesOnlyTheOwnersReports() {
		dao.insert(userId, "mine.txt", "p", ReportType.WEB, null, 1, 1, 1, 0, null, new Date(), true);
		int id = dao.selectAllReportsByUserId(userId).get(0).getId();

		// userId + 1 names another user, so the delete must leave the row in place.
		dao.deleteReports(userId + 1, Arrays.asList(id));
		assertEquals(1, dao.selectAllReportsByUserId(userId).size());

		dao.deleteReports(userId, Arrays.asList(id));
		assertTrue(dao.selectAllReportsByUserId(userId).isEmpty());
	}
}
