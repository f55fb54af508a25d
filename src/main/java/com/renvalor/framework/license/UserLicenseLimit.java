/*
 * Resolves the product's user-licensing mode from a license feature string and routes start-up and
 * per-request checks to the node-locked or concurrent handler. getUserLicenseType parses the
 * feature once, lazily, into the shared static s_userLicenseType. init, accept and
 * getInitializationErrMessage read that field directly and do not trigger the parse, so
 * getUserLicenseType or setUserLicenseType must run before them. The count parsed from the feature
 * is stored on the enum constant itself, so every holder of that constant shares it.
 */
package com.renvalor.framework.license;

import com.renvalor.util.AppOfferingEnum;
import com.renvalor.util.ExceptionUtil;
import com.websina.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum UserLicenseLimit {
  
  NODE_LOCKED, CONCURRENT, UNLIMITED;

  private final static Logger s_logger = LogManager.getLogger(UserLicenseLimit.class);
  /**
   * HTML fragment appended to the generic failure message that accept throws.
   */
  public static final String SALES_CONTACT = "If you would like to upgrade your license, please contact <a href=\"mailto:sales@company.example\"><u class=\"hh_link\">sales@company.example.</u></a> Thanks.";

  /**
   * Per-constant limit value; enum constants are singletons, so setting it through one reference
   * changes it for every user of that constant.
   */
  private long count;
  
  /**
   * Null until getUserLicenseType parses the feature or setUserLicenseType assigns it.
   */
  protected static UserLicenseLimit s_userLicenseType;
  
  public static void init() throws IllegalAccessException {
    if (s_userLicenseType == null) {
      // No type resolved yet, so there is nothing to initialise; accept, by contrast, fails on a
      // null type.
      return;
    }
    switch (s_userLicenseType) {
      case UNLIMITED:
        break;
      case NODE_LOCKED:
        NodeLockedLicense.init();
        break;
      case CONCURRENT:
        ConcurrentLicense.init();
        break;
      default:
        break;
    }
  }
  
  /**
   * Returns TRUE on every path that does not throw. A refusal from a handler, and any other
   * failure, including the switch throwing on a null type, throws IllegalAccessException.
   */
  public static boolean accept(HttpServletRequest request, HttpServletResponse response) throws IllegalAccessException {
    try {
      switch (s_userLicenseType) {
        case UNLIMITED:
          // Unlimited mode admits the request without consulting a handler.
          return Boolean.TRUE;
        case NODE_LOCKED:
          NodeLockedLicense.accept(request, response);
          break;
        case CONCURRENT:
          ConcurrentLicense.accept(request);
          break;
        default:
          break;
      }
    } catch(IllegalAccessException e) {
      // A refusal from a handler keeps its own message; only the unexpected errors below are
      // replaced with the generic text.
      throw e;
    } catch (Exception e) {
      s_logger.error("Failed to handle accept(): " + ExceptionUtil.getDetails(e));
      throw new IllegalAccessException("Failed to check the license limit. " + SALES_CONTACT);
    }
    return Boolean.TRUE;
  }
  
  public static String getInitializationErrMessage() throws IllegalAccessException {
    if (s_userLicenseType == null) {
      return "";
    }
    switch (s_userLicenseType) {
      case NODE_LOCKED:
        return NodeLockedLicense.getInitializationErrMessage();
      case CONCURRENT:
        return ConcurrentLicense.getInitializationErrMessage();
      default:
        return "";
    }
  }

  public static UserLicenseLimit fromText(String text) {
    try {
      // valueOf is exact and case-sensitive, so "concurrent" or "CONCURRENT " is unknown; such
      // input, and null, are logged and yield null.
      UserLicenseLimit licenseType = valueOf(text);
      return licenseType;
    } catch (Exception e) {
      s_logger.error("Failed to find UserLicenseLimitType from text: " + ExceptionUtil.getDetails(e));
      return null;
    }
  }
  
  public static UserLicenseLimit build(String type, long count) {
    // Unlike fromText, this does not catch an unknown name, so valueOf's IllegalArgumentException
    // reaches the caller; the count is then set on the shared constant.
    UserLicenseLimit licenseType = valueOf(type);
    licenseType.setCount(count);
    return licenseType;
  }

  public static UserLicenseLimit getUserLicenseType() {
    if (s_userLicenseType == null) {
      s_userLicenseType = initLicenseLimitTypes();
    }
    return s_userLicenseType;
  }
  
  static void setUserLicenseType(UserLicenseLimit userLicenseType) {
    s_userLicenseType = userLicenseType;
  }
  
  protected static UserLicenseLimit initLicenseLimitTypes() {
    s_logger.info("User Licese Limit initialize");
    // Reads the raw text of this offering's licence feature from the license manager.
    String feature = LicenseManager.getInstance().getFeature(AppOfferingEnum.FEATURE_1);
    return initLicenseLimitTypes(feature);
  }

  protected synchronized static UserLicenseLimit initLicenseLimitTypes(String feature) {
    try {
      // Expects comma-separated TYPE=count pairs, and the first pair whose name matches a constant
      // wins. Example: "CONCURRENT=25,NODE_LOCKED=2" sets CONCURRENT's count to 25, registers it
      // with ConcurrentLicense and returns it. split drops trailing empty strings, so "," gives
      // zero tokens and UNLIMITED.
      String[] tokens = feature.split(",");
      if (tokens == null || tokens.length == 0) {
        return UNLIMITED;
      }
      for (String token: tokens) {
        token = token.trim();
        String[] licenseLimitCountTokens = token.split("=");
        // Tokens without '=' are skipped here, and pairs with an unknown name are skipped below.
        if (licenseLimitCountTokens.length > 1) {
          UserLicenseLimit licenseLimitType = fromText(licenseLimitCountTokens[0]);
          if (licenseLimitType != null) {
            // A non-numeric count such as "NODE_LOCKED=x" throws here and ends in the
            // IllegalAccessError below.
            long count = Long.parseLong(licenseLimitCountTokens[1]);
            licenseLimitType.setCount(count);
            if (NODE_LOCKED == licenseLimitType) {
              NodeLockedLicense.setLicenseLimitType(licenseLimitType);
            }
            if (CONCURRENT == licenseLimitType) {
              ConcurrentLicense.setLicenseLimitType(licenseLimitType);
            }
            return licenseLimitType;
          }
        }
      }
      // A feature with no recognised pair also means unlimited.
      return UNLIMITED;
    } catch (Exception e) {
      s_logger.error("Failed to compute license limit types: " + ExceptionUtil.getDetails(e));
      
      // A null feature or a bad count lands here. This is an Error, not the checked
      // IllegalAccessException, so callers of getUserLicenseType are not forced to handle it.
      throw new IllegalAccessError("Your License key isn't valid. It doesn't have proper features: " + feature);
    }
  }

  public long getCount() {
    return count;
  }

  public void setCount(long count) {
    this.count = count;
  }
}
