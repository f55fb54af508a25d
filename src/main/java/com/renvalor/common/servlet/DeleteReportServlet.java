/*
 * Deletes the signed-in user's reports for the app resolved from the request. GET and POST both
 * hand off to doProcess, which reads the session user, parses the comma-separated reportId
 * parameter and validates the inputs. It then sends the ids to the GC or FastThread report DAO and
 * writes a plain-text "SUCCESS" or an error message as the response body.
 */
package com.renvalor.common.servlet;

import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteReportServlet extends HttpServlet
{
  private static final Logger s_logger = LogManager.getLogger(DeleteReportServlet.class);

  public static String USER_ID                  = "userId";
  /**
   * Request parameter that holds the comma-separated report ids.
   */
  public static String REPORT_ID                = "reportId";
  public static final String FAILED_MSG         = "Failed to delete report(s)";
  public static final String EMPTY_REPORT_ID_MSG = "Sorry failed to delete report(s). Please select atleast one report to delete.";

  public DeleteReportServlet()
  {
    super();
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    try
    {
      // doProcess catches its own failures, so this catch only sees what escapes it, such as a
      // write error inside its catch block.
      doProcess(request, response);
    }
    catch (Exception e)
    {
      s_logger.error("Failed to delete report: " + ExceptionUtil.getDetails(e));
    }
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    try
    {
      doProcess(request, response);
    }
    catch (Exception e)
    {
      s_logger.error("Failed to delete report: " + ExceptionUtil.getDetails(e));
    }
  }

  public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    try
    {
      // The owner is the signed-in user, whatever user id the request carries
      User user                 = UpdatePersonnelDetailsServlet.getUserFromSession(request);
      // With no session user, userId is null, and unboxing it for validateInputs throws, so the
      // catch below answers FAILED_MSG.
      Integer userId            = user != null ? user.getUserId() : null;
      App app                   = App.getApp(request);
      // A missing or blank parameter becomes an empty list, which validation rejects with
      // EMPTY_REPORT_ID_MSG.
      List<Integer> reportIds   = StringUtil.isValid(request.getParameter(REPORT_ID))?DeleteReportServlet.toList(request.getParameter(REPORT_ID)):new ArrayList<>();
      String inputValidationMsg = DeleteReportServlet.validateInputs(reportIds, userId, app.toString());
      // A non-null message means the input was rejected, so it is written back and no DAO is
      // called.
      if(StringUtil.isValid(inputValidationMsg))
      {
        response.getWriter().write(inputValidationMsg);
        return;
      }

      switch(app)
      {
        case GC_EASY:
          GCReportDAO gcReportDAO = new GCReportDAO();
          gcReportDAO.deleteReports(userId, reportIds);
          break;
        case FAST_THREAD:
          FTReportDAO ftReportDAO = new FTReportDAO();
          ftReportDAO.deleteReports(userId, reportIds);
          break;
        // Any other app deletes nothing and reports failure.
        default:
          response.getWriter().write(FAILED_MSG);
          return;
      }

      response.setContentType("application/text");
      response.getWriter().write("SUCCESS");
    }
    catch(Exception e)
    {
      s_logger.error("Failed to delete report: " + ExceptionUtil.getDetails(e));
      response.getWriter().write(FAILED_MSG);
    }
  }

  /**
   * "3,7" gives [3, 7], and a trailing comma as in "3,7," is dropped by split; "3,,7" throws
   * NumberFormatException on the empty element, which doProcess turns into FAILED_MSG.
   */
  public static List<Integer> toList(String reportIdStr)
  {
    String[] reportIdArr            = reportIdStr.split(",");
    List<String> reportIdsStrList   = Arrays.asList(reportIdArr);
    List<Integer> reportIdsIntList  = reportIdsStrList.stream().map(s -> Integer.parseInt(s)).collect(Collectors.toList());

    return reportIdsIntList;
  }

  public static String validateInputs(List<Integer> reportIds, int userId, String app)
  {
    // The empty-list check runs first, so an empty list with userId 0 still gets the empty-report
    // message; null means the inputs passed.
    if(reportIds.size() == 0)
    {
      return EMPTY_REPORT_ID_MSG;
    }
    else if (userId < 1 || !StringUtil.isValid(app))
    {
      return FAILED_MSG;
    }

    return null;
  }
}
