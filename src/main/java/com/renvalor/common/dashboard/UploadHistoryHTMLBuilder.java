/*
 * Renders the rows of a user's upload-history table as an HTML string. The app in the request
 * picks the kind of report: GC reports for GC_EASY and FT reports for any other app. buildTable
 * looks up the session user and calls buildGCUploadHistory or buildFTUploadHistory. Each of those
 * loads the user's active reports of the requested type and emits one tr per non-null report. The
 * cell text, sort keys and links come from per-column helpers, and most of those catch their own
 * exceptions and return N/A, 0, -1 or an "Unable to certify" icon, so one bad field does not drop
 * the row. The class keeps no shared state apart from the logger and the NA text.
 */
package com.renvalor.common.dashboard;

import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.entity.User;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.fastthread.entity.FTReport;
import com.renvalor.fastthread.ui.MyThreadURLGeneratorServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UploadHistoryHTMLBuilder {
	
	public static final Logger	s_logger	= LogManager
	.getLogger(UploadHistoryHTMLBuilder.class);
	
	/**
	 * Placeholder returned by the string helpers when a value is absent or reading it throws; it
	 * holds none of the characters escapeHtml rewrites, so it passes through escaping unchanged.
	 */
	public static String NA = "N/A";
	
	/**
	 * Returns only the tr rows, with no table or header markup. The result is an empty string when
	 * the app is null or NO_APP, when the session has no user, or when building fails.
	 */
	public static String buildTable(HttpServletRequest request,ReportType reportType){
		StringBuilder uploadTableBuilder = new StringBuilder();
		App app = App.getApp(request);
		
		try{
			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);		
			if (app == null || App.NO_APP.equals(app)||user==null) {				
				return uploadTableBuilder.toString();
			}
			
			 // Any app that is not GC_EASY takes the FT path, not just one specific app.
			 if(App.GC_EASY.equals(app)){				
				 uploadTableBuilder = buildGCUploadHistory(user,reportType,request);
			 }else{
				 uploadTableBuilder = buildFTUploadHistory(user,reportType,request); 
			 }
			
			
		}catch(Exception e){
			s_logger
				.error("Failed to build upload history table for "+app+": "
						+ ExceptionUtil.getDetails(e));
		}
		
		return uploadTableBuilder.toString();
		
	}
	
	/**
	 * Row cells in order: checkbox, upload date, origin (API only), linked file name, throughput,
	 * average pause (WEB only), max pause, status icon, delete link. An API or WEB row therefore
	 * has 8 cells and any other type has 7, and the header must match that count.
	 */
	public static StringBuilder buildGCUploadHistory(User user,ReportType reportType,HttpServletRequest request){
		StringBuilder uploadTableBuilder = new StringBuilder();
		// One formatter per call, shared by every row of this call; SimpleDateFormat keeps mutable
		// state and is not thread-safe, so it is never held in a static field. It renders to
		// minute precision in the JVM default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		// A null or empty result ends the method with an empty builder, so no rows are rendered.
		List<GCReport> gcReportList = new GCReportDAO().selectAllReportsByTypeActive(user.getUserId(), reportType);
		if(gcReportList == null || gcReportList.size()<1){			
			return uploadTableBuilder;
		}
		// Counts only rows actually written, because null entries skip the increment; the delete
		// anchors therefore get ids gc_delete_report0, gc_delete_report1 and so on with no gaps.
		int id=0;
		for(GCReport gcReport:gcReportList){
			if(gcReport==null){
				continue;
			}
			
			uploadTableBuilder.append("<tr class=\"tbl-row\">");
			uploadTableBuilder
					.append("<td class=\"vertical-middle txt-center tbl-td-p-t14 outline-none\">")
					.append(buildCheckbox(gcReport)).append("</td>");
			uploadTableBuilder.append("<td class=\"tbl-td-p-t20 font-15\">").
					append(computeDate(gcReport,sdf)).append("</td>");
			// This if has no braces, so only the single chained append below depends on it.
			if(ReportType.API.equals(reportType))
				uploadTableBuilder
						.append("<td class=\"tbl-td-p-t20 font-15\">")
						.append("<span data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\""+escapeHtml(computeOrigin(gcReport))+"\">"+escapeHtml(computeOrigin(gcReport))+"</span></td>");
			uploadTableBuilder.append("<td class=\"tbl-td-p-t20 font-15 report-name\">")
					.append("<span data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" data-container=\"body\" title=\""+escapeHtml(gcReport.getFileName())+"\">"+computeReportLink(gcReport,request)+"</span></td>");
			uploadTableBuilder.append("<td class=\"tbl-td-p-t20 font-15\">"+computeThroughput(gcReport)+"</td>");
			if(ReportType.WEB.equals(reportType))
				uploadTableBuilder
						.append("<td class=\"tbl-td-p-t20 font-15\" data-order="+getAvgPauseTimeInMS(gcReport)+">"+computeAvgPauseTime(gcReport)+"</td>");
			uploadTableBuilder
					.append("<td class=\"tbl-td-p-t20 font-15\" data-order="+getMaxPauseTimeInMS(gcReport)+">"+computeMaxPauseTime(gcReport)+"</td>");
			// The sort key from getStatus and the icon from computeStatus both come from the same
			// ReportStatus, so rows with equal status sort together.
			uploadTableBuilder.append("<td class=\"vertical-middle txt-center font-24 tbl-td-p-t14\" data-order="+getStatus(gcReport,request)+">"+computeStatus(gcReport,request)+"</td>");			
			uploadTableBuilder.append("<td class=\"vertical-middle txt-center font-24 tbl-td-p-t14\">")
								.append("<a href=\"#\" id=\"gc_delete_report"+id+"\" onclick=\"deleteSingleReport('" + String.valueOf(gcReport.getId()) + "')\"><i class=\"fa fa-trash-o upload-tbl-icon\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Delete Report\"></i></a></td>")
					.append("</tr>");
			id++;
		}
		
		return uploadTableBuilder;
	}
	
	/**
	 * Same row layout as the GC builder, except that thread dump, thread count and thread group
	 * cells replace the throughput and pause cells. An API row has 9 cells and any other type has
	 * 8, because no column depends on WEB here.
	 */
	public static StringBuilder buildFTUploadHistory(User user,ReportType reportType,HttpServletRequest request){
		StringBuilder uploadTableBuilder = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		// A null or empty list gives an empty builder, just as on the GC path.
		List<FTReport> ftReportList = new FTReportDAO().selectAllReportsByTypeActive(user.getUserId(), reportType);
		if(ftReportList == null || ftReportList.size()<1){
			return uploadTableBuilder;
		}
		int id=0;
		for(FTReport ftReport:ftReportList){
			if(ftReport==null){
				continue;
			}
			
			uploadTableBuilder.append("<tr class=\"tbl-row\">");
			uploadTableBuilder
					.append("<td class=\"vertical-middle txt-center tbl-td-p-t14 outline-none\">")
					.append(FTbuildCheckbox(ftReport)).append("</td>");
			uploadTableBuilder.append("<td class=\"tbl-td-p-t20 font-15\">").
					append(FTcomputeDate(ftReport,sdf)).append("</td>");
			if(ReportType.API.equals(reportType))
				uploadTableBuilder
						.append("<td class=\"tbl-td-p-t20 font-15\">")
						.append("<span data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\""+escapeHtml(FTcomputeOrigin(ftReport))+"\">"+escapeHtml(FTcomputeOrigin(ftReport))+"</span></td>");
			uploadTableBuilder.append("<td class=\"tbl-td-p-t20 font-15 report-name\">")
					.append("<span data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\""+escapeHtml(ftReport.getoFileName())+"\">"+FTcomputeReportLink(ftReport,request)+"</span></td>");
			uploadTableBuilder.append("<td class=\"tbl-td-p-t20 font-15\">"+FTcomputeThreadDumps(ftReport)+"</td>");
			uploadTableBuilder
						.append("<td class=\"tbl-td-p-t20 font-15\">"+FTcomputeThreadCount(ftReport)+"</td>");
			uploadTableBuilder
						.append("<td class=\"tbl-td-p-t20 font-15\">"+FTcomputeThreadGroups(ftReport)+"</td>");
			uploadTableBuilder.append("<td class=\"vertical-middle txt-center font-24 tbl-td-p-t14\" data-order="+ftGetStatus(ftReport,request)+">"+FTcomputeStatus(ftReport,request)+"</td>");			
			uploadTableBuilder.append("<td class=\"vertical-middle txt-center font-24 tbl-td-p-t14\">")
								.append("<a href=\"#\" id=\"gc_delete_report"+id+"\" onclick=\"deleteSingleReport('" + String.valueOf(ftReport.getId()) + "')\"><i class=\"fa fa-trash-o upload-tbl-icon\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Delete Report\"></i></a></td>")
					.append("</tr>");
			id++;
		}		
		return uploadTableBuilder;
	}
			
	/**
	 * The checkbox value is the report id, so the checked boxes identify reports for bulk actions.
	 * This method has no try block, so it relies on callers having skipped null reports.
	 */
	public static String buildCheckbox(GCReport report){
		StringBuilder checkCom = new StringBuilder();
		checkCom.append("<div class=\"checkbox\">")
				.append("<label class=\"font-14 m-t-5\">")
				.append("<input type=\"checkbox\" name=\"optionsCheckboxes\" id=\"checkAll\" class=\"check\" autocomplete=\"off\" value=\""+String.valueOf(report.getId())+"\">")
				.append("<span class=\"cr\"><i class=\"cr-icon glyphicon glyphicon-ok\"></i></span>")
				.append("</label>")
				.append("</div>");
		return checkCom.toString();
	}
		
	//fastthread check box	
	public static String FTbuildCheckbox(FTReport report){
		StringBuilder checkCom = new StringBuilder();
		checkCom.append("<div class=\"checkbox\">")
				.append("<label class=\"font-14 m-t-5\">")
				.append("<input type=\"checkbox\" name=\"optionsCheckboxes\" id=\"checkAll\" class=\"check\" autocomplete=\"off\" value=\""+String.valueOf(report.getId())+"\">")
				.append("<span class=\"cr\"><i class=\"cr-icon glyphicon glyphicon-ok\"></i></span>")
				.append("</label>")
				.append("</div>");
		return checkCom.toString();
	}
	
	
	/**
	 * A null upload date makes format throw; the catch logs it and the cell shows N/A.
	 */
	public static String computeDate(GCReport gcReport,SimpleDateFormat sdf){
		try{
			Date date = gcReport.getUploadedDate();
			return sdf.format(date);
		}catch(Exception e){
			s_logger.error("Failed to computeDate: "+ExceptionUtil.getDetails(e));
			return NA;
		}
		
	}
	
	//fastThread method for date	
	public static String FTcomputeDate(FTReport ftReport,SimpleDateFormat sdf){
		try{
			Date date = ftReport.getUploadedDate();
			return sdf.format(date);
		}catch(Exception e){
			s_logger.error("Failed to computeDate for fastThread dashboard : "+ExceptionUtil.getDetails(e));
			return NA;
		}
		
	}
	
	/**
	 * Returns the raw origin when StringUtil.isValid accepts it and N/A otherwise; callers escape
	 * the result before inserting it.
	 */
	public static String computeOrigin(GCReport gcReport){
		try{
			String origin = gcReport.getOrigin();
			if(StringUtil.isValid(origin)){
				return origin;
			}
			return NA;
		}catch(Exception e){
			s_logger.error("Failed to computeOrigin: "+ExceptionUtil.getDetails(e));
			return NA;
		}
	}
	
	//fastThread compute origin	
	public static String FTcomputeOrigin(FTReport ftReport){
		try{
			String origin = ftReport.getOrigin();
			if(StringUtil.isValid(origin)){
				return origin;
			}
			return NA;
		}catch(Exception e){
			s_logger.error("Failed to compute Origin for fastThread dashboard: "+ExceptionUtil.getDetails(e));
			return NA;
		}
	}
	
	/**
	 * Links to the shareable archived-report URL for the report's file path. For API reports the
	 * URL is passed through GCAPIServlet.shareURLSuffix and the name is trimmed to 25 instead of
	 * 30. If anything throws, it returns the escaped full file name as plain text, or N/A when the
	 * name is invalid.
	 */
	public static String computeReportLink(GCReport gcReport,HttpServletRequest request){
		StringBuilder anchorUrl = new StringBuilder();
		String filePath=null;
		int length = 30;
		try{
			// An invalid file name gives N/A before any URL work starts.
			if(!StringUtil.isValid(gcReport.getFileName())){
				return NA;
			}
			filePath = gcReport.getFilePath();
			String url = MyGCReportURLGeneratorServlet.generateArchivedDirShareableLink(request, filePath);
			if(gcReport.getReportType()==ReportType.API){
				url= GCAPIServlet.shareURLSuffix(null, url);
				length=25;				
			}
			anchorUrl.append("<a href=\"").append(url).append("\" class=\"report-name\" target=\"_blank\">");
			String fileName = StringUtil.trim(gcReport.getFileName(), length);
			anchorUrl.append("<u>").append(escapeHtml(fileName)).append("</u>");
			anchorUrl.append("</a>");
						
		}catch(Exception e){
			s_logger.error("Failed to computeReportLink: "+ExceptionUtil.getDetails(e));
			return StringUtil.isValid(gcReport.getFileName())?escapeHtml(gcReport.getFileName()):NA;
		}
		return anchorUrl.toString();
	}
	
	//fastThread report link url	
	public static String FTcomputeReportLink(FTReport ftReport,HttpServletRequest request){
		StringBuilder anchorUrl = new StringBuilder();
		String filePath=null;
		int length = 30;
		try{
			if(!StringUtil.isValid(ftReport.getoFileName())){
				return NA;
			}
			filePath = ftReport.getFilePath();
			String url = ShareURLUtil.urlPrefix(request)+MyThreadURLGeneratorServlet.generateURL(filePath);
			if(ftReport.getReportType()==ReportType.API){
				url= GCAPIServlet.shareURLSuffix(null, url);
				length=25;				
			}
			anchorUrl.append("<a href=\"").append(url).append("\" class=\"report-name\" target=\"_blank\">");
			String fileName = StringUtil.trim(ftReport.getoFileName(), length);
			anchorUrl.append("<u>").append(escapeHtml(fileName)).append("</u>");
			anchorUrl.append("</a>");
						
		}catch(Exception e){
			s_logger.error("Failed to FTcomputeReportLink: "+ExceptionUtil.getDetails(e));
			return StringUtil.isValid(ftReport.getoFileName())?escapeHtml(ftReport.getoFileName()):NA;
		}
		return anchorUrl.toString();
	}
	
	/**
	 * Escapes the five characters that matter in HTML text and in double-quoted attributes, so the
	 * value can go in either place. For example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A
	 * null input comes back as null, which prints as "null" when concatenated, so callers pass
	 * values that are either never null or already replaced with N/A.
	 */
	private static String escapeHtml(String text){
		if(text==null){
			return null;
		}
		// Initial capacity equals the input length; the builder grows when entities such as &amp;
		// make the output longer.
		StringBuilder escaped = new StringBuilder(text.length());
		for(int i=0;i<text.length();i++){
			char c = text.charAt(i);
			switch(c){
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c); break;
			}
		}
		return escaped.toString();
	}
	
	/**
	 * The Float is concatenated through Float.toString, so 98.5f gives "98.5%" and 99f gives
	 * "99.0%"; a null gives N/A.
	 */
	public static String computeThroughput(GCReport gcReport){
		try{
			Float throughput = gcReport.getThroughput();
			if(throughput==null){
				return NA;
			}
			return throughput+"%";
		}catch(Exception e){
			s_logger.error("Failed to computeThroughput: "+ExceptionUtil.getDetails(e));
			return NA;
		}
	}
	
	/**
	 * The cell text is the prettyTime rendering of the stored average pause, or N/A when it is
	 * null or reading it throws.
	 */
	public static String computeAvgPauseTime(GCReport gcReport){
		try{
			Float avgPauseTime = gcReport.getAvgPauseTime();
			if(avgPauseTime==null){
				return NA;
			}
			return DataFormatter.prettyTime(avgPauseTime);
		}catch(Exception e){
			s_logger.error("Failed to computeAvgPauseTime: "+ExceptionUtil.getDetails(e));
			return NA;
		}
	}
	
	/**
	 * Numeric counterpart of computeAvgPauseTime, used only as the data-order sort key; -1 marks
	 * an absent value or a failure and cannot clash with a real pause, since a pause is never
	 * negative.
	 */
	public static float getAvgPauseTimeInMS(GCReport gcReport){
		try{
			Float avgPauseTime = gcReport.getAvgPauseTime();
			if(avgPauseTime==null){
				return -1;
			}
			return avgPauseTime;
		}catch(Exception e){
			s_logger.error("Failed to computeAvgPauseTime in ms: "+ExceptionUtil.getDetails(e));
			return -1;
		}
	}
	
	/**
	 * Same as computeAvgPauseTime, but for the maximum pause, which appears for every report type.
	 */
	public static String computeMaxPauseTime(GCReport gcReport){
		try{
			Float maxPauseTime = gcReport.getMaxPauseTime();
			if(maxPauseTime==null){
				return NA;
			}
			return DataFormatter.prettyTime(maxPauseTime);
		}catch(Exception e){
			s_logger.error("Failed to computeMaxPauseTime: "+ExceptionUtil.getDetails(e));
			return NA;
		}
	}
	
	/**
	 * Sort key for the max-pause cell, with the same -1 convention as getAvgPauseTimeInMS.
	 */
	public static float getMaxPauseTimeInMS(GCReport gcReport){
		try{
			Float maxPauseTime = gcReport.getMaxPauseTime();
			if(maxPauseTime==null){
				return -1;
			}
			return maxPauseTime;
		}catch(Exception e){
			s_logger.error("Failed to computeMaxPauseTime in ms: "+ExceptionUtil.getDetails(e));
			return -1;
		}
	}
	
	//fastThread thread dump count	
	public static int FTcomputeThreadDumps(FTReport ftReport){
		try{
			int threadDumps = ftReport.getThreadDumps();
			if(threadDumps == 0 ){
				return 0;
			}
			return threadDumps;
		}catch(Exception e){
			s_logger.error("Failed to compute thread dumps for fastThread dashboard - "+ExceptionUtil.getDetails(e));
			return 0;
		}
	}
	
	//fastThread total thread count	
	public static int FTcomputeThreadCount(FTReport ftReport){
		try{
			int threadCount = ftReport.getThreadCount();
			if(threadCount == 0){
				return 0;
			}
			return threadCount;
		}catch(Exception e){
			s_logger.error("Failed to compute total thread count for fastThread dashboard - "+ExceptionUtil.getDetails(e));
			return 0;
		}
	}
	
	//fastThread thread group	
	public static int FTcomputeThreadGroups(FTReport ftReport){
		try{	
			int threadGroups = ftReport.getThreadGroups();
			if(threadGroups == 0){
				return 0;
			}
			return threadGroups;
		}catch(Exception e){
			s_logger.error("Failed to compute thread groups for fastThread dashboard - "+ExceptionUtil.getDetails(e));
			return 0;
		}
	}
	
	/**
	 * Builds the status icon as a link to the same report URL as the name cell. A null status
	 * makes the switch throw a NullPointerException, which the catch turns into the same "Unable
	 * to certify" markup that the default case produces. For DETECTED_PROBLEMS the tooltip counts
	 * the problems list, so three entries give "3 GC problems detected" and a null list gives 0.
	 */
	public static String computeStatus(GCReport gcReport,HttpServletRequest request){
		try{
			ReportStatus status = gcReport.getStatus();
			String filePath = gcReport.getFilePath();
			String url = MyGCReportURLGeneratorServlet.generateArchivedDirShareableLink(request, filePath);
			if(gcReport.getReportType()==ReportType.API){
				url= GCAPIServlet.shareURLSuffix(null, url);
								
			}
			String content;
			switch (status) {
			
				case GOOD:
					content = "<a href=\""+url+"\" target=\"_blank\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"No problems detected\"><i class=\"fa fa-check-circle upload-tbl-icon\"></i></a>";
					break;
				case DETECTED_PROBLEMS: {
					int problemCount = gcReport.getProblems()!=null? gcReport.getProblems().size():0;
					content = "<a href=\""+url+"\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\""+problemCount+" GC problems detected\"><i class=\"fa fa-exclamation-circle upload-tbl-icon\"></i></a>";
				}
					break;
				
				case SHORT_DURATION:
					content = "<a href=\""+url+"\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Too short duration, unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";
					break;
				case FAILED_TO_PARSE:
					content = "<a href=\""+url+"\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Failed to parse\"><i class=\"fa fa-times-circle upload-tbl-icon\"></i></a>";
					break;
				default:
					content = "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";
					break;
			}
		return content;	
		}catch(Exception e){
			s_logger.error("Failed to computeStatus: "+ExceptionUtil.getDetails(e));
			return "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>"; 
		}
		
	}
	
	/**
	 * Returns a sort key without spaces for the status cell's data-order. Any status outside the
	 * four named cases, a null status (the switch throws and the catch handles it) and every other
	 * failure all fall through to "Unabletocertify".
	 */
	public static String getStatus(GCReport gcReport,HttpServletRequest request){
		try{
			ReportStatus status = gcReport.getStatus();
			switch (status) {
			
				case GOOD:
					return "Noproblemsdetected";					
				case DETECTED_PROBLEMS: {				
					return "GCproblemsdetected";
				}
					
				case SHORT_DURATION:
					return "Tooshortduration,unabletocertify";					
				case FAILED_TO_PARSE:
					return "Failedtoparse";					
				default:
					break;
			}		
		}catch(Exception e){
			s_logger.error("Failed to get status for sort: "+ExceptionUtil.getDetails(e));
		}
		return "Unabletocertify"; 
		
	}
	
	/**
	 * Works like computeStatus, but the URL is built the FastThread way. For DETECTED_PROBLEMS,
	 * getProblems gives the count directly instead of a list.
	 */
	public static String FTcomputeStatus(FTReport ftReport,HttpServletRequest request){
		try{
			ReportStatus status = ftReport.getStatus();
			String filePath = ftReport.getFilePath();
			String shareURLPrefix = ShareURLUtil.urlPrefix(request);
			String url = shareURLPrefix+MyThreadURLGeneratorServlet.generateURL(filePath);
			if(ftReport.getReportType()==ReportType.API){
				url= GCAPIServlet.shareURLSuffix(null, url);
								
			}
			String content;
			switch (status) {
			
				case GOOD:
					content = "<a href=\""+url+"\" target=\"_blank\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"No Problems detected\"><i class=\"fa fa-check-circle upload-tbl-icon\"></i></a>";
					break;
				case DETECTED_PROBLEMS: {
					int ftProblem = ftReport.getProblems();
					content = "<a href=\""+url+"\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\""+ftProblem+" thread dump problems detected\"><i class=\"fa fa-exclamation-circle upload-tbl-icon\"></i></a>";
				}
					break;
				
				case SHORT_DURATION:
					content = "<a href=\""+url+"\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Too Short Duration, unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";
					break;
				case FAILED_TO_PARSE:
					content = "<a href=\""+url+"\" target=\"_blank\" data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Failed to parse\"><i class=\"fa fa-times-circle upload-tbl-icon\"></i></a>";
					break;
				default:
					content = "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>";
					break;
			}
		return content;	
		}catch(Exception e){
			s_logger.error("Failed to compute status for fastThread dashboard - "+ExceptionUtil.getDetails(e));
			return "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\"  data-toggle=\"tooltip\" data-placement=\"top\" data-container=\"body\" title=\"Unable to certify\"><i class=\"fa fa-minus-circle upload-tbl-icon\"></i></a>"; 
		}
		
	}
	
	//fastThread get status	
	public static String ftGetStatus(FTReport ftReport,HttpServletRequest request){
		try{
			ReportStatus status = ftReport.getStatus();
			switch (status) {
			
				case GOOD:
					return "Noproblemsdetected";					
				case DETECTED_PROBLEMS: {				
					return "Threaddumpproblemsdetected";
				}
					
				case SHORT_DURATION:
					return "Tooshortduration,unabletocertify";					
				case FAILED_TO_PARSE:
					return "Failedtoparse";					
				default:
					break;
			}		
		}catch(Exception e){
			s_logger.error("Failed to compute status for fastThread dashboard - "+ExceptionUtil.getDetails(e));
		}
		return "Unabletocertify"; 
		
	}

}
