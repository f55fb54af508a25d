/*
 * Models one parsed garbage-collection event: when it happened, its type and subtype, per-region
 * heap sizes, timing, causes and collector-specific detail objects. Region sizes are filled by
 * setters or merged with the add methods. saveOverallHeapSize then sums young, old, perm and
 * metaspace into overallSize, which getRelcaimedBytes and the validity checks read. Timing lives
 * in the inherited gcTime, and the saveGCTimeAs methods fill its missing stop-the-world or
 * concurrent part from the real time. The static isValidEvent and isG1GCEventValid decide whether
 * an event carries any size or time data.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.entity.cms.CMSDetail;
import com.renvalor.diamondgc.entity.g1.G1Detail;
import com.renvalor.diamondgc.entity.g1.G1EventHeapSize;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahDetail;
import com.renvalor.diamondgc.entity.z.ZDetail;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCEvent extends SimpleEvent implements Comparable, Cloneable {
	private static final Logger s_logger = LogManager.getLogger(GCEvent.class);

	/**
	 * Set either directly or from a GCEventCalendar through setWhen(GCEventCalendar). Only the
	 * calendar form also updates whenFormat, timeZoneStr and gcEventWhen.
	 */
	private Calendar      when;
	private String timeZoneStr;
	private GCEventDateFormat whenFormat;

	private GCCycleType cycleType;
	
	private Boolean isTimestampReset;

	private GCEventType gcType;
	private String androidGCType;

	private GCEventSubType gcSubType;
	
	/**
	 * Collector-specific details. Each can be set directly or created lazily by its getOrCreate
	 * method.
	 */
	private ZDetail ZDetail;
	private ShenandoahDetail shenandoahDetail;
	private G1Detail g1Detail;
	private CMSDetail   cmsDetail;

	/**
	 * Per-region sizes that the total methods sum; humongousSize is not part of those sums.
	 */
	private EventHeapSize youngGenSize;
	private EventHeapSize oldGenSize;

	private EventHeapSize permGenSize;
	private EventHeapSize metaSpaceSize;

	/**
	 * Either set directly or rebuilt by saveOverallHeapSize from the region totals.
	 */
	private EventHeapSize overallSize;
	private EventHeapSize humongousSize;
	
	private UCCR metaSpaceUCCR;

	private Long createdObjectsSize;

	private Long promotedObjectsSize;

	private GCTime transientTime;

	/**
	 * Cause names as strings, in the order added; null until the first cause is added.
	 */
	private List<String> gcCauseTypes;

	public static final String DEFAULT_DISPLAY_TEXT = "";
	
	/**
	 * True only when overallSize exists and reports some data; isValidEvent relies on this.
	 */
	public boolean isOverallSizeValid() {
		if(overallSize != null && overallSize.isAnyDataPresent())
			return Boolean.TRUE;

		return Boolean.FALSE;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("When: " + (when != null ? when.getTime() : "null"));
		builder.append(" type: " + gcType);
		builder.append(" Young: " + youngGenSize);
		builder.append(" old: " + oldGenSize);
		builder.append(" humongous: " + humongousSize);
		builder.append(" Perm: " + permGenSize);
		builder.append(" metaspace: " + metaSpaceSize);
		builder.append(" Overall: " + overallSize);
		builder.append(" Time: " + gcTime);
		
		return builder.toString();
	}

	/**
	 * Treats the whole real time as stop-the-world. A missing STW time takes the real time and a
	 * missing concurrent time becomes 0, while values already set are kept. Does nothing without
	 * gcTime. Any exception is ignored, which can leave gcTime partly updated.
	 */
	public void saveGCTimeAsSTWTime() {
		try {
			if(gcTime == null)
				return;

			if(gcTime.getSTWTime() == null) {
				gcTime.setSTWTime(gcTime.getRealTime());
			}

			if(gcTime.getConcurrentTime() == null) {
				gcTime.setConcurrentTime(0.0f);
			}
		}catch (Exception e) {}
	}

	/**
	 * Mirror of saveGCTimeAsSTWTime: a missing STW time becomes 0 and a missing concurrent time
	 * takes the real time.
	 */
	public void saveGCTimeAsConcurrentTime() {
		try {
			if(gcTime == null)
				return;

			if(gcTime.getSTWTime() == null) {
				gcTime.setSTWTime(0.0f);
			}

			if(gcTime.getConcurrentTime() == null) {
				gcTime.setConcurrentTime(gcTime.getRealTime());
			}
		}catch (Exception e) {}
	}

	/**
	 * Replaces overallSize with the current sums of the young, old, perm and metaspace sizes, so
	 * those regions must be set first. Calling it again rebuilds the sums from the current values.
	 */
	public void saveOverallHeapSize() {
		overallSize = new EventHeapSize(totalStartHeapSize(), totalEndHeapSize(), totalAllocatedHeapSize());		
	}

	/**
	 * Sums the start sizes of the four regions, skipping null regions and null starts. For
	 * example, young 100 and old 200 with no perm or metaspace give 300, and no data at all gives
	 * 0.
	 */
	public Long totalStartHeapSize() {
		Long total = new Long(0);

		if(youngGenSize != null && youngGenSize.getStartHeapSize() != null) 
			total += youngGenSize.getStartHeapSize();

		if(oldGenSize != null && oldGenSize.getStartHeapSize() != null)
			total += oldGenSize.getStartHeapSize();

		if(permGenSize != null && permGenSize.getStartHeapSize() != null)
			total += permGenSize.getStartHeapSize();

		if(metaSpaceSize != null && metaSpaceSize.getStartHeapSize() != null)
			total += metaSpaceSize.getStartHeapSize();

		return total;
	}

	/**
	 * Same as totalStartHeapSize, but sums the end sizes.
	 */
	public Long totalEndHeapSize() {
		Long total = new Long(0);

		if(youngGenSize != null && youngGenSize.getEndHeapSize() != null) 
			total += youngGenSize.getEndHeapSize();

		if(oldGenSize != null && oldGenSize.getEndHeapSize() != null)
			total += oldGenSize.getEndHeapSize();

		if(permGenSize != null && permGenSize.getEndHeapSize() != null)
			total += permGenSize.getEndHeapSize();

		if(metaSpaceSize != null && metaSpaceSize.getEndHeapSize() != null)
			total += metaSpaceSize.getEndHeapSize();

		return total;
	}

	/**
	 * Sums the allocated sizes of whichever of the four regions are set.
	 */
	public Long totalAllocatedHeapSize() {
		Long total = new Long(0);

		if(youngGenSize != null) 
			total += youngGenSize.getAllocatedSize();

		if(oldGenSize != null)
			total += oldGenSize.getAllocatedSize();

		if(permGenSize != null)
			total += permGenSize.getAllocatedSize();

		if(metaSpaceSize != null)
			total += metaSpaceSize.getAllocatedSize();

		return total;
	}

	/**
	 * Start minus end of overallSize; for example, 500 before and 300 after gives 200. Returns 0
	 * when overallSize or either bound is missing, and a negative value if the heap grew.
	 */
	public Long getRelcaimedBytes() {
		if(getOverallSize() == null || getOverallSize().getStartHeapSize() == null || getOverallSize().getEndHeapSize() == null)
			return 0l;

		return (getOverallSize().getStartHeapSize() - getOverallSize().getEndHeapSize());
	}

	/**
	 * Null is ignored. The first GCTime is stored as is, and later ones are merged into it through
	 * GCTime.addGCTime, so the object first passed in is itself changed by later calls.
	 */
	public void addGCTime(GCTime newGCTime) {
		if(newGCTime == null)
			return;

		if(gcTime == null) {
			gcTime = newGCTime;
			return;
		}

		gcTime.addGCTime(newGCTime);
	}

	/**
	 * Null is ignored. The first size passed in is kept, and later sizes are combined with it
	 * through GCUtil.add.
	 */
	public void addYoungGenSize(EventHeapSize eventSize) {
		if(eventSize == null)
			return;

		if(youngGenSize == null) {
			youngGenSize = eventSize;
			return;
		}

		youngGenSize = GCUtil.add(youngGenSize, eventSize);
	}

	/**
	 * G1 variant: an existing youngGenSize must already be a G1EventHeapSize, or the cast throws
	 * ClassCastException.
	 */
	public void addYoungGenSize(G1EventHeapSize eventSize) {
		if(eventSize == null)
			return;

		if(youngGenSize == null) {
			youngGenSize = eventSize;
			return;
		}

		youngGenSize = GCUtil.add((G1EventHeapSize)youngGenSize, eventSize);
	}

	/**
	 * Returns the first detail present in the order Z, Shenandoah, G1, CMS, or null when none is
	 * set.
	 */
	public GCEventDetail getGCEventDetail() {
		if(ZDetail != null)
			return ZDetail;
		
		if(shenandoahDetail != null)
			return shenandoahDetail;

		if(g1Detail != null)
			return g1Detail;
		
		if(cmsDetail != null)
			return cmsDetail;

		return null;
	}


	public Calendar getWhen() {
		return when;
	}

	/**
	 * Changes only the Calendar; whenFormat, timeZoneStr and gcEventWhen stay as they were.
	 */
	public void setWhen(Calendar when) {
		this.when = when;
	}

	public Boolean getIsTimestampReset() {
		return isTimestampReset;
	}

	public void setIsTimestampReset(Boolean isTimestampReset) {
		this.isTimestampReset = isTimestampReset;
	}

	/**
	 * Null is ignored. Otherwise the calendar is stored as gcEventWhen and its time, format and
	 * time-zone string are copied into this event's own fields. Later setter calls on the
	 * GCEventCalendar do not reach whenFormat or timeZoneStr.
	 */
	public void setWhen(GCEventCalendar gcEventCalendar) {
		if(gcEventCalendar == null)
			return;

		this.gcEventWhen = gcEventCalendar;

		this.when = gcEventCalendar.getWhen();
		this.whenFormat = gcEventCalendar.getDateFormat();
		this.timeZoneStr = gcEventCalendar.getTimeZoneStr();
	}
	
	@Override
	public GCEventCalendar getGcEventWhen() {
		return gcEventWhen;
	}

	/**
	 * Reads the same field as getGcType; both accessor pairs work on gcType.
	 */
	public GCEventType getGcEventType() {
		return gcType;
	}

	public void setGcEventType(GCEventType gcType) {
		this.gcType = gcType;
	}

	public GCTime getGcTime() {
		return gcTime;
	}

	public void setGcTime(GCTime gcTime) {
		this.gcTime = gcTime;
	}

	public GCEventType getGcType() {
		return gcType;
	}

	public void setGcType(GCEventType gcType) {
		this.gcType = gcType;
	}

	public EventHeapSize getYoungGenSize() {
		return youngGenSize;
	}

	public void setYoungGenSize(EventHeapSize yGenSize) {
		this.youngGenSize = yGenSize;
	}

	public EventHeapSize getOldGenSize() {
		return oldGenSize;
	}

	public void setOldGenSize(EventHeapSize oldGenSize) {
		this.oldGenSize = oldGenSize;
	}

	public EventHeapSize getPermGenSize() {
		return permGenSize;
	}

	public void setPermGenSize(EventHeapSize permGenSize) {
		this.permGenSize = permGenSize;
	}

	public EventHeapSize getMetaSpaceSize() {
		return metaSpaceSize;
	}

	public void setMetaSpaceSize(EventHeapSize metaSpaceSize) {
		this.metaSpaceSize = metaSpaceSize;
	}

	public EventHeapSize getOverallSize() {
		return overallSize;
	}

	public void setOverallSize(EventHeapSize overallSize) {
		this.overallSize = overallSize;
	}

	/**
	 * False when whenFormat is RELATIVE or unset.
	 */
	public Boolean isWhenAbsolute() {
		return (whenFormat == GCEventDateFormat.ABSOLUTE);
	}
	
	public String getTimeZoneStr() {
		return timeZoneStr;
	}

	public void setTimeZoneStr(String timeZoneStr) {
		this.timeZoneStr = timeZoneStr;
	}

	public GCEventDateFormat getWhenFormat() {
		return whenFormat;
	}

	public void setWhenFormat(GCEventDateFormat whenFormat) {
		this.whenFormat = whenFormat;
	}
	
	/**
	 * Orders events by their hashCode values rather than by time, so this order says nothing about
	 * when events occurred. The argument must not be null.
	 */
	@Override	
	public int compareTo(Object o) {
		return Integer.compare(this.hashCode(), o.hashCode());
	}


	/**
	 * Rejects null and events with no data at all: zero start and end totals, no valid overall
	 * size and no gcTime. Any one of these being present is enough to pass.
	 */
	public static boolean isValidEvent(GCEvent gcEvent) {
		if(gcEvent == null)
			return Boolean.FALSE;

		if(gcEvent.totalStartHeapSize() == 0 && gcEvent.totalEndHeapSize() == 0 && !gcEvent.isOverallSizeValid() &&
				gcEvent.getGcTime() == null)
			return Boolean.FALSE;

		return Boolean.TRUE;
	}

	/**
	 * Concurrent mark and region-scan subtypes always pass. Remark, string-deduplication and full
	 * GC pass when they have a gcTime, and otherwise fall through to the size check. That check
	 * fails only when both totals are zero and overallSize is null, so an overallSize with no data
	 * still passes here, unlike in isValidEvent.
	 */
	public static boolean isG1GCEventValid(GCEvent gcEvent) {
		if(gcEvent == null)
			return Boolean.FALSE;

		if(gcEvent.getGCEventSubType() != null && (gcEvent.getGCEventSubType() == GCEventSubType.G1_CONCURRENT_MARK ||
				gcEvent.getGCEventSubType() == GCEventSubType.G1_CONCURRENT_REGION_SCAN)) {
			return Boolean.TRUE;
		}

		if(gcEvent.getGCEventSubType() != null && (gcEvent.getGCEventSubType() == GCEventSubType.G1_REMARK ||
				gcEvent.getGCEventSubType() == GCEventSubType.G1_STRING_DEDUPLICATION ||
				gcEvent.getGCEventSubType() == GCEventSubType.FULL_GC)) {
			if(gcEvent.getGcTime() != null) {
				return Boolean.TRUE;
			}
		}

		if(gcEvent.totalStartHeapSize() == 0 && gcEvent.totalEndHeapSize() == 0 && gcEvent.getOverallSize() == null) {
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}

	/**
	 * Clones through super.clone. If cloning throws, it logs the error and returns null, so
	 * callers must handle null.
	 */
	public GCEvent copy() {
		try {
			return (GCEvent)super.clone();
		}catch (Exception e) {
			s_logger.error("Failed to clone: " + ExceptionUtil.getDetails(e));
		}

		return null;
	}

	public Long getCreatedObjectsSize() {
		return createdObjectsSize;
	}

	public void setCreatedObjectsSize(Long createdObjectsSize) {
		this.createdObjectsSize = createdObjectsSize;
	}

	public Long getPromotedObjectsSize() {
		return promotedObjectsSize;
	}

	public void setPromotedObjectsSize(Long promotedObjectsSize) {
		this.promotedObjectsSize = promotedObjectsSize;
	}

	public GCEventSubType getGCEventSubType() {
		return gcSubType;
	}

	public void setGCEventSubType(GCEventSubType gcSubType) {
		this.gcSubType = gcSubType;
	}


	public String getAndroidGCType() {
		return androidGCType;
	}

	public void setAndroidGCType(String androidGCType) {
		this.androidGCType = androidGCType;
	}


	public ShenandoahDetail getShenandoahDetail() {
		return shenandoahDetail;
	}

	public void setShenandoahDetail(ShenandoahDetail shenandoahDetail) {
		this.shenandoahDetail = shenandoahDetail;
	}

	/**
	 * Creates the Z detail on first use and returns the same instance afterwards; the other
	 * getOrCreate methods work the same way.
	 */
	public ZDetail getOrCreateZDetail() {
		if(this.ZDetail != null)
			return getZDetail();
		
		this.ZDetail = new ZDetail();
		
		return getZDetail();
	}

	public ShenandoahDetail getOrCreateShenandoahDetail() {
		if(this.shenandoahDetail != null)
			return getShenandoahDetail();

		this.shenandoahDetail = new ShenandoahDetail();

		return getShenandoahDetail();
	}

	public G1Detail getOrCreateG1Detail() {
		if(this.g1Detail != null)
			return getG1Detail();

		this.g1Detail = new G1Detail();

		return getG1Detail();
	}

	public CMSDetail getOrCreateCMSDetail() {
		if(this.cmsDetail != null)
			return getCMSDetail();
		
		this.cmsDetail = new CMSDetail();
		
		return getCMSDetail();
	}
	
	public CMSDetail getCMSDetail() {
		return cmsDetail;
	}
	
	/**
	 * Reads the same field as getCMSDetail.
	 */
	public CMSDetail getCmsDetail() {
		return cmsDetail;
	}

	public void setCmsDetail(CMSDetail cmsDetail) {
		this.cmsDetail = cmsDetail;
	}
	

	public EventHeapSize getHumongousSize() {
		return humongousSize;
	}

	public void setHumongousSize(EventHeapSize humongousSize) {
		this.humongousSize = humongousSize;
	}
	
	public G1Detail getG1Detail() {
		return g1Detail;
	}

	public void setG1Detail(G1Detail g1Detail) {
		this.g1Detail = g1Detail;
	}

	public List<String> getGCCauseTypes() {
		return gcCauseTypes;
	}

	/**
	 * Appends the cause's enum name rather than replacing the list, so repeated calls accumulate
	 * in order, duplicates included. Null is ignored.
	 */
	public void setGCCauseType(GCCauseType gcCauseType) {
		if(gcCauseType == null)
			return;

		if(gcCauseTypes == null)
			gcCauseTypes = new ArrayList<String>(1);

		gcCauseTypes.add(gcCauseType.name());
	}

	/**
	 * Returns the earliest added cause name, or null when no cause was ever added.
	 */
	public String getFirstGCCauseType() {
		if(gcCauseTypes == null)
			return null;

		return gcCauseTypes.get(0);
	}

	/**
	 * Maps the first cause name back to its GCCauseType display text through lineantValueOf,
	 * falling back to the raw name when no type matches. Returns DEFAULT_DISPLAY_TEXT when there
	 * are no causes or when StringUtil.isValid rejects the name.
	 */
	public String getFirstGCCauseTypeDisplayText() {
		if(gcCauseTypes == null)
			return DEFAULT_DISPLAY_TEXT;

		String firstGCCauseString = gcCauseTypes.get(0);
		
		if(!StringUtil.isValid(firstGCCauseString))
			return DEFAULT_DISPLAY_TEXT;
		
		GCCauseType gcCauseType = GCCauseType.lineantValueOf(firstGCCauseString);

		return (gcCauseType != null ? gcCauseType.getDisplayText() : firstGCCauseString);
	}

	/**
	 * Null is ignored, so this cannot clear the list. A non-null list is stored as given, and
	 * later setGCCauseType calls add to that same list.
	 */
	public void setGCCauseTypes(List<String> gcCauseTypes) {
		if(gcCauseTypes == null)
			return;

		this.gcCauseTypes = gcCauseTypes;
	}

	public GCTime getTransientTime() {
		return transientTime;
	}

	public void setTransientTime(GCTime transientTime) {
		this.transientTime = transientTime;
	}


	public ZDetail getZDetail() {
		return ZDetail;
	}

	public void setZDetail(ZDetail zDetail) {
		this.ZDetail = zDetail;
	}

	public GCCycleType getCycleType() {
		return cycleType;
	}

	public void setCycleType(GCCycleType cycleType) {
		this.cycleType = cycleType;
	}

	public UCCR getMetaSpaceUCCR() {
		return metaSpaceUCCR;
	}

	public void setMetaSpaceUCCR(UCCR metaSpaceUCCR) {
		this.metaSpaceUCCR = metaSpaceUCCR;
	}
}
