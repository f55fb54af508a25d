/*
 * Limits the application to a fixed number of client machines, told apart by the request's remote
 * address. setLicenseLimitType must come before init, which empties the set and checks the count;
 * accept then adds each new address while room is left. Addresses are never removed between inits,
 * so the first machines seen keep their places.
 */
package com.renvalor.framework.license;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The NODE_LOCKED user licence: the application serves at most NODE_LOCKED's count of machines
 * (client addresses), the first ones to use it since the start.
 */
public class NodeLockedLicense {

  private final static Logger s_logger = LogManager.getLogger(NodeLockedLicense.class);

  public static final String INIT_ERR_MSG = "Your License key isn't valid. Its NODE_LOCKED limit has no machine count.";
  public static final String LIMIT_MSG = "All the machines this license allows are in use; this machine is not one of them. " + UserLicenseLimit.SALES_CONTACT;

  private static UserLicenseLimit s_licenseLimitType;
  private static String s_initErrMessage = "";
  private static final Set<String> s_nodes = new HashSet<>();

  /**
   * Starts with no machines bound.
   * @throws IllegalAccessException when the licence gives no positive machine count
   */
  public static void init() throws IllegalAccessException {
    synchronized (s_nodes) {
      // Emptied before the check, so a failed init also unbinds every machine.
      s_nodes.clear();
    }
    s_initErrMessage = (s_licenseLimitType == null || s_licenseLimitType.getCount() <= 0) ? INIT_ERR_MSG : "";
    if (!s_initErrMessage.isEmpty()) {
      throw new IllegalAccessException(s_initErrMessage);
    }
  }

  /**
   * Lets a bound machine in, and binds a new one while the count allows.
   * @throws IllegalAccessException when the limit is not set up or every slot is held by other machines
   */
  public static void accept(HttpServletRequest request, HttpServletResponse response) throws IllegalAccessException {
    if (s_licenseLimitType == null || !s_initErrMessage.isEmpty()) {
      throw new IllegalAccessException(INIT_ERR_MSG);
    }
    // This is the address of the immediate peer, so clients reaching the server through one proxy
    // or gateway share one entry.
    String node = request.getRemoteAddr();
    synchronized (s_nodes) {
      // A bound address always passes. With a count of 3 and three addresses bound, a fourth is
      // refused until init runs again.
      if (!s_nodes.contains(node) && s_nodes.size() >= s_licenseLimitType.getCount()) {
        s_logger.error("Node-locked limit of " + s_licenseLimitType.getCount() + " reached, refused: " + node);
        throw new IllegalAccessException(LIMIT_MSG);
      }
      // The set ignores an address already bound, so repeat visits never grow it.
      s_nodes.add(node);
    }
  }

  /**
   * @return the error of the last init, or "" when it succeeded or has not run
   */
  public static String getInitializationErrMessage() {
    return s_initErrMessage;
  }

  public static void setLicenseLimitType(UserLicenseLimit licenseLimitType) {
    s_licenseLimitType = licenseLimitType;
  }
}
