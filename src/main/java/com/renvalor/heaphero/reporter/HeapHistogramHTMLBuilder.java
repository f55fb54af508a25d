/*
 * Renders the class histogram as HTML table rows. buildHistogram wraps every ObjectStatistics from
 * the result with its size as the sort key, sorts them, and writes at most ROW_COUNT rows. Each
 * row holds the escaped class name, a bar showing the percentage of heap size, the formatted byte
 * size and the instance count. Any failure is logged and produces an empty string.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.heaphero.entity.HDStatistics;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapHistogramHTMLBuilder {
    protected static final Logger s_logger = LogManager.getLogger(HeapHistogramHTMLBuilder.class);
	private HDAnalysisResult result;
	public HeapHistogramHTMLBuilder(HDAnalysisResult result) {
		this.result = result;
	}

	public String buildHistogram() {
		try {
			HDStatistics stats = result.getStatistics();
			Map<String, ObjectStatistics> elements = stats.getObjectStats();
			// The row order follows AComparableObjectLong's natural ordering on size.
			List<AComparableObjectLong<ObjectStatistics>> objectStatsList = sortAndGetTopObjects(elements);
			int counter = 0;
			// Caps the output; 40 classes give 25 rows and 7 classes give 7.
			int elementCount = Math.min(ROW_COUNT, elements.size()); 
			NumberFormat inr = NumberFormat.getNumberInstance(Locale.US);
			
			StringBuilder sb = new StringBuilder();
			// hasNext is tested first, and counter++ < elementCount stops the loop once
			// elementCount rows have been written.
			for (Iterator<AComparableObjectLong<ObjectStatistics>> iterator = objectStatsList.iterator(); iterator.hasNext() && (counter++ < elementCount);) {
				ObjectStatistics os = iterator.next().getObject();
				// The same percentage is used as the spacer image's pixel width, its alt text and
				// its tooltip. For example, 50 gives a 50-pixel bar.
				int percentage = FastThreadHTMLReporter.getPercentage(os.getSize(), result.getStatistics().getHeapSize());
				sb.append("<tr>").
				append("<td>").append(escapeHtml(Beautician.fullClassName(os.getClassName(), os.getType()))).append("</td>").
				append("<td><img src=\"assets\\images\\spacer.gif\" width=\"" + percentage + "\" height=\"18\" alt=\"" + percentage 
						+ "%\" style=\"background:#FB4D2A;\" data-toggle=\"tooltip\" title=\"" + percentage + "%\"></td>").		
				append("<td>").append(BytesFormatter.toStringInputInBytes(os.getSize())).append("</td>").
				append("<td>").append(inr.format((os.getCount()))).append("</td>").
				append("</tr>");					
			}
			return sb.toString();
		} catch (Exception e) {
		    s_logger.error("Failed to buildObjecStatsTable(): " +  ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Copies every value into a new list and sorts that list in place. The map itself is not
	 * reordered.
	 */
	private List<AComparableObjectLong<ObjectStatistics>> sortAndGetTopObjects(Map<String, ObjectStatistics> elements) {		
		
		Iterator<ObjectStatistics> valuesIterator = elements.values().iterator();
		List<AComparableObjectLong<ObjectStatistics>> list = new ArrayList<AComparableObjectLong<ObjectStatistics>>();
		while(valuesIterator.hasNext()) {
			ObjectStatistics os = valuesIterator.next();
			
			list.add(new AComparableObjectLong<ObjectStatistics>(os, os.getSize()));
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Entity-escapes the five HTML-significant characters in class names. Null becomes an empty
	 * string.
	 */
	private static String escapeHtml(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static final int ROW_COUNT = 25;
	
}
