/*
 * Renders the disk usage entries of a YCrashResult as rows of a three-column HTML table. The
 * columns are file system, mount point, and a usage cell with used and available percentages, a
 * progress bar, the total and any RCA alerts for that disk. Text values pass through
 * SecurityUtil.forHtmlContent before output.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageHTMLBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(StorageHTMLBuilder.class);
	
	public static final String NO_DATA_FOUND_ROW = "<tr><td colspan=\"3\">No Data Found</td></tr>";
	public static final String SPAN_STORAGE_START = "<span class = \"storage-data\">";
	public static final String SPAN_STORAGE_END   = "</span>";
	public static final String ELLIPSES = "...";
	
	/**
	 * ycResult is read before the try, so it must not be null. A null or empty disk list gives the
	 * single No Data Found row, whose colspan of 3 matches the three cells per disk.
	 */
	public static String buildDFTableRows(YCrashResult ycResult){
		
		List<DFData> dfTable = ycResult.getDfDatas();
		ProblemPrinter rcaReport = ycResult.getRcaReport();
		
		if(dfTable == null || dfTable.isEmpty())
			return NO_DATA_FOUND_ROW;
		StringBuilder dfTableRows = new StringBuilder();
		try{
			Iterator<DFData> itr = dfTable.iterator();
			DFData diskData;
			String tooltip;
			String mountedOn ;
			int i =0;
			while(itr.hasNext()){
				diskData = itr.next();
				dfTableRows.append("<tr>").append("<td>").append(SPAN_STORAGE_START);
				tooltip = "<span class=\"tooltip stoarge-tooltip\" style=\"left: 170px;\">"+SecurityUtil.forHtmlContent(diskData.getFileSystem())+"</span>";
				//names longer than 20 characters are cut to 15 and shown in full in a tooltip
				dfTableRows.append(diskData.getFileSystem().length() > 20 ? new StringBuilder().append(SecurityUtil.forHtmlContent(diskData.getFileSystem().substring(0, 15))).append("...").append(SPAN_STORAGE_END).append(tooltip).toString() : SecurityUtil.forHtmlContent(diskData.getFileSystem()) + SPAN_STORAGE_END);
				
				// A blank mount point shows n/a. Mount points get the same 20/15 cut as file
				// system names, inside a mounted-on div with a plain tooltip.
				mountedOn = StringUtil.isValid(diskData.getMountedOn()) ? diskData.getMountedOn() : "n/a";
				
				dfTableRows.append("</td>")
					.append("<td>")
					.append(mountedOn.length() > 20 ? new StringBuilder()
																	.append("<div class=\"mounted-on\">").append(SecurityUtil.forHtmlContent(mountedOn.substring(0, 15))).append("...").append("</div>")
																	.append("<span class=\"tooltip\">" +SecurityUtil.forHtmlContent(mountedOn)+"</span>").toString()
																 	: SecurityUtil.forHtmlContent(mountedOn));
					
				// The bar width uses the raw used value as a CSS percentage, while the text shows
				// it through DataFormatter.decimalFormat.
				dfTableRows
					.append("</td>")
					
					.append("<td>")
				
				.append("<p class=\"used\"> Used "+DataFormatter.decimalFormat(diskData.getUsed())+"%</p>\n")
										  .append("<p class=\"available\"> Available "+DataFormatter.decimalFormat(diskData.getAvailable())+"%"+"</p>\n")
				.append("<div class=\"util\"><div class=\"progress\">")
				.append("<span style=\"width: "+diskData.getUsed()+"%\"></span>\n")
				.append("</div>")
				.append("<p>Total: "+diskData.getTotal()+"</p>")
				.append("</div>");
				
				// Alerts go inside the usage cell before it closes, built from the report-wide RCA
				// report and this disk's items.
				if(diskData.getRcaReportItems() != null){
					ProcessHTMLBuilder.buildAlerts(dfTableRows, rcaReport, diskData.getRcaReportItems(), "Disk");
				}
				
				dfTableRows.
				append("</td>")
				.append("</tr>")
				;
				i++;
			
				
			}
		}catch(Exception e){
			// An error on any disk discards every row already built and returns only the No Data
			// Found row.
			s_logger.error("Failed to build Disk table rows: "+ExceptionUtil.getDetails(e));
			return NO_DATA_FOUND_ROW;
		}
		
		return dfTableRows.toString();
		
	}
	
}
