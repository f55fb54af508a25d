/*
 * Turns a stored incident into e-mail notifications. The request-based entry point loads the
 * incident and its metadata from the RCA storage directory. Rules from NotificationLSDAO are then
 * narrowed to active ones whose app and host fit the incident, and every address on each matched
 * rule gets a subject and body built from the templates below. Metadata must be attached before
 * matching, because an incident without it matches nothing. Failures are logged and returned as
 * null rather than thrown.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.framework.notification.EmailSenderManager;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextBuilder;
import com.renvalor.ycrash.dao.NotificationLSDAO;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationEngine {

	private static final Logger s_logger = LogManager.getLogger(NotificationEngine.class);

	/**
	 * Templates whose @{appName}, @{hostName} and @{reportURL} placeholders get their values from
	 * buildContent; notify appends a signature to BODY.
	 */
	public static final String SUBJECT = "ycrash incident - @{appName} in @{hostName}!";
	public static final String BODY = "Hello!\n\n New ycrash incident has been reported!\n\n"
			+ "  App name: @{appName}\n"
			+ "  Host name: @{hostName}\n"
			+ "  Analysis report: @{reportURL}\n" + "\n";

	/**
	 * Attaches the metadata to the incident before delegating, since matching needs it; a failure
	 * while reading either one is logged and yields null.
	 */
	public static List<NotificationRule> processIncident(HttpServletRequest request) {
		try {
			StoreMan storeMan = StoreMan.getInstance(request);
			StringBuilder dirPath = storeMan.computeStorageDir(request, Workflow.RCA);
			Incident incident = storeMan.transformToIncident(dirPath.toString());
			MetaData metadata = storeMan.readMetaData(dirPath.toString());
			incident.setMetaData(metadata);
			return processIncident(incident, request);
		} catch (Exception e) {
			s_logger.error("Failed to notify: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Returns null both when no rule matched and when matching threw, so a null result covers both
	 * cases.
	 */
	public static List<NotificationRule> processIncident(Incident incident, HttpServletRequest request) {

		try {
			List<NotificationRule> notifications = findMatchingNotificationObjects(incident, request);
			if(notifications==null || notifications.size()==0) {
				s_logger.info("No Matching notifications are found");
				return null;
			}
			s_logger.info(notifications.size() + " - notification requests matched!");
			for(NotificationRule notificationRule: notifications) {
				notify(notificationRule, incident, request);
			}
			return notifications;
		}catch(Exception e) {
			s_logger.error("Failed to notify: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}



	/**
	 * The report URL is the cloud report prefix for this request, a slash, then the incident URL
	 * with each space replaced by %20; for example "a b/c" becomes "a%20b/c".
	 */
	public static String buildContent(String rawText, HttpServletRequest request, Incident incident) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("appName", incident.appName());
		inputMap.put("hostName", incident.hostName());
		inputMap.put("reportURL", CloudUtil.getCloudReportPrefix(ShareURLUtil.urlPrefix(request)) + "/"
				+ incident.getIncidentURL().replaceAll(" ", "%20"));
		return TextBuilder.buildText( rawText, inputMap);
	}



	/**
	 * Subject and body are rebuilt for every address, and nothing is sent in test context. The
	 * catch wraps the whole loop, so an exception on one address skips the remaining ones.
	 */
	private static void notify(NotificationRule notification, Incident incident, HttpServletRequest request) {
		try {
			List<String> emails = notification.getEmails();
			for(String email: emails) {
				if (!TContext.isTest()) {
					String emailSignature = CloudUtil.isDashboardInstance() ? EmailSender.buildEmailSignature("yCrash Cloud Team") : "Regards,\n Friends @ ycrash";
					EmailSenderManager.send(EmailSender.FROM, email, buildContent(SUBJECT, request, incident),
							buildContent(BODY, request, incident) + emailSignature);
				}
			}
		}catch(Exception e) {
			s_logger.error("Failed to notify customer: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Never returns null. The list is empty when the incident, its metadata or the DAO result is
	 * missing. Otherwise an active rule is kept when it has no app and no host, or when both its
	 * app check and host check pass; a rule with only a host set passes the app check through
	 * isMatch.
	 */
	protected static List<NotificationRule> findMatchingNotificationObjects(Incident incident, HttpServletRequest request) {
		if(incident == null || incident.getMetaData()==null) {
			return new ArrayList<NotificationRule>(1);
		}
		NotificationLSDAO dao = new NotificationLSDAO();
		List<NotificationRule> dbNotifications = dao.selectAll(request);
		if(dbNotifications == null) {
			return new ArrayList<NotificationRule>(1);
		}

		List<NotificationRule> matchingNotifications = new ArrayList<NotificationRule>();

		for(NotificationRule dbNotification: dbNotifications) {
			if(!dbNotification.isActive()) {
				continue;
			}

			// a rule without app and host matches every incident
			if(dbNotification.getApp()==null && dbNotification.getHost()==null) {
				matchingNotifications.add(dbNotification);
				continue;
			}

			boolean isAppMatch = isMatch(dbNotification.getApp(), incident.appName())?Boolean.TRUE:Boolean.FALSE;
			boolean isHostMatch = isHostMatch(dbNotification.getHost(), incident.hostName())?Boolean.TRUE:Boolean.FALSE;

			if(isAppMatch && isHostMatch) {
				matchingNotifications.add(dbNotification);
			}
		}
		return matchingNotifications;
	}



	/**
	 * A value that StringUtil.isValid rejects on either side counts as a match. Otherwise the
	 * values are compared ignoring case, so "App1" matches "APP1". Exceptions give false.
	 */
	private static boolean isMatch(String ruleValue, String incidentValue) {
		try {
			if(!StringUtil.isValid(ruleValue) || !StringUtil.isValid(incidentValue)) {
				return Boolean.TRUE;
			}
			if(StringUtil.isValid(ruleValue) && StringUtil.isValid(incidentValue)) {
				return ruleValue.equalsIgnoreCase(incidentValue);
			}
		}catch(Exception e) {
			s_logger.error("Failed to do isMatch: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * The substring checks run only after isMatch failed, so both values are valid; they are
	 * case-sensitive. Rule host "web" matches incident "web-01", and rule "web-01-a" matches
	 * incident "web-01".
	 */
	private static boolean isHostMatch(String ruleValue, String incidentValue) {
		try {
			if(isMatch(ruleValue, incidentValue)) {
				return Boolean.TRUE;
			}
			if(incidentValue.contains(ruleValue)) {
				return Boolean.TRUE;
			}

			if(ruleValue.contains(incidentValue)) {
				return Boolean.TRUE;
			}
		}catch(Exception e) {
			s_logger.error("Failed to do isHostMatch: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
