/*
 * Enforces monthly upload caps on new reports while the free offering is active. The cap depends
 * on the request's plan and on whether the user has a subscription start date for the product.
 * accept runs a chain of early passes, then compares getUsageCount with the plan's cap. Over the
 * cap, it throws IllegalAccessException with an HTML message naming the limit and, for the basic
 * and PRO plans, linking to the app's pricing page. Unexpected errors during the check are logged
 * and the upload is allowed.
 */
package com.renvalor.framework.license;

import com.renvalor.common.dao.StripeSubscriptionStatusTrailDAO;
import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ErrorTitle;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserLimitPE {

  private static final Logger s_logger = LogManager.getLogger(UserLimitPE.class);
  
  public static boolean accept(HttpServletRequest request, App app, ReportType reportType, Boolean isNewReport) throws IllegalAccessException {
    try {
      if (ChinaUtil.isChinese()) {
        return Boolean.TRUE;
      }
      // if it is a new Report, verify the number count
      // if there is already similar report, previously uploaded, usage is already calculated
      if (isNewReport == null || !isNewReport) {
        // Null is treated the same as false.
        return Boolean.TRUE;
      }
      // Caps apply only when the free offering is active and the instance is neither a dashboard
      // nor a receiver.
      if (!AppOffering.isFree() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
        return Boolean.TRUE;
      }
      // Creates the session if it is absent, before the user is read from it; with no user in the
      // session the upload passes.
      request.getSession(Boolean.TRUE);
      User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
      if (user == null) {
        return Boolean.TRUE;
      }
      // Apps other than GC_EASY and FAST_THREAD count as zero uploads unless TContext supplies a
      // usage count, so they pass every cap below.
      int usageCount = getUsageCount(user, app, reportType);
      if (AppOffering.isPro(request)) {
        // Example: a PRO GC_EASY user with a GC subscription start date gets 10 + 5 = 15, so the
        // 15th upload (usage 14) passes and the 16th (usage 15) throws.
        int updatedProUploadLimit = PRO_UPLOAD_LIMIT;
        switch (app) {
          case GC_EASY:
            if(user.getGcSubscriptionStartDate() != null) {
              updatedProUploadLimit = PRO_UPLOAD_LIMIT + PRO_UPLOAD_LIMIT_FIX;
            }
            break;
          case FAST_THREAD:
            if (user.getFtSubscriptionStartDate() != null) {
              updatedProUploadLimit = PRO_UPLOAD_LIMIT + PRO_UPLOAD_LIMIT_FIX;
            }
            break;
            
          default:
            break;
        }

        if (usageCount < updatedProUploadLimit) {
          return Boolean.TRUE;
        }
        throw new IllegalAccessException(errorMsg(PRO_LIMIT_MSG, app));
      } else if (AppOffering.isProPlusPlus(request))  {
        // Same rule for PRO++: 300, or 315 with a subscription start date for the product.
        int updatedProPPUploadLimit = PRO_PP_UPLOAD_LIMIT;
        switch (app) {
          case GC_EASY:
            if(user.getGcSubscriptionStartDate() != null) {
              updatedProPPUploadLimit = PRO_PP_UPLOAD_LIMIT + PRO_PP_UPLOAD_LIMIT_FIX;
            }
            break;
          case FAST_THREAD:
            if (user.getFtSubscriptionStartDate() != null) {
              updatedProPPUploadLimit = PRO_PP_UPLOAD_LIMIT + PRO_PP_UPLOAD_LIMIT_FIX;
            }
            break;
            
          default:
            break;
        }

        if (usageCount < updatedProPPUploadLimit) {
          return Boolean.TRUE;
        }
        throw new IllegalAccessException(errorMsg(PRO_PP_LIMIT_MSG, app));
      }

      // Plans that are neither PRO nor PRO++ fall to the basic cap: with usage already at 5, the
      // sixth upload is refused.
      if (usageCount >= BASIC_UPLOAD_LIMIT) {
        throw new IllegalAccessException(errorMsg(BASIC_LIMIT_MSG, app));
      } 
      return Boolean.TRUE;
    } catch (IllegalAccessException e) {
      // A refusal propagates to the caller; any other exception is logged and the upload is
      // allowed.
      throw e;
    } catch (Exception e) {
      s_logger.error("Failed in accept():" + ExceptionUtil.getDetails(e));
      return Boolean.TRUE;
    }
  }
  
  private static String errorMsg(String text, App app) {
    // The message text carries the @{PRICE_URL} placeholder, and the map supplies the app's
    // pricing page under the PRICE_URL key for TextBuilder to fill.
    Map<String, Object> inputMap = new HashMap<>();
    inputMap.put(PRICE_URL_STRING, app.pricingPage());
    return TextBuilder.buildText(text, inputMap);
  }

  public static int getUsageCount(User user, App app, ReportType reportType) {
    int usageCount = 0;
    // When TContext flags a usage count, its fileUploadcount value replaces the database query.
    if (TContext.isUsageCount()) {
      return (Integer) TContext.getTContext().get("fileUploadcount");
    }
    if (App.GC_EASY.equals(app)) {
      // Counts the user's reports of this type with the product's DAO current-month query.
      usageCount = new GCReportDAO().getCurrentMonthReportCountByUserId(reportType, user.getUserId());
    } else if (App.FAST_THREAD.equals(app)) {
      usageCount = new FTReportDAO().getCurrentMonthReportCountByUserId(reportType, user.getUserId());
    } 
    return usageCount;
  }
  
  public static Date getLatestSubscriptionDate(User user, App product, String userType) {
	  
	  Date date = null;
	  try {
		  StripeSubscriptionStatusTrailDAO stripeSubscriptionStatusTrailDAO = new StripeSubscriptionStatusTrailDAO();
		  // Looks up the date by user type, user id and the product's toString value. The result
		  // is null when nothing is found or the lookup fails; a failure is only logged.
		  date = stripeSubscriptionStatusTrailDAO.selectUserSubscriptionDate(userType, user.getUserId(), product.toString());
	  
	  } catch (Exception e) {
		  s_logger.error("Failed to get the subscription data of user - " + user.getUserId() + ", due to " + ExceptionUtil.getDetails(e));
	  }
	  return date;
	  
  } 

  /**
   * Monthly caps compared in accept; the messages below embed them, so changing a value here also
   * changes the text.
   */
  public static final int BASIC_UPLOAD_LIMIT = 5;
  public static final int PRO_UPLOAD_LIMIT = 10;
  public static final int PRO_PP_UPLOAD_LIMIT = 300;
  // Extra uploads allowed for users with a subscription start date
  private static final int PRO_UPLOAD_LIMIT_FIX = 5;
  /**
   * PRO++ counterpart of the extra allowance above.
   */
  private static final int PRO_PP_UPLOAD_LIMIT_FIX = 15;

  public static final String PRICE_URL_STRING = "PRICE_URL";
  public static final String PRICE_URL = "@{PRICE_URL}";
  
  /**
   * Each message is an error title, the _@_ separator and an HTML body. The basic and PRO bodies
   * link to the PRICE_URL placeholder, which errorMsg fills.
   */
  public static final String BASIC_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" + "You can upload only <b>" + BASIC_UPLOAD_LIMIT 
  + " files/month</b> in the FREE plan. You have reached this limit. Please <a href='" +  PRICE_URL + "'><u>upgrade to PRO or PRO++ plan</u></a> for additional uploads.";

  public static final String PRO_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" + "You can upload only <b>" + PRO_UPLOAD_LIMIT 
  + " files/month</b> in your current PRO plan. You have reached this limit. Please <a href='" +  PRICE_URL + "'><u>upgrade to PRO++ plan</u></a> for additional uploads.";
 
  public static final String PRO_PP_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_" + "You can upload only <b>" + PRO_PP_UPLOAD_LIMIT 
  + " files/month</b> in your current PRO++ plan. You have reached this limit. For additional usage please reach to <a href=\"mailto:team@company.example\"><u>team@company.example.</u></a>";
}
