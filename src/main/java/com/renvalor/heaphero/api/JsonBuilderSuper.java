/*
 * Converts the thread-count text from a HeapHTMLBuilders stats builder into an Integer for the API
 * response.
 */
package com.renvalor.heaphero.api;

import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonBuilderSuper {

	private static final Logger s_logger = LogManager
			.getLogger(JsonBuilderSuper.class);
	private static NumberFormat nf = NumberFormat
			.getNumberInstance(Locale.US);

	/**
	 * A value of n/a in any case gives null, and plain digits are parsed directly. A
	 * NumberFormatException triggers a retry with commas removed, so 1,234 becomes 1234. Any other
	 * failure, such as a null count or 12.5, is logged and gives null.
	 */
	public static Integer getThreadCount(HeapHTMLBuilders heapHtmlBuilder) {
		try {
			try {
				return (heapHtmlBuilder.statsHB.threadCount()
						.equalsIgnoreCase("n/a")) ? null
						: Integer.parseInt(
								heapHtmlBuilder.statsHB.threadCount());
			} catch (NumberFormatException e) {
				// Thread count may carry thousands separators
				String threadCountString = heapHtmlBuilder.statsHB
						.threadCount();
				threadCountString = threadCountString.replaceAll(",", "");
				return Integer.parseInt(threadCountString);
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute Thread Count: "
					+ ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
