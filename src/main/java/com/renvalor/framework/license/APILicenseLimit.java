/*
 * Enforces a per-key API call quota: the request's key gives the user and the max count, and the
 * used count in current_api_usage is checked and raised by one under a class-wide lock.
 */
package com.renvalor.framework.license;

import com.renvalor.common.dao.CurrentAPIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.common.entity.CurrentAPIAccessData;
import com.renvalor.framework.api.APIServlet;

import javax.servlet.http.HttpServletRequest;

/**
 * The API call quota of a licence: each API key may make max_count calls (api_access); the calls
 * made are counted in current_api_usage.
 */
public class APILicenseLimit {

  public static final String INVALID_API_KEY_MSG = "A valid API key is required. Pass it in the parameter 'apiKey'.";
  public static final String LIMIT_EXCEEDED_MSG = "Your API key has used all of its API calls. " + UserLicenseLimit.SALES_CONTACT;

  /**
   * Counts this call against its API key's quota.
   * @return true when the call is within the quota
   * @throws IllegalAccessException when the request has no known API key or the quota is used up
   */
  public static boolean accept(HttpServletRequest request) throws IllegalAccessException {
    APIAccessData accessData = APIServlet.getAPIAccess(request);
    if (accessData == null) {
      throw new IllegalAccessException(INVALID_API_KEY_MSG);
    }
    CurrentAPIAccessDAO usageDAO = new CurrentAPIAccessDAO();
    // Makes the read, check and write one step for this JVM's threads, so two calls cannot both
    // take the last unit. Example: maxCount 100 and used 99 lets the call in and stores 100; the
    // next call is refused.
    synchronized (APILicenseLimit.class) {
      CurrentAPIAccessData usage = usageDAO.select(accessData.getUserId());
      int used = (usage == null) ? 0 : usage.getCurrentCount();
      if (used >= accessData.getMaxCount()) {
        throw new IllegalAccessException(LIMIT_EXCEEDED_MSG);
      }
      if (usage == null) {
        // On the first call for this user the row is created with a count of 1 instead of being
        // incremented.
        usageDAO.insert(accessData.getUserId(), 1);
      } else {
        usageDAO.incrementUsageCount(accessData.getUserId());
      }
    }
    // Every refusal throws, so the method only ever returns true.
    return Boolean.TRUE;
  }
}
