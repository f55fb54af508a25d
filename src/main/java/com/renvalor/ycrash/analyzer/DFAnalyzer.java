/*
 * Splits disk-usage rows into those at or above the app's disk-percentage threshold and the rest.
 * It returns the breaches first, followed by the remaining rows sorted by raw total, largest
 * first. Breaching rows are removed from the caller's list during the scan, and each gets a report
 * item whose counter is stored on the row. The rest of the list is sorted in place, so the input
 * list is changed. A null or empty list is returned as is.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.report.ReportURL;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;
import com.renvalor.ycrash.util.YCUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DFAnalyzer {
	
	private static final Logger s_logger = LogManager.getLogger(DFAnalyzer.class);

	public static final int MAX_ROWS = 6;

	public static List<DFData> analyze(List<DFData> dfDatas, ProblemPrinter rcaReport, HttpServletRequest request) {
		if (dfDatas == null || dfDatas.size() == 0) return dfDatas;
		
		List<DFData> breachedRecords = findBreaches(dfDatas, rcaReport, request);
		sort(dfDatas);

		List<DFData> result = new ArrayList<DFData>(dfDatas.size());
		// Breaches keep their scan order and are not sorted.
		result.addAll(breachedRecords);
		result.addAll(dfDatas);
		
		return result;
	}

	private static List<DFData> findBreaches(List<DFData> dfDatas, ProblemPrinter rcaReport, HttpServletRequest request) {
		List<DFData> breachedRecords = new ArrayList<>();
		
		try {
			String url = ReportURL.disk.get(request);
			String appName = YCUtil.appName(request);
				
			Iterator<DFData> iterator = dfDatas.iterator();
			while (iterator.hasNext()) {
				DFData dfData = iterator.next();
				// The comparison is inclusive: with a threshold of 90, a row at exactly 90 percent
				// used counts as a breach.
				if (dfData.getUsed() >= Threshold.DISK_PERCENTAGE.value(appName, request)) {
					ProblemCountDescription rcaReportItem = RCAReportItemFactoryYC.buildDiskUsageItem(rcaReport, appName, url, dfData.getFileSystem(), request);
					dfData.addRCAReportItem(rcaReportItem.getCounter());
						
					breachedRecords.add(dfData);
					// Removing through the iterator needs a modifiable list. If anything throws,
					// rows already moved stay in the breach list and the others stay in the input.
					iterator.remove();
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to find breaches: " + ExceptionUtil.getDetails(e));
		}
		
		return breachedRecords;
	}

	private static void sort(List<DFData> dfDatas) {
		try {
			Collections.sort(dfDatas, new Comparator<DFData>() {
				@Override
				public int compare(DFData a, DFData b) {
					// Largest raw total first.
					return Float.compare(b.getRawTotal(), a.getRawTotal());
				}
			});
		} catch (Exception e) {
			s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
		}
	}
}
