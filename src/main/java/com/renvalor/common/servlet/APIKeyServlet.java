/*
 * Gives the signed-in user their API key by forwarding to a JSP. The user comes from the session.
 * A stored key from APIAccessDAO is reused; otherwise a new key is generated and inserted with
 * SignupServlet's default limits and the caller's IP. The session's "application" attribute picks
 * the FastThread or the GC page and message. Every path, including session expiry and any
 * exception, ends in a forward, with status text in the "RS_STATUS" request attribute.
 * generateAPIURL builds the matching analysis endpoint URL for a key.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.entity.User;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.acl.KeyGenerator;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.servlet.SignupServlet;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class APIKeyServlet extends HttpServlet
{
  private static final Logger s_logger = LogManager.getLogger(APIKeyServlet.class);

  /**
   * Request attribute name under which the forwarded JSP reads the key.
   */
  public static final String RS_API_KEY           = "RS_API_KEY";
  public static final String APIKEY_PAGE_URL      = "/gc-api-key.jsp";
  public static final String FT_APIKEY_PAGE_URL   = "/ft-api-key.jsp";
  /**
   * These are HTML fragments that the page renders as a sign-in link; the FT variant opens the
   * FastThread sign-in modal instead.
   */
  public static final String SESSION_EXPIRED      = "Sorry! It looks your session has expired. Please <a href=\"gc-signin-modal.jsp\" data-toggle=\"modal\" data-target=\"#signin_modal\"><u>sign in</u></a> again.";
  public static final String FT_SESSION_EXPIRED   = "Sorry! It looks your session has expired. Please <a href=\"ft-signin-modal.jsp\" data-toggle=\"modal\" data-target=\"#signin_modal\"><u>sign in</u></a> again.";
  /**
   * Built once when the class is initialised, so the support address is read at that moment.
   */
  public static final String FAILURE_MSG          = "Sorry! Failed to retrieve API Key. Please retry after some time. If problem still persist send us an email at: " + EmailConfig.supportEmail() + "";
  /**
   * Joined as urlPrefix(request) + MID_PART + key, for example prefix + "/analyzeGC?apiKey=" +
   * "abc".
   */
  public static final String MID_PART             = "/analyzeGC?apiKey=";
  public static final String FT_MID_PART          = "/fastthread-api?apiKey=";
 
  public APIKeyServlet()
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
      HttpSession session = request.getSession();
      // If the attribute is absent, appType is null; App.FAST_THREAD.equals(null) is false, so the
      // GC page and messages are used.
      App appType = (App) session.getAttribute("application");
      User user   = (User) session.getAttribute("user");

      // With no user, only the status message is set and no key is produced, but control still
      // falls through to the forward below.
      if (user == null)
      {
        if(App.FAST_THREAD.equals(appType))
        {
          request.setAttribute("RS_STATUS", FT_SESSION_EXPIRED);
        }
        else
        {
          request.setAttribute("RS_STATUS", SESSION_EXPIRED);
        }
      }
      else
      {
        APIAccessDAO dao            = new APIAccessDAO();
        APIAccessData apiAccessData = dao.selectAPIAccessByUserId(user.getUserId());

        // Reusing the stored row means repeated visits return the same key instead of creating a
        // new one each time.
        if (apiAccessData != null)
        {
          request.setAttribute(RS_API_KEY, apiAccessData.getApiKey());
        }
        else
        {
          String apiKey      = KeyGenerator.generateKey();
          String ipAddress   = request.getRemoteAddr();

          // The key is inserted before it is exposed; if the insert throws, the catch block shows
          // FAILURE_MSG and no key reaches the page.
          new APIAccessDAO().insert(user.getUserId(), apiKey, SignupServlet.DEFAULT_MAX_COUNT, SignupServlet.DEFAULT_TIME_PERIOD, ipAddress);

          request.setAttribute(RS_API_KEY, apiKey);
        }
      }

      if(App.FAST_THREAD.equals(appType))
      {
        request.getRequestDispatcher(FT_APIKEY_PAGE_URL).forward(request, response);
      }
      else
      {
        request.getRequestDispatcher(APIKEY_PAGE_URL).forward(request, response);
      }
    }
    catch (Exception e)
    {
      s_logger.error("Failed to retrieve API Key: " + ExceptionUtil.getDetails(e));
      request.setAttribute("RS_STATUS", FAILURE_MSG);
      // appType is out of scope here, so the session attribute is read again to choose the page.
      request.getRequestDispatcher(App.FAST_THREAD.equals(request.getSession().getAttribute("application")) ? FT_APIKEY_PAGE_URL : APIKEY_PAGE_URL).forward(request, response);
    }
  }
  
  /**
   * Returns an empty string on any exception, so callers get "" rather than an error.
   */
  public static String generateAPIURL(HttpServletRequest request, String apiKey)
  {
    try
    {
      HttpSession session = request.getSession();
      App appType = (App) session.getAttribute("application");

      if(App.FAST_THREAD.equals(appType))
      {
        return ShareURLUtil.urlPrefix(request) + FT_MID_PART + apiKey;
      }

      return ShareURLUtil.urlPrefix(request) + MID_PART + apiKey;
    }
    catch(Exception e)
    {
      s_logger.error("Failed to generate API URL: " + ExceptionUtil.getDetails(e));
      return "";
    }
  }
}
