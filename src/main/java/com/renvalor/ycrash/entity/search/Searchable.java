/*
 * Pairs a storage path with optional metadata and notes so that one query can be matched against
 * all three. contains lowercases the query once, then checks the path, the metadata and the notes
 * in that order, and stops at the first match.
 */
package com.renvalor.ycrash.entity.search;

import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;

public class Searchable {
	private String storagePath;
	private MetaData metaData;
	private Notes notes;

	public Searchable(String dirPath, MetaData metaData, Notes notes) {
		this.storagePath = dirPath;
		this.metaData = metaData;
		this.notes = notes;
	}

	public Searchable(String dirPath) {
		this.storagePath = dirPath;
	}

	public boolean contains(String query) {
		// Any exception is swallowed and yields false. This includes a null query failing in
		// toLowerCase.
		try {
			query = query.toLowerCase();
			if (storagePath != null && this.storagePath.toLowerCase().contains(query)) {
				return Boolean.TRUE;
			} else if (this.metaData != null && this.metaData.contains(query)) {
				return Boolean.TRUE;
			} else if (this.notes != null && this.notes.contains(query)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
		}

		return Boolean.FALSE;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String dirPath) {
		this.storagePath = dirPath;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}
}
