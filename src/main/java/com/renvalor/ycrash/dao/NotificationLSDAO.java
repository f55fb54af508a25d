/*
 * Stores NotificationRule records through LocalStorageDAO and converts them with
 * NotificationRuleTransformer. The file is notification.txt in an entity folder under the
 * directory that StoreMan.defaultOU gives for the session's org. The path is recomputed from the
 * request on every call.
 */
package com.renvalor.ycrash.dao;

import com.renvalor.entity.Org;
import com.renvalor.ycrash.dao.transformer.NotificationRuleTransformer;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.UniversalObject;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotificationLSDAO extends LocalStorageDAO<NotificationRule> {

	private static final Logger s_logger = LogManager.getLogger(NotificationLSDAO.class);
	
	/**
	 * Needs a session attribute "org" holding an Org; the path joins StoreMan's root, defaultOU
	 * for that org, "entity" and "notification.txt" with StoreMan's separator, and being static it
	 * works without a DAO instance.
	 */
	public static String initStoragePath(HttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);
		Org org = (Org) request.getSession().getAttribute("org");
		return storeMan.rootDir() + storeMan.separator() + storeMan.defaultOU(org) + storeMan.separator() + "entity" + storeMan.separator() + "notification.txt";
	}
	
	@Override
	public String getStoragePath(HttpServletRequest request) {
		return initStoragePath(request);
	}

	
	@Override
	protected UniversalObject transformToUniversalObject(NotificationRule businessObject) {
		return NotificationRuleTransformer.transformToUniversalObject(businessObject);
	}

	@Override
	protected List<NotificationRule> transformToBusinessObjects(List<UniversalObject> uos) {
		return NotificationRuleTransformer.transformToNotifications(uos);
	}
}
