/*
 * Serves a JSON export of the GC analysis that an earlier request left in the session. doGet and
 * doPost both call doProcess. doProcess reads the "d" parameter as a DataExportType name, and only
 * GC_DURATION produces data. For GC_DURATION, buildGCDurationExportData takes the GCAnalysisResult
 * from the session and buildExportDataObject maps every GCEvent to the API pojo through
 * mapGCEvent, with all sizes in one unit chosen for the whole log. buildExportDataJson then
 * serializes the result with Gson. An unsupported type or any exception ends with a fixed apology
 * text instead of JSON.
 */
package com.renvalor.diamondgc.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.api.pojo.StandardizedGCData;
import com.renvalor.diamondgc.entity.DataExportType;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.diamondgc.util.ExportDataFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataExporterServlet extends HttpServlet {
	/**
	 * Request parameter that carries the exact name of a DataExportType constant.
	 */
	public static final String DATA					= "d"	; 
	private final static Logger s_logger 			= LogManager.getLogger(DataExporterServlet.class);
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	/** Post method - performs actual processing */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Main process method. The export type is selected by the user and passed via the "d" parameter.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String data = request.getParameter(DATA);
			
			if (StringUtil.isValid(data) == false) {
				response.getWriter().write("Not a valid request");
				return;
			}
			
			// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
			// The catch below logs it, and the caller gets the failure text.
			DataExportType dataExportType = DataExportType.valueOf(data);
			String exportedData = null;
	
			switch (dataExportType) {
				case GC_DURATION:
					exportedData = buildGCDurationExportData(request);
				break;
			
				// Every other export type leaves exportedData null, so the request falls through
				// to the failure text.
				default:
				break;
			}
			
			// Only a built payload is sent as JSON; a null payload falls through to the failure
			// text.
			if (exportedData != null) {
				response.setContentType("application/json");
				response.getWriter().write( exportedData );
				return;
			}	
		} catch(Exception e) {	
			s_logger.error("Failed to export Data: " + ExceptionUtil.getDetails(e));
		}
		
		
		// Reached both after an exception and for an unsupported type, with no content type set.
		response.getWriter().write("Sorry, failed to build the data");
	}
		
	
	
	/** Gets the GC duration dump data as a JSON. */
	public static String buildGCDurationExportData(HttpServletRequest request) {
		HttpSession session 				= request.getSession();
		// The upload flow must already have stored the result under this key. If it is absent,
		// getGcLog throws a NullPointerException, which doProcess catches and logs.
		GCAnalysisResult gcAnalysisResult 	= (GCAnalysisResult) session.getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT);
		GCLog gcLog 						= gcAnalysisResult.getGcLog();
		StandardizedGCData standardizedGCData = buildExportDataObject(gcLog);
		return buildExportDataJson(standardizedGCData);
	}

	

	/** map the GCLog with StandardizedGCData model */
	public static StandardizedGCData buildExportDataObject(GCLog gcLog) {
		StandardizedGCData standardizedGCData = new StandardizedGCData();
		
		// A null log or a null event list yields an empty StandardizedGCData, which is still
		// serialized and returned.
		if (gcLog == null || gcLog.getGcEvents() == null ) {
			return standardizedGCData;
		}
		
		// Both IBM log flavours let mapGCEvent fall back to real time when no stop-the-world time
		// is recorded.
		boolean isIBMGC = gcLog.isIBMGCLog() || gcLog.isIBMOldGCLog();
		// Computed once per log, so every size string in the export uses the same unit as the HTML
		// report's heap-size axis.
		BytesFormatter.Format preferedFormat = new HTMLGCReporter().toHeapSizeYAxisScale(gcLog);
		List<GCEvent> gcEvents = gcLog.getGcEvents();
		
		for(GCEvent gcEvent : gcEvents) {
			
			// The try wraps each event separately, so one bad event is logged and skipped and the
			// rest are still exported.
			try {
				com.renvalor.diamondgc.api.pojo.GCEvent target =  mapGCEvent(gcEvent, preferedFormat, isIBMGC);
				standardizedGCData.addEvent(target);	
			} catch(Exception e) {
				s_logger.error("Failed to map the GCEvent: " + ExceptionUtil.getBriefDetails(e));
			}
			
		}
		
		return standardizedGCData;
	}
	
	/** Convert data into a JSON */
	public static String buildExportDataJson(StandardizedGCData standardizedGCData) {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.toJson(standardizedGCData);  	
	}


	
	/** Map the GC Event */
	public static com.renvalor.diamondgc.api.pojo.GCEvent mapGCEvent(GCEvent source, BytesFormatter.Format preferedFormat, boolean isIBMGC) {

		// A null source produces a null result, not an empty pojo.
		if (source == null) {
			return null;
		}
		
		com.renvalor.diamondgc.api.pojo.GCEvent target 	= new com.renvalor.diamondgc.api.pojo.GCEvent();
		
		// A single try covers every field. An exception partway through leaves target partly
		// filled, and that partial target is still returned.
		try {
			
			// Timestamp
			String dateString = new ExportDataFormatter().buildDateString(source.getWhen(), source.isWhenAbsolute(), source.getTimeZoneStr());
			target.setTimeStamp( dateString );
			
			// duration
			if (source.getGcTime() != null) {
				target.setDurationInSecs( source.getGcTime().getRealTime() );
				
				// stw
				if (source.getGcTime().getSTWTime() != null && source.getGcTime().getSTWTime() > 0) {
					target.setPauseDurationInSecs(source.getGcTime().getSTWTime());
				} else if (isIBMGC) {
					target.setPauseDurationInSecs( source.getGcTime().getRealTime() );
				}
				
				// The millisecond pause follows the same rule as the seconds value, but is checked
				// on its own, so one of the two can be set without the other.
				if (source.getGcTime().getSTWTimems() != null && source.getGcTime().getSTWTimems() > 0) {
					target.setPauseDurationInms(source.getGcTime().getSTWTimems());
				} else if (isIBMGC) {
					target.setPauseDurationInms( source.getGcTime().getRealTimems() );
				}
				
			}
			
			
			// GC Type
			target.setGcType( source.getGcEventType() );
			
			// Reclaimed bytes
			target.setReclaimedBytes( BytesFormatter.convertTo(source.getRelcaimedBytes(), preferedFormat) + " " + preferedFormat);
			
			// Overall heap size 
			if  (source.getOverallSize() != null) {
				// Overall heap sizes are written even when they are zero, unlike the generation
				// sizes below. Each value is formatted as the converted number, a space, then
				// preferedFormat.
				if (source.getOverallSize().getStartHeapSize() != null) {
					Float size = BytesFormatter.convertTo(source.getOverallSize().getStartHeapSize(), preferedFormat);
					target.setHeapSizeBeforeGC(size + " " + preferedFormat);
				}
				
				if (source.getOverallSize().getEndHeapSize() != null) {
					Float size = BytesFormatter.convertTo(source.getOverallSize().getEndHeapSize(), preferedFormat);
					target.setHeapSizeAfterGC(size + " " + preferedFormat);
				}
			}
			
			// YoungGen heap size 
			if  (source.getYoungGenSize() != null) {
				// For young, old, perm and metaspace sizes, a null or zero value leaves that field
				// unset, so that generation is missing from the JSON.
				if (source.getYoungGenSize().getStartHeapSize() != null && source.getYoungGenSize().getStartHeapSize() > 0) {
					Float size = BytesFormatter.convertTo(source.getYoungGenSize().getStartHeapSize(), preferedFormat);
					target.setYoungGenSizeBeforeGC(size + " " + preferedFormat);
				}
				
				if (source.getYoungGenSize().getEndHeapSize() != null && source.getYoungGenSize().getEndHeapSize() > 0) {
					Float size = BytesFormatter.convertTo(source.getYoungGenSize().getEndHeapSize(), preferedFormat);
					target.setYoungGenSizeAfterGC(size + " " + preferedFormat);
				}
			}
			
			// OldGen heap size 
			if  (source.getOldGenSize() != null) {
				if (source.getOldGenSize().getStartHeapSize() != null && source.getOldGenSize().getStartHeapSize() > 0) {
					Float size = BytesFormatter.convertTo(source.getOldGenSize().getStartHeapSize(), preferedFormat);
					target.setOldGenSizeBeforeGC(size + " " + preferedFormat);
				}
				
				if (source.getOldGenSize().getEndHeapSize() != null && source.getOldGenSize().getEndHeapSize() > 0) {
					Float size = BytesFormatter.convertTo(source.getOldGenSize().getEndHeapSize(), preferedFormat);
					target.setOldGenSizeAfterGC(size + " " + preferedFormat);
				}
			}
			
			// PermGen heap size 
			if  (source.getPermGenSize() != null) {
				if (source.getPermGenSize().getStartHeapSize() != null && source.getPermGenSize().getStartHeapSize() > 0) {
					Float size = BytesFormatter.convertTo(source.getPermGenSize().getStartHeapSize(), preferedFormat);
					target.setPermGenSizeBeforeGC(size + " " + preferedFormat);
				}
				
				if (source.getPermGenSize().getEndHeapSize() != null && source.getPermGenSize().getEndHeapSize() > 0) {
					Float size = BytesFormatter.convertTo(source.getPermGenSize().getEndHeapSize(), preferedFormat);
					target.setPermGenSizeAfterGC(size + " " + preferedFormat);
				}
			}
			
			// MetaSpace heap size 
			if  (source.getMetaSpaceSize() != null) {
				if (source.getMetaSpaceSize().getStartHeapSize() != null && source.getMetaSpaceSize().getStartHeapSize() > 0) {
					Float size = BytesFormatter.convertTo(source.getMetaSpaceSize().getStartHeapSize(), preferedFormat);
					target.setMetaSpaceSizeBeforeGC(size + " " + preferedFormat);
				}
				
				if (source.getMetaSpaceSize().getEndHeapSize() != null && source.getMetaSpaceSize().getEndHeapSize() > 0) {
					Float size = BytesFormatter.convertTo(source.getMetaSpaceSize().getEndHeapSize(), preferedFormat);
					target.setMetaSpaceSizeAfterGC(size + " " + preferedFormat);
				}
			}
			
		} catch (Exception e){
			s_logger.error("Failed to build the GCEvent: " + ExceptionUtil.getBriefDetails(e));
		}
		
		return target;
	}

}
