/*
 * Limits how many HTTP sessions use the application at once. setLicenseLimitType must be called
 * before init, which clears all slots and records an error when the count is missing or not
 * positive; accept then refuses every request until a later init succeeds. Slots live in one
 * static map, guarded by its own lock and keyed by session id. Each accept from a session pushes
 * its expiry forward, so a slot frees only after that much inactivity.
 */
package com.renvalor.framework.license;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The CONCURRENT user licence: at most CONCURRENT's count of sessions use the application at the
 * same time. A session holds its slot until it has been idle for its timeout.
 */
public class ConcurrentLicense {

  private final static Logger s_logger = LogManager.getLogger(ConcurrentLicense.class);

  public static final String INIT_ERR_MSG = "Your License key isn't valid. Its CONCURRENT limit has no session count.";
  public static final String LIMIT_MSG = "All the concurrent sessions this license allows are in use. Please try again later. " + UserLicenseLimit.SALES_CONTACT;
  /** The idle time after which a slot is freed, for sessions that never time out. */
  public static final long DEFAULT_IDLE_MILLIS = 30 * 60 * 1000L;

  private static UserLicenseLimit s_licenseLimitType;
  private static String s_initErrMessage = "";
  /** Session id to the time its slot expires (ms). */
  private static final Map<String, Long> s_slots = new HashMap<>();

  /**
   * Starts with every slot free.
   * @throws IllegalAccessException when the licence gives no positive session count
   */
  public static void init() throws IllegalAccessException {
    synchronized (s_slots) {
      // Cleared before the check, so a failed init still drops every slot.
      s_slots.clear();
    }
    s_initErrMessage = (s_licenseLimitType == null || s_licenseLimitType.getCount() <= 0) ? INIT_ERR_MSG : "";
    if (!s_initErrMessage.isEmpty()) {
      throw new IllegalAccessException(s_initErrMessage);
    }
  }

  /**
   * Lets a session that holds a slot in, and gives a new session a slot while one is free.
   * @throws IllegalAccessException when the limit is not set up or every slot is held by other sessions
   */
  public static void accept(HttpServletRequest request) throws IllegalAccessException {
    if (s_licenseLimitType == null || !s_initErrMessage.isEmpty()) {
      throw new IllegalAccessException(INIT_ERR_MSG);
    }
    HttpSession session = request.getSession(true);
    long now = System.currentTimeMillis();
    // The container's session timeout in ms: 1800 s gives 1,800,000; zero or negative, meaning no
    // timeout, falls back to 30 minutes.
    long idleMillis = session.getMaxInactiveInterval() > 0 ? session.getMaxInactiveInterval() * 1000L : DEFAULT_IDLE_MILLIS;
    synchronized (s_slots) {
      // Expired slots are freed first, so they neither count toward the limit nor keep their
      // sessions in.
      s_slots.values().removeIf(expiry -> expiry < now);
      // A session already holding a slot always passes. With a count of 2 held by sessions A and
      // B, a new session C is refused until A or B stays idle past its expiry.
      if (!s_slots.containsKey(session.getId()) && s_slots.size() >= s_licenseLimitType.getCount()) {
        s_logger.error("Concurrent limit of " + s_licenseLimitType.getCount() + " sessions reached");
        throw new IllegalAccessException(LIMIT_MSG);
      }
      // Adds or renews the slot, counting idleness from this request.
      s_slots.put(session.getId(), now + idleMillis);
    }
  }

  /**
   * @return true when the request's session holds a slot that has not expired
   */
  public static boolean isSessionWithInLimit(HttpServletRequest request) {
    // false keeps this check from creating a session.
    HttpSession session = request.getSession(false);
    if (session == null) {
      return false;
    }
    synchronized (s_slots) {
      Long expiry = s_slots.get(session.getId());
      // Uses >= where the purge in accept uses <, so a slot expiring in this very millisecond
      // counts as held in both.
      return expiry != null && expiry >= System.currentTimeMillis();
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
