/*
 * Pairs DFData storage results from a baseline and a benchmark run by filesystem name, putting
 * them into a CompareTable with one row per filesystem. compare walks the baseline list first and
 * looks up each entry's partner in the benchmark list with extractMatchingDFData. It then walks
 * the benchmark list and adds rows only for names the first pass did not record. A map of seen
 * names, shared by both passes, keeps a name present in both lists from giving two rows. Any
 * exception is logged, and the rows built so far are returned.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageComparator {
	
	private static final Logger s_logger = LogManager.getLogger(StorageComparator.class);
	
	public static CompareTable compare(List<DFData> baselineStorageResult, List<DFData> benchMarkStorageResult) {
		CompareTable table = new CompareTable();

		try {
			Map<String, Boolean> uniqueKeys = new HashMap<String, Boolean>();

			// First go thru the storage results of base-line
			if (baselineStorageResult != null) {
				for (DFData baseLineData : baselineStorageResult) {
					String uniqueKey = baseLineData.getFileSystem();
	
					CompareRow row = new CompareRow();
					DFData benchMarkData = extractMatchingDFData(benchMarkStorageResult, uniqueKey);
					row.setData(new CompareData(baseLineData, benchMarkData));
					// Recorded so the second pass skips this name; this pass never checks the map,
					// so a baseline with a repeated name gives one row per entry.
					uniqueKeys.put(baseLineData.getFileSystem(), true);
	
					table.addRow(row);
				}
			}

			// Now go thru the benchmark storage results
			if (benchMarkStorageResult != null) {
				for (DFData benchMarkData : benchMarkStorageResult) {
					String uniqueKey = benchMarkData.getFileSystem();
	
					// If the base-line storage has no records, go for it
					if (!uniqueKeys.containsKey(uniqueKey)) {
						CompareRow row = new CompareRow();
						// Every baseline name was recorded in the first pass, so this lookup finds
						// nothing and the row has only a benchmark side.
						DFData baseLineData = extractMatchingDFData(baselineStorageResult, uniqueKey);
						row.setData(new CompareData(baseLineData, benchMarkData));
						
						// Recording the name keeps a repeated benchmark name from adding a second
						// row.
						uniqueKeys.put(benchMarkData.getFileSystem(), true);
	
						table.addRow(row);
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compare storage: " + ExceptionUtil.getDetails(e));
		}

		return table;
	}

	/**
	 * Returns the first entry whose filesystem name equals the key, or null when the list is null,
	 * the key fails StringUtil.isValid, nothing matches, or the scan throws.
	 */
	private static DFData extractMatchingDFData(List<DFData> storageResult, String uniqueKey) {
		try {
			if (storageResult != null && StringUtil.isValid(uniqueKey)) {
				for (DFData data : storageResult) {
					if (uniqueKey.equals(data.getFileSystem())) {
						return data;
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to extract DFData for: " + uniqueKey + ", Exception: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}
}
