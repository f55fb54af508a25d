/*
 * Seeds fixed sample reports for a user who has none yet: one set of GC log reports through
 * GCReportDAO and one set of thread dump reports through FTReportDAO. Each seeding method first
 * loads the user's existing reports and inserts only when that list is empty, so calling it again
 * adds no duplicates. Sample timestamps come from one Calendar per method, which subtractDays
 * moves further into the past on each call, so the reports spread over recent days. Exceptions are
 * logged and not rethrown.
 */
package com.renvalor.diamondgc.dashboard;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardInitializer {

  private static final Logger s_logger = LogManager
      .getLogger(DashboardInitializer.class);

  // Creates sample reports only when the user has no reports yet.
  public static void init(User user) {
    try {
      GCReportDAO dao = new GCReportDAO();
      List<GCReport> gcReports = dao.selectAllReportsByUserId(user.getUserId());
      // A null list is treated like an existing one, and seeding is skipped.
      if (gcReports == null || gcReports.size() > 0) {
        s_logger.info("Records already exist for this user. Not creating sample records");
        return;
      }

      // This calendar is shared by the later subtractDays calls. The first report reads it before
      // any subtraction, so it is stamped with the current time.
      Calendar calendar = Calendar.getInstance();
      dao.insert(user.getUserId(), "Sample_G1_GC.log", "shared/2017/11/4/----perf_seda_141_G1_400mb_gc.zip--4-32-13-ALL_PRIVILEAGES", ReportType.WEB,
          ReportStatus.GOOD.getCode(), 99.919f, 35.0f, 990.0f, GCLogType.G1, null, null, calendar.getTime(), true);
      List<GCProblemType> problems = new ArrayList<GCProblemType>();
      problems.add(GCProblemType.MEMORY_LEAK);
      problems.add(GCProblemType.LONG_PAUSE);
      // subtractDays moves the calendar back 2 days and 1024 s (17 min 4 s) from now, and this
      // report takes that time.
      dao.insert(user.getUserId(), "Sample_memory_leak_GC.log", "shared/2017/01/28/--3.perfectMemorLeak-1--19-33-13-ALL_PRIVILEAGES", ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(),
          99.303f, 2350.0f, 19030.0f, GCLogType.OTHER, problems, null, subtractDays(calendar, 2, 1024), true);
      // Moves the same calendar back 1 more day and 1807 s, so date is now minus 3 days and 2831 s
      // (47 min 11 s). Calendar.getTime returns a new Date, so later shifts do not change date,
      // and the next two reports share it.
      Date date = subtractDays(calendar, 1, 1807);
      problems = new ArrayList<GCProblemType>();
      problems.add(GCProblemType.LONG_PAUSE);
      dao.insert(user.getUserId(), "Sample_CMS_GC.log", "shared/2017/11/4/--apple-jeffrey--23-6-14-ALL_PRIVILEAGES",
          ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 98.984f, 483.0f, 74090.0f, GCLogType.CMS, problems,
          null, date, true);
      problems = new ArrayList<GCProblemType>();
      problems.add(GCProblemType.LONG_PAUSE);
      dao.insert(user.getUserId(), "Sample_long_GC.log", "shared/2017/12/23/--enclosed_snapshot_no_queries_less_threads6.log-15-49-24--18-45-38-ALL_PRIVILEAGES", ReportType.WEB,
          ReportStatus.DETECTED_PROBLEMS.getCode(), 49.688f, 2587.0f, 50300.0f, GCLogType.G1, problems, null, date, true);
      // Moves back another 2 days and 267 s, which makes this report now minus 5 days and 3098 s
      // (51 min 38 s).
      dao.insert(user.getUserId(), "Sample_Serial_GC.log", "shared/2016/12/12/--serialGC.log.txt--0-8-34-ALL_PRIVILEAGES",
          ReportType.WEB, ReportStatus.GOOD.getCode(), 96.861f, 261.0f, 6550.0f, GCLogType.OTHER, null, null, subtractDays(calendar, 2, 267), true);
      problems = new ArrayList<GCProblemType>();
      problems.add(GCProblemType.CONS_FULL_GC);
      problems.add(GCProblemType.LONG_PAUSE);
      // Takes a fresh Calendar instead of the shifted one, so this report is stamped with the
      // current time.
      dao.insert(user.getUserId(), "Sample_consecutive_GC.log", "shared/2017/12/23/--gcEasyNoMemoryLeak.zip--16-11-34-ALL_PRIVILEAGES",
          ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 99.769f, 1264.0f, 16460.0f, GCLogType.G1, problems,
          null, Calendar.getInstance().getTime(), true);
      s_logger.info("Sample GC Log reports inserted");
    } catch (Exception e) {
      // The method does not remove reports inserted before the failure, so a failed run can leave
      // a partial sample set. Because that set is no longer empty, a later call will not reseed.
      s_logger.error("Failed to insert records in to Database: " + ExceptionUtil.getDetails(e));
    }
  }

  /**
   * Uses the same empty-list check and shared-calendar timing as init, for four thread dump
   * samples.
   */
  public static void initFastThread(User user) {
    try {
      FTReportDAO dao = new FTReportDAO();
      List<FTReport> ftReports = dao.selectAllReportsByUserId(user.getUserId());
      if (ftReports == null || ftReports.size() > 0) {
        s_logger.info("Records already exist for this user. Not creating sample records");
        return;
      }
      Calendar calendar = Calendar.getInstance();
      dao.insert(user.getUserId(), "Transitive blocks",
          "shared/2017/03/14/--transitive-blocks-1.zip--11-55-30-ALL_PRIVILEAGES", ReportType.WEB,
          ReportStatus.DETECTED_PROBLEMS.getCode(), 2, 2899, 11, 1, null, calendar.getTime(), true);
      // Same offset as the second GC sample: the calendar moves back 2 days and 1024 s.
      dao.insert(user.getUserId(), "Unresponsive JVM", "shared/2017/03/14/--blocked-threads.zip--12-25-1-ALL_PRIVILEAGES",
          ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 1, 750, 11, 1, null,
          subtractDays(calendar, 2, 1024), true);
      // The calendar is now back 3 days and 2831 s in total. The last two thread dump reports both
      // use this one timestamp.
      Date secondDate = subtractDays(calendar, 1, 1807);
      dao.insert(user.getUserId(), "Sudden CPU spike", "shared/2017/03/14/--theraeddump_QC2-031214.txt--12-23-11;;--threaddump_QC1-031214.txt--12-23-11-ALL_PRIVILEAGES", ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 1, 363,
          9, 1, null, secondDate, true);
      dao.insert(user.getUserId(), "Thread Leaks",
          "shared/2017/03/14/--threadDump-2.txt--12-28-33-ALL_PRIVILEAGES",
          ReportType.WEB, ReportStatus.DETECTED_PROBLEMS.getCode(), 1, 1859, 11, 1, null, secondDate, true);
      s_logger.info("Sample thread dump reports inserted");
    } catch (Exception e) {
      s_logger.error("Failed to insert fastThread reports in to Database: " + ExceptionUtil.getDetails(e));
    }
  }

  public static void initHeapHero(User user) {

  }

  /**
   * Changes cal in place and returns its new time, so each call starts from where the previous
   * call left the calendar. Both amounts are negated, so positive arguments move backward.
   * Example: from 12:00:00 with days=2 and seconds=1024, the result is 11:42:56 two days earlier.
   * A null calendar returns null.
   */
  private static Date subtractDays(Calendar cal, int days, int seconds) {
    if (cal == null) {
      return null;
    }
    cal.add(Calendar.DATE, days * -1);
    cal.add(Calendar.SECOND, seconds * -1);
    return cal.getTime();
  }

}
