/*
 * Keeps all records of one entity type as a JSON array of UniversalObject on the first line of a
 * StoreMan file, whose path each subclass supplies through getStoragePath. Every write reads the
 * whole list through selectAllObjects, changes it in memory and writes the whole file back;
 * subclasses convert between their business type and UniversalObject. A new record's id is the
 * last record's id plus one, so list order carries the id sequence. selectAll differs from
 * selectAllObjects by logging read or parse failures and returning an empty list instead of
 * throwing.
 */
package com.renvalor.ycrash.dao;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.dao.transformer.NotificationRuleTransformer;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.entity.UniversalObject;
import com.renvalor.ycrash.storage.StoreMan;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LocalStorageDAO<T> {

	private static final Logger s_logger = LogManager.getLogger(LocalStorageDAO.class);
	
	public void insert(T businessObject, HttpServletRequest request) {
		if (businessObject == null) {
			return;
		}

		UniversalObject uo = transformToUniversalObject(businessObject);

		List<UniversalObject> allRecords = selectAllObjects(request);
		
		// Ids start at 1; if the last stored record has id 7, the new record gets 8, whatever ids
		// appear earlier in the list.
		int newRecordId = 1;
		if (allRecords.size() > 0) {
			int lastRecordIndex = allRecords.size() - 1;
			newRecordId = allRecords.get(lastRecordIndex).getId() + 1;
		}
		uo.setId(newRecordId);
		
		allRecords.add(uo);

		String newContent = new Gson().toJson(allRecords);
		// The whole list is serialized as one line, the first line that selectAllObjects parses
		// back.
		StoreMan.getInstance(request).create(getStoragePath(request), Arrays.asList(newContent));
	}
	
	public boolean delete(Integer id, HttpServletRequest request) {
		try {
			List<UniversalObject> allRecords = selectAllObjects(request);

			Iterator<UniversalObject> iterator = allRecords.iterator();
			while (iterator.hasNext()) {
				UniversalObject uo = iterator.next();
				// Only the first record with this id is removed; an unknown id leaves the list as
				// it was, but the file is still rewritten.
				if (uo.getId().equals(id)) {
					iterator.remove();
					break;
				}
			}

			deleteAllInsertNewObjects(allRecords, request);

			// True means the rewrite finished, not that a record with this id existed.
			return true;
		} catch (Exception e) {
			s_logger.error("Failed to delete(): " + ExceptionUtil.getDetails(e));
			return false;
		}
	}
	
	public void update(T businessObject, HttpServletRequest request) {
		if (businessObject == null) {
			return;
		}

		UniversalObject uo = transformToUniversalObject(businessObject);

		List<UniversalObject> allRecords = selectAllObjects(request);

		Iterator<UniversalObject> iterator = allRecords.iterator();
		while (iterator.hasNext()) {
			UniversalObject dbUObject = iterator.next();
			// Matching is by id, so the business object must carry the id of a stored record;
			// without a match no record changes, yet the file is rewritten.
			if (dbUObject.getId().equals(uo.getId())) {
				dbUObject.update(uo);
				break;
			}
		}

		deleteAllInsertNewObjects(allRecords, request);
	}

	/**
	 * An id of 0 is ignored; any other id must exist, since selectById returns null for an unknown
	 * id.
	 */
	public void updateStatus(int id, String isActive, HttpServletRequest request) {
		if(id  == 0) {
			return;
		}
		
		NotificationRule object = selectById(id, request);
		object.setStatus(isActive);
		
		update((T)object, request);
	}
	
	/**
	 * A missing file or an empty line yield an empty, growable list, so insert can append to it
	 * directly. A file that fails to read or parse throws, so that no write replaces its records.
	 */
	protected List<UniversalObject> selectAllObjects(HttpServletRequest request) {
		try {
			List<String> fileContent = null;
			try {
				// A read failure is held back so the existence check below can tell a missing file
				// from an unreadable one.
				fileContent = StoreMan.getInstance(request).read(getStoragePath(request));
			} catch (Exception e) {
				//DO NOTHING
			}
			
			if (fileContent != null) {
				Gson gson = new Gson();
				// A read that returns zero lines makes get(0) throw, which surfaces as
				// IllegalStateException.
				List<UniversalObject> allRecords = gson.fromJson(fileContent.get(0), new TypeToken<List<UniversalObject>>() {}.getType());
	
				if (allRecords != null) {
					return allRecords;
				}
			} else if (StoreMan.getInstance(request).doesFileExist(getStoragePath(request))) {
				throw new IllegalStateException("Failed to read " + getStoragePath(request));
			}
		} catch (Exception e) {
			s_logger.error("Failed to selectAll(): " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Failed to selectAll()", e);
		}

		return new ArrayList<UniversalObject>(1);
	}
	
	protected abstract List<T> transformToBusinessObjects(List<UniversalObject> uos);
	/**
	 * NotificationLSDAO's transform returns null for an empty stored array, so this can return
	 * null as well as an empty list.
	 */
	public List<T> selectAll(HttpServletRequest request) {
		try {
			List<String> fileContent = null;
			try {
				fileContent = StoreMan.getInstance(request).read(getStoragePath(request));
			} catch (Exception e) {
				//DO NOTHING
			}
			
			if (fileContent != null) {
				Gson gson = new Gson();
				List<UniversalObject> allRecords = gson.fromJson(fileContent.get(0), new TypeToken<List<UniversalObject>>() {}.getType());

				if (allRecords != null) {
					return transformToBusinessObjects(allRecords);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to selectAll(): " + ExceptionUtil.getDetails(e));
		}

		return new ArrayList<T>(1);
	}

	/**
	 * Converts through NotificationRuleTransformer whatever the subclass; returns null when no
	 * record has the id.
	 */
	public NotificationRule selectById(int id, HttpServletRequest request) {
		List<UniversalObject> allRecords = selectAllObjects(request);

		Iterator<UniversalObject> iterator = allRecords.iterator();
		while (iterator.hasNext()) {
			UniversalObject dbUObject = iterator.next();

			if (dbUObject.getId().equals(id)) {
				return NotificationRuleTransformer.transformToNotification(dbUObject);
			}
		}

		return null;
	}
	
	public boolean deleteAll(HttpServletRequest request) {
		// Writes the file as a single empty line, so later reads find no records.
		StoreMan.getInstance(request).create(getStoragePath(request), Arrays.asList(""));
		return true;
	}

	protected void deleteAllInsertNewObjects(List<UniversalObject> uos, HttpServletRequest request) {
		if (uos == null) {
			return;
		}

		// The file is emptied before the new content is written.
		deleteAll(request);

		String newContent = new Gson().toJson(uos);
		StoreMan.getInstance(request).create(getStoragePath(request), Arrays.asList(newContent));
	}

	protected abstract UniversalObject transformToUniversalObject(T businessObject);
	public abstract String getStoragePath(HttpServletRequest request);
}
