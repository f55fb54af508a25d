/*
 * Tests report storage and review tallies against the live database through JDBCConnector. Each
 * test instance gets a random user id and a unique transaction id, and cleanUp deletes the
 * gc_report rows for that user and the review rows for that transaction. The report test checks
 * listing by type, newest first, the current-month count and deletion. The other tests check that
 * dashboard seeding is idempotent and that star counts grow by the reviews inserted.
 */
package com.renvalor.diamondgc.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.diamondgc.analyzer.RatingsComputer;
import com.renvalor.diamondgc.dashboard.DashboardInitializer;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.entity.ReviewsModel;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.App;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The gc_report list in MariaDB (GCReportDAO, with DashboardInitializer's samples) and the GC
 * reviews behind the star ratings.
 */
class GCReportDAOTest {

	/**
	 * nextInt(99999) gives 0 to 99998, so ids run from 800000 to 899998.
	 */
	private final int userId = 800000 + ThreadLocalRandom.current().nextInt(99999);

	private final String txnId = "gcreport-test-" + UUID.randomUUID();

	@AfterEach
	void cleanUp() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement reports = cxn.prepareStatement("DELETE FROM gc_report WHERE user_id = ?");
				PreparedStatement reviews = cxn.prepareStatement("DELETE FROM review WHERE txn_id = ?")) {
			reports.setInt(1, userId);
			reports.execute();
			reviews.setString(1, txnId);
			reviews.execute();
		}
	}

	@Test
	void reportsAreListedByTypeAndDeletedOnesStillCountForTheMonth() {
		GCReportDAO dao = new GCReportDAO();
		Calendar lastMonth = Calendar.getInstance();
		lastMonth.add(Calendar.MONTH, -1);
		// This report is dated a month back, so it shows in the list but not in the current-month
		// count.
		dao.insert(userId, "old.log", "shared/old", ReportType.WEB, ReportStatus.GOOD.getCode(), 99f, 10f, 20f, GCLogType.G1, null, null,
				lastMonth.getTime(), true);
		dao.insert(userId, "a.log", "shared/a", ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 95.5f, 35f, 990f, GCLogType.CMS,
				List.of(GCProblemType.MEMORY_LEAK, GCProblemType.LONG_PAUSE), null, Calendar.getInstance().getTime(), true);
		// An API report with no status, metrics, log type or problems, only an origin address.
		dao.insert(userId, "api.log", "shared/api", ReportType.API, null, null, null, null, null, null, "10.0.0.1",
				Calendar.getInstance().getTime(), true);

		List<GCReport> web = dao.selectAllReportsByTypeActive(userId, ReportType.WEB);
		assertEquals(2, web.size());
		// The list comes back newest first, so a.log, dated now, comes before old.log.
		GCReport newest = web.get(0);
		assertEquals("a.log", newest.getFileName());
		assertEquals(ReportStatus.DETECTED_PROBLEMS, newest.getStatus());
		assertEquals(List.of(GCProblemType.MEMORY_LEAK, GCProblemType.LONG_PAUSE), newest.getProblems());
		assertEquals(990f, newest.getMaxPauseTime(), 0.001f);
		GCReport api = dao.selectAllReportsByTypeActive(userId, ReportType.API).get(0);
		assertNull(api.getThroughput());
		assertEquals("10.0.0.1", api.getOrigin());
		// Only a.log counts: old.log is last month and api.log has a different report type.
		assertEquals(1, dao.getCurrentMonthReportCountByUserId(ReportType.WEB, userId));

		// After a.log is deleted it leaves the active WEB list, yet the month count stays 1 and
		// selectAllReportsByUserId still returns all three rows, so the deleted row is kept.
		dao.deleteReports(userId, List.of(newest.getId()));
		web = dao.selectAllReportsByTypeActive(userId, ReportType.WEB);
		assertEquals(1, web.size());
		assertEquals("old.log", web.get(0).getFileName());
		assertEquals(1, dao.getCurrentMonthReportCountByUserId(ReportType.WEB, userId));
		assertEquals(3, dao.selectAllReportsByUserId(userId).size());
	}

	@Test
	void dashboardIsSeededOnceWithTheSampleReports() {
		User user = new User();
		user.setUserId(userId);

		// init runs twice, but the user still has six sample reports, so the second call adds
		// none.
		DashboardInitializer.init(user);
		DashboardInitializer.init(user);

		List<GCReport> reports = new GCReportDAO().selectAllReportsByTypeActive(userId, ReportType.WEB);
		assertEquals(6, reports.size());
		GCReport consecutive = reports.stream().filter(r -> r.getFileName().equals("Sample_consecutive_GC.log")).findFirst().get();
		assertEquals(List.of(GCProblemType.CONS_FULL_GC, GCProblemType.LONG_PAUSE), consecutive.getProblems());
		assertEquals(99.769f, consecutive.getThroughput(), 0.0001f);
	}

	@Test
	void starRatingsAreTalliedForTheGCApp() {
		ReviewDAO reviewDAO = new ReviewDAO();
		RatingsComputer ratings = new RatingsComputer();
		// Other reviews may already exist, so the test snapshots the counts first and checks only
		// the increase.
		ReviewsModel before = ratings.populateReviewsModel(App.GC_EASY);
		reviewDAO.insert(txnId, 5, "/tmp/a.log");
		// The same rating stored through the other insert form, with an email and a comment,
		// counts like the plain one.
		reviewDAO.insert(txnId, 5, "me@company.example", "Helpful report", "/tmp/a.log");
		reviewDAO.insert(txnId, 2, "/tmp/a.log");

		// computeReviewsModel refreshes the static RatingsComputer.reviewsModel that the
		// assertions read.
		RatingsComputer.computeReviewsModel();

		assertEquals(before.getStarRating5() + 2, RatingsComputer.reviewsModel.getStarRating5());
		assertEquals(before.getStarRating2() + 1, RatingsComputer.reviewsModel.getStarRating2());
	}
}
