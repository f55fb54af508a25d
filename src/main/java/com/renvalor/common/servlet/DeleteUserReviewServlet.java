/*
 * Removes the review whose comment equals a fixed text from the review stores chosen by the
 * request's App. The fall-through switch clears the selected app's store and every store listed
 * after it. Nothing is written to the response, and failures are only logged.
 */
package com.renvalor.common.servlet;

import com.renvalor.diamondgc.dao.ReviewDAO;
import com.renvalor.fastthread.dao.FTReviewDAO;
import com.renvalor.heaphero.dao.HHReviewDAO;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteUserReviewServlet extends HttpServlet
{
  private static final Logger s_logger = LogManager.getLogger(DeleteUserReviewServlet.class);
  /**
   * The same text is passed to every DAO's deleteReview call.
   */
  private static final String COMMENT   = "Great Tool - Regression";

  public DeleteUserReviewServlet()
  {
    super();
  }

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    doProcess(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    doProcess(request, response);
  }

  public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    try
    {
      // Traced through the switch: GC_EASY clears GC, FT and HH reviews; FAST_THREAD clears FT and
      // HH; HEAP_HERO clears HH only.
      App app = App.getApp(request);
      // Cases fall through: each app also removes the review from the apps listed after it
      switch(app)
      {
        case GC_EASY:
          ReviewDAO reviewDAO = new ReviewDAO();
          reviewDAO.deleteReview(COMMENT);

        case FAST_THREAD:
          FTReviewDAO ftreviewDAO = new FTReviewDAO();
          ftreviewDAO.deleteReview(COMMENT);

        case HEAP_HERO:
          HHReviewDAO hhreviewDAO = new HHReviewDAO();
          hhreviewDAO.deleteReview(COMMENT);
          break;
        default:
          // Any other App deletes nothing and returns without a response body.
          return;
      }
    }
    catch(Exception e)
    {
      s_logger.error("Failed to delete user review  " + ExceptionUtil.getDetails(e));
    }
  }
}
