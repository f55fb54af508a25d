/*
 * Decides whether metadata-threshold GCs happen often enough to call for a warning, and if so
 * fills in a warning icon and advice text for the report. process must run before the getters are
 * read. Until every check in process passes, fireDrillIcon stays empty and toContent stays None.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCCauseData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetadataThresholdHTMLBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(MetadataThresholdHTMLBuilder.class);
	private String fireDrillIcon = "";
	private String toContent = "None.";
	private Long metaDataGCcount = 0l;
	private static int METADATA_GC_THRESHOLD = 5;
	public static int MEASUREMENT_DURATION_THRESHOLD_MS = 30*60*1000; //30min
	public static final String METADATA_GC_TEXT_PREFIX = "Our analysis tells that GCs are triggered because Metadata occupancy is reaching it's limits quite often. ";
	public static final String METADATA_GC_TEXT_SUFFIX  = " GCs were triggered because of this reason. You can consider increasing the metaspace size (-XX:MaxMetaspaceSize) so that this GC activity can be minimzed.";
	
	/**
	 * Each early return leaves the defaults in place. This happens when there is no run duration,
	 * when the duration is under MEASUREMENT_DURATION_THRESHOLD_MS, when there is no
	 * metadata-threshold cause entry, or when its count is zero.
	 */
	public void process(GCAnalysisResult gcResult) {
		try {
			long rawJVMDuration = GCUtil.rawJVMDuration(gcResult.getGcLog());
			if (rawJVMDuration == 0) return;
			if (rawJVMDuration < MEASUREMENT_DURATION_THRESHOLD_MS) return;
			
			int totalGCCount = gcResult.getJVMHeapStats().getGCStats().getGcCount();
			GCCauseData gcCauseData = gcResult.getGcLog().getFailuresCount().get(GCCauseType.METADATA_GC_THRESHOLD.toString());
			if (gcCauseData == null) return;
			this.metaDataGCcount = gcCauseData.getCount();
			if (metaDataGCcount == null || metaDataGCcount == 0) return;
			// Share of all GCs caused by the metadata threshold, which must exceed 5 percent.
			// Example: 10 of 120 GCs gives 8.33 and triggers the warning; 6 of 120 gives exactly 5
			// and does not.
			float metaDataGCPercentage = 100 * ((float) metaDataGCcount/ (float) totalGCCount);
			if (metaDataGCPercentage <= METADATA_GC_THRESHOLD) return;
			
			this.fireDrillIcon =  HTMLGCReporter.warning();
			this.toContent = METADATA_GC_TEXT_PREFIX + metaDataGCcount + METADATA_GC_TEXT_SUFFIX;
			s_logger.error(BusinessOppurtunity.FREQUENT_METADATA_GC_THRESHOLD.logMessage());
		} catch (Exception e) {
			s_logger.error("Failed to compute MetadataThresholdHTMLBuilder: " + ExceptionUtil.getDetails(e));
		}
	}
	
	 public String fireDrillIcon() {
		 return this.fireDrillIcon;
	 }
	 
	 public String toContent() {
		 return this.toContent;
	 }

}
