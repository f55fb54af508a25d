/*
 * Holds the timing and per-area heap sizes of one collection phase and merges phases into a
 * combined total. add folds another phase into this one field by field. The two static mappers
 * copy the same seven fields between a GCEvent and a phase detail, so phases can be combined and
 * turned back into an event.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.util.GCUtil;

public class GCPhaseDetail {
	private GCEventCalendar when;
	private GCTime gcTime;
	private EventHeapSize youngGenSize;
	private EventHeapSize oldGenSize;
	private EventHeapSize permGenSize;
	private EventHeapSize metaSpaceSize;
	private EventHeapSize overallSize;
	
	public GCPhaseDetail() {
	}
	
	public GCPhaseDetail(GCTime gcTime) {
		this.gcTime = gcTime;
	}
	
	public GCPhaseDetail(GCEventCalendar when, GCTime gcTime) {
		this.when = when;
		this.gcTime = gcTime;
	}
	
	public GCPhaseDetail(GCEventCalendar when, GCTime gcTime,
			EventHeapSize overallSize) {
		this.when = when;
		this.gcTime = gcTime;
		this.overallSize = overallSize;
	}
	
	/**
	 * Merge rule per field: a null on the other side is ignored; a null here adopts the other
	 * object by reference rather than a copy; otherwise the two values are combined. anotherPhase
	 * must not be null.
	 */
	public void add(GCPhaseDetail anotherPhase) {
		
		// The timestamp is never combined. If this one is null and the other is set, the other is
		// taken; if both are set, this one stays, so the first non-null timestamp is kept.
		if (anotherPhase.when != null && this.when == null) {
			this.when = anotherPhase.when;
		}

		if (anotherPhase.gcTime != null) {
			if (this.gcTime == null) {
				this.gcTime = anotherPhase.gcTime;
			} else {
				// Time is accumulated through addGCTime on the existing object, whereas the heap
				// sizes below are replaced by the value GCUtil.add returns.
				this.gcTime.addGCTime(anotherPhase.gcTime);
			}
		}

		if (anotherPhase.youngGenSize != null) {
			if (this.youngGenSize == null) {
				this.youngGenSize = anotherPhase.youngGenSize;
			} else {
				this.youngGenSize = GCUtil.add(this.youngGenSize, anotherPhase.youngGenSize);
			}
		}

		if (anotherPhase.oldGenSize != null) {
			if (this.oldGenSize == null) {
				this.oldGenSize = anotherPhase.oldGenSize;
			} else {
				this.oldGenSize = GCUtil.add(this.oldGenSize, anotherPhase.oldGenSize);
			}
		}

		if (anotherPhase.permGenSize != null) {
			if (this.permGenSize == null) {
				this.permGenSize = anotherPhase.permGenSize;
			} else {
				this.permGenSize = GCUtil.add(this.permGenSize, anotherPhase.permGenSize);
			}
		}

		if (anotherPhase.metaSpaceSize != null) {
			if (this.metaSpaceSize == null) {
				this.metaSpaceSize = anotherPhase.metaSpaceSize;
			} else {
				this.metaSpaceSize = GCUtil.add(this.metaSpaceSize, anotherPhase.metaSpaceSize);
			}
		}

		if (anotherPhase.overallSize != null) {
			if (this.overallSize == null) {
				this.overallSize = anotherPhase.overallSize;
			} else {
				this.overallSize = GCUtil.add(this.overallSize, anotherPhase.overallSize);
			}
		}

		
	}

	/**
	 * Copies the timestamp, the time and the five heap sizes from the event, sharing the same
	 * objects; returns null for a null event. Other GCEvent data is not carried over.
	 */
	public static GCPhaseDetail mapGCPhaseDetail(GCEvent gcEvent) {
		if (gcEvent == null) {
			return null;
		}
		GCPhaseDetail gcPhaseDetail = new GCPhaseDetail();
		gcPhaseDetail.setWhen(gcEvent.getGcEventWhen());
		gcPhaseDetail.setGcTime(gcEvent.getGcTime());

		gcPhaseDetail.setYoungGenSize(gcEvent.getYoungGenSize());
		gcPhaseDetail.setOldGenSize(gcEvent.getOldGenSize());
		gcPhaseDetail.setPermGenSize(gcEvent.getPermGenSize());
		gcPhaseDetail.setMetaSpaceSize(gcEvent.getMetaSpaceSize());
		gcPhaseDetail.setOverallSize(gcEvent.getOverallSize());

		return gcPhaseDetail;
	}

	/**
	 * Inverse of mapGCPhaseDetail over the same seven fields, written into a new GCEvent. All
	 * other event fields keep whatever the no-argument constructor gives them.
	 */
	public static GCEvent mapGCEvent(GCPhaseDetail gcPhaseDetail) {
		if (gcPhaseDetail == null) {
			return null;
		}
		GCEvent gcEvent = new GCEvent();
		gcEvent.setWhen(gcPhaseDetail.getWhen());
		gcEvent.setGcTime(gcPhaseDetail.getGcTime());

		gcEvent.setYoungGenSize(gcPhaseDetail.getYoungGenSize());
		gcEvent.setOldGenSize(gcPhaseDetail.getOldGenSize());
		gcEvent.setPermGenSize(gcPhaseDetail.getPermGenSize());
		gcEvent.setMetaSpaceSize(gcPhaseDetail.getMetaSpaceSize());
		gcEvent.setOverallSize(gcPhaseDetail.getOverallSize());

		return gcEvent;
	}

	public GCEventCalendar getWhen() {
		return when;
	}

	/**
	 * Prints only the timestamp, the time and the overall size, not the generation sizes.
	 */
	public String toString() {
		return "GCPhaseDetail [when=" + when + ", gcTime=" + gcTime + ", overallSize=" + overallSize + "]";
	}
	
	public void setWhen(GCEventCalendar when) {
		this.when = when;
	}

	public GCTime getGcTime() {
		return gcTime;
	}

	public void setGcTime(GCTime gcTime) {
		this.gcTime = gcTime;
	}

	public EventHeapSize getOverallSize() {
		return overallSize;
	}

	public void setOverallSize(EventHeapSize overallSize) {
		this.overallSize = overallSize;
	}

	public EventHeapSize getYoungGenSize() {
		return youngGenSize;
	}

	public void setYoungGenSize(EventHeapSize youngSize) {
		this.youngGenSize = youngSize;
	}

	public EventHeapSize getOldGenSize() {
		return oldGenSize;
	}

	public void setOldGenSize(EventHeapSize oldSize) {
		this.oldGenSize = oldSize;
	}

	public EventHeapSize getPermGenSize() {
		return permGenSize;
	}

	public void setPermGenSize(EventHeapSize permSize) {
		this.permGenSize = permSize;
	}

	public EventHeapSize getMetaSpaceSize() {
		return metaSpaceSize;
	}

	public void setMetaSpaceSize(EventHeapSize metaSpaceSize) {
		this.metaSpaceSize = metaSpaceSize;
	}

	/**
	 * Equality looks only at gcTime, overallSize and when. Two details that differ only in young,
	 * old, perm or metaspace sizes compare equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GCPhaseDetail other = (GCPhaseDetail) obj;
		if (gcTime == null) {
			if (other.gcTime != null)
				return false;
		} else if (!gcTime.equals(other.gcTime))
			return false;
		if (overallSize == null) {
			if (other.overallSize != null)
				return false;
		} else if (!overallSize.equals(other.overallSize))
			return false;
		if (when == null) {
			if (other.when != null)
				return false;
		} else if (!when.equals(other.when))
			return false;
		return true;
	}
}
