package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.cms.CMSDetail;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that fold CMS phase details into one summary GCEvent.
 */
public class CMSParserHelper {

    private static final Logger s_logger = LogManager.getLogger(CMSParserHelper.class);

    /**
     * Marks the event FULL and fills its timestamp, overall size, old-gen size and GC time. It
     * returns early when the event or its CMS detail is null. Errors are logged, not thrown.
     */
    public static void calibrateFromPhases(GCEvent gcEvent) {
        try {
            if (gcEvent == null) {
                return;
            }
            if (gcEvent.getCmsDetail() == null) {
                return;
            }

            gcEvent.setGcEventType(GCEventType.FULL);

            CMSDetail cmsDetail = gcEvent.getCmsDetail();
            GCEventCalendar when = null;

            // The concurrent-reset timestamp wins; otherwise the first timestamp available in any
            // phase is used.
            if (cmsDetail.getConcurrentReset() != null && cmsDetail.getConcurrentReset().getWhen() != null) {
                when = cmsDetail.getConcurrentReset().getWhen();
            } else {
                when = cmsDetail.getFirstAvailableTimeStamp();
            }

            gcEvent.setWhen(when);
            //overall = <oldGen> + <perm Gen> + <young Gen>
            EventHeapSize overallSize = null;

            if (cmsDetail.getPauseFinalReMark() != null) {
                gcEvent.setOverallSize(cmsDetail.getPauseFinalReMark().getOverallSize());
            } else {
                //if FinalReMark data is not available - this is not enough for us to create an overall size for GC
                //because we can't be sure about left over data. We only know start and we know max allocated. 
                //We chose best stand by from other places to complete the overall - just to show information for user
                Long startHeapSize = cmsDetail.getFirstAvailableStartHeapSize();
                // Taking the smallest end and the largest allocated across phases gives a
                // best-effort overall size when no final remark exists.
                Long endHeapSize = cmsDetail.getMinimumEndHeapSize();
                Long allocatedHeapSize = cmsDetail.getMaximumAllocatedHeapSize();
                overallSize = new EventHeapSize(startHeapSize, endHeapSize, allocatedHeapSize);

                gcEvent.setOverallSize(overallSize);
            }

            //oldGen Block - this is less important one
            try {
                //First thing - we are trying to say when was the event started. 
                //So having some InitialMark data can be good.
                Long oldGenStartHeapSize = null;
                if (cmsDetail.getPauseInitMark() != null && cmsDetail.getPauseInitMark().getOldGenSize() != null) {
                    oldGenStartHeapSize = cmsDetail.getPauseInitMark().getOldGenSize().getStartHeapSize();
                }

                //Any event will end with FinalRemark anyway - this is why you want to also show this data
                //If you are not sure about value of this for a specific event - please mark it with null or -1
                Long oldGenEndHeapSize = null;
                if (cmsDetail.getPauseFinalReMark() != null && cmsDetail.getPauseFinalReMark().getOldGenSize() != null) {
                    oldGenEndHeapSize = cmsDetail.getPauseFinalReMark().getOldGenSize().getEndHeapSize();
                }

                Long oldGenAllocatedSize = computeOldGenAllocatedSize(cmsDetail);

                EventHeapSize oldGenSize = new EventHeapSize(oldGenStartHeapSize, oldGenEndHeapSize, oldGenAllocatedSize);
                gcEvent.setOldGenSize(oldGenSize);

            } catch (Exception e) {
            }

            // Reached only if nothing above threw. An earlier failure leaves the GC time unset.
            GCTime gcTime = cmsDetail.computeGCTime();
            gcEvent.setGcTime(gcTime);

        } catch (Exception e) {
            s_logger.error("Failed to calibrate CMSDetail: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Java 9 variant. Unlike calibrateFromPhases, it sets neither the event type nor the
     * timestamp. The overall size stays null when neither mark phase has data.
     */
    public static void calibrateFromPhasesJava9(GCEvent gcEvent) {
        try {
            if (gcEvent == null) {
                return;
            }
            if (gcEvent.getCmsDetail() == null) {
                return;
            }

            CMSDetail cmsDetail = gcEvent.getCmsDetail();

            EventHeapSize initMarkHeapSize = null;
            if (cmsDetail.getPauseInitMark() != null) {
                initMarkHeapSize = cmsDetail.getPauseInitMark().getOverallSize();
            }

            EventHeapSize finalReMarkHeapSize = null;
            if (cmsDetail.getPauseFinalReMark() != null) {
                finalReMarkHeapSize = cmsDetail.getPauseFinalReMark().getOverallSize();
            }

            EventHeapSize overallSize = null;
            if (initMarkHeapSize != null && finalReMarkHeapSize != null) {
                //we combine start of init mark and allocated of final remark
                overallSize = new EventHeapSize(initMarkHeapSize.getStartHeapSize(), finalReMarkHeapSize.getEndHeapSize(), finalReMarkHeapSize.getAllocatedSize());
            } else if (finalReMarkHeapSize != null) {
                //if we have final remark - just use it. 
                overallSize = finalReMarkHeapSize;
            } else {
                //this situation is rare - when final remark didn't complete but init mark captured. Still we have enough data
                overallSize = initMarkHeapSize;
            }

            gcEvent.setOverallSize(overallSize);

            GCTime gcTime = cmsDetail.computeGCTime();
            gcEvent.setGcTime(gcTime);

        } catch (Exception e) {
            s_logger.error("Failed to calibrate calibrateFromPhasesJava9: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns the larger allocated size when both marks have one, the single one when only one
     * does, and otherwise null. Example: 512000 and 524288 give 524288.
     */
    private static Long computeOldGenAllocatedSize(CMSDetail cmsDetail) {
        Long oldGenInitMarkAllocatedHeapSize = null;
        if (cmsDetail.getPauseInitMark() != null && cmsDetail.getPauseInitMark().getOldGenSize() != null) {
            oldGenInitMarkAllocatedHeapSize = cmsDetail.getPauseInitMark().getOldGenSize().getAllocatedSize();
        }

        Long oldGenFinalRemarkAllocatedHeapSize = null;
        if (cmsDetail.getPauseFinalReMark() != null && cmsDetail.getPauseFinalReMark().getOldGenSize() != null) {
            oldGenFinalRemarkAllocatedHeapSize = cmsDetail.getPauseFinalReMark().getOldGenSize().getAllocatedSize();
        }

        Long oldGenAllocatedSize = null;

        if (oldGenInitMarkAllocatedHeapSize != null && oldGenFinalRemarkAllocatedHeapSize != null) {
            oldGenAllocatedSize = Math.max(oldGenInitMarkAllocatedHeapSize.longValue(), oldGenFinalRemarkAllocatedHeapSize.longValue());
        }

        if (oldGenInitMarkAllocatedHeapSize == null && oldGenFinalRemarkAllocatedHeapSize != null) {
            oldGenAllocatedSize = oldGenFinalRemarkAllocatedHeapSize;
        }

        if (oldGenInitMarkAllocatedHeapSize != null && oldGenFinalRemarkAllocatedHeapSize == null) {
            oldGenAllocatedSize = oldGenInitMarkAllocatedHeapSize;
        }
        return oldGenAllocatedSize;
    }

    /**
     * Replaces the phase time only when the new time has strictly more fields set, so on a tie the
     * existing time is kept. Null arguments do nothing.
     */
    public static void addGCTime(GCPhaseDetail lastPhase, GCTime newTime) {
        try {
            if (lastPhase == null || newTime == null) {
                return;
            }

            GCTime lastPhaseTime = lastPhase.getGcTime();

            if (lastPhaseTime == null) {
                lastPhase.setGcTime(newTime);
                return;
            }

            if (newTime.howManyFieldsSet() > lastPhaseTime.howManyFieldsSet()) {
                lastPhase.setGcTime(newTime);
            }
        } catch (Exception e) {
            s_logger.error("Failed to addGCTime()" + ExceptionUtil.getDetails(e));
        }
    }
}
