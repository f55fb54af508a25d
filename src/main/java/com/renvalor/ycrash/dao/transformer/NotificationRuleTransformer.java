/*
 * Converts NotificationRule objects to and from UniversalObject by copying the id and putting app,
 * host, emails and status in list slots 0 to 3. The email list is stored as one string joined with
 * DELIMITER and split on it when read back. Both list converters return null, not an empty list,
 * for null or empty input.
 */
package com.renvalor.ycrash.dao.transformer;

import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.UniversalObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationRuleTransformer {
	
	/**
	 * Holds no regex metacharacters, so split on read matches it as literally as the join on
	 * write.
	 */
	public final static String DELIMITER = "=1=";
	
	public static List<UniversalObject> transformToUniversalObjects(List<NotificationRule> notifications) {
		if(notifications == null || notifications.size() == 0) {
			return null;
		}

		List<UniversalObject> uos = new ArrayList<UniversalObject>();
		for(NotificationRule notification : notifications) {
			uos.add(transformToUniversalObject(notification));
		}
		
		return uos;
	}
	
	public static UniversalObject transformToUniversalObject(NotificationRule notification) {
		UniversalObject uo = new UniversalObject();
		
		uo.setId(notification.getId());
		
		// Slot order must match transformToNotification, which reads the same indexes.
		uo.addListValue(0, notification.getApp());
		uo.addListValue(1, notification.getHost());
		uo.addListValue(2, transformEmailsToList(notification.getEmails()));
		uo.addListValue(3, notification.getStatus());
		
		return uo;
	}
	
	public static List<NotificationRule> transformToNotifications(List<UniversalObject> uos) {
		if(uos == null || uos.size() == 0) {
			return null;
		}
		
		List<NotificationRule> notifications = new ArrayList<NotificationRule>();
		for(UniversalObject universalObject : uos) {
			notifications.add(transformToNotification(universalObject));
		}
		
		return notifications;
	}
	
	public static NotificationRule transformToNotification(UniversalObject uo) {
		NotificationRule notification = new NotificationRule();
		
		notification.setId(uo.getId());
		
		notification.setApp(uo.getListValue(0));
		notification.setHost(uo.getListValue(1));
		notification.setEmails(transformStringToList(uo.getListValue(2)));
		notification.setStatus(uo.getListValue(3));

		return notification;
	}
	
	private static List<String> transformStringToList(String stringValue) {
		if(stringValue == null) {
			return null;
		}
		
		// For "a=1=b" this gives [a, b]; split drops trailing empty tokens, and the list from
		// Arrays.asList is fixed-size.
		String[] tokens = stringValue.split(DELIMITER);
		
		return Arrays.asList(tokens);
	}
	
	/**
	 * Each email is trimmed and followed by the delimiter, and the last delimiter is cut off, so
	 * ["a ", "b"] becomes "a=1=b"; a null entry throws on trim.
	 */
	public static String transformEmailsToList(List<String> list) {
		if(list == null || list.size() == 0) {
			return null;
		}
		
		StringBuilder stringValue = new StringBuilder();
		for(String email : list) {
			stringValue.append(email.trim());
			stringValue.append(DELIMITER);
		}
		
		return stringValue.substring(0, stringValue.length() - DELIMITER.length());
	}
}
