/*
 * Holds the seven phases of one CMS collection cycle and derives cycle-wide figures from them: the
 * earliest timestamp, a starting heap size, the smallest post-phase heap size, the largest
 * allocated size, and summed times split into stop-the-world and concurrent parts. Any phase may
 * be null, and each derived method checks the phase and its nested value before reading it, so
 * callers can set only the phases that were parsed. The phase order from initial mark to reset is
 * shared by getAllPhases and the first-available lookups, so in those lookups earlier phases win.
 */
package com.renvalor.diamondgc.entity.cms;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.reporter.DataFormatter;

import java.util.ArrayList;
import java.util.List;

public class CMSDetail extends GCEventDetail {

    /**
     * Each field holds one parsed phase of the cycle, or null when that phase was not set; the
     * setters store whatever they are given, null included.
     */
    private GCPhaseDetail pauseInitMark;
    private GCPhaseDetail concurrentMark;
    private GCPhaseDetail concurrentPreclean;
    private GCPhaseDetail concurrentAbortablePreClean;
    private GCPhaseDetail pauseFinalReMark;
    private GCPhaseDetail concurrentSweep;
    private GCPhaseDetail concurrentReset;

    /**
     * Returns a new list with exactly seven entries, initial mark first and reset last, so callers
     * must expect and skip null entries.
     */
    @Override
    public List<GCPhaseDetail> getAllPhases() {
        List<GCPhaseDetail> phaseDetails = new ArrayList<>();
        // Unset phases are added as nulls rather than left out, which keeps each position fixed:
        // index 0 is always initial mark and index 6 is always reset.
        phaseDetails.add(pauseInitMark);
        phaseDetails.add(concurrentMark);
        phaseDetails.add(concurrentPreclean);
        phaseDetails.add(concurrentAbortablePreClean);
        phaseDetails.add(pauseFinalReMark);
        phaseDetails.add(concurrentSweep);
        phaseDetails.add(concurrentReset);

        return phaseDetails;
    }

    /**
     * Walks the phases in cycle order and returns the timestamp of the first phase that has one,
     * skipping a phase that is null or has no timestamp. For example, if initial mark is unset but
     * concurrent mark has a time, that time is returned. Null comes back only when no phase has a
     * timestamp.
     */
    public GCEventCalendar getFirstAvailableTimeStamp() {
        if (null != this.pauseInitMark && null != this.pauseInitMark.getWhen()) {
            return this.pauseInitMark.getWhen();
        } else if (null != this.concurrentMark && null != this.concurrentMark.getWhen()) {
            return this.concurrentMark.getWhen();
        } else if (null != this.concurrentPreclean && null != this.concurrentPreclean.getWhen()) {
            return this.concurrentPreclean.getWhen();
        } else if (null != this.concurrentAbortablePreClean
            && null != this.concurrentAbortablePreClean.getWhen()) {
            return this.concurrentAbortablePreClean.getWhen();
        } else if (null != this.pauseFinalReMark && null != this.pauseFinalReMark.getWhen()) {
            return this.pauseFinalReMark.getWhen();
        } else if (null != this.concurrentSweep && null != this.concurrentSweep.getWhen()) {
            return this.concurrentSweep.getWhen();
        } else if (null != this.concurrentReset && null != this.concurrentReset.getWhen()) {
            return this.concurrentReset.getWhen();
        } else {
            return null;
        }
    }

    /**
     * Same cycle-order search as the timestamp lookup, but on the overall size's start heap size.
     * A phase is skipped if it, its overall size or its start size is null, and null is returned
     * when every phase lacks one.
     */
    public Long getFirstAvailableStartHeapSize() {
        if (null != this.pauseInitMark && null != this.pauseInitMark.getOverallSize() && null != this.pauseInitMark.getOverallSize().getStartHeapSize()) {
            return this.pauseInitMark.getOverallSize().getStartHeapSize();
        } else if (null != this.concurrentMark && null != this.concurrentMark.getOverallSize() && null != this.concurrentMark.getOverallSize().getStartHeapSize()) {
            return this.concurrentMark.getOverallSize().getStartHeapSize();
        } else if (null != this.concurrentPreclean && null != this.concurrentPreclean.getOverallSize() && null != this.concurrentPreclean.getOverallSize().getStartHeapSize()) {
            return this.concurrentPreclean.getOverallSize().getStartHeapSize();
        } else if (null != this.concurrentAbortablePreClean && null != this.concurrentAbortablePreClean.getOverallSize() &&
            null != this.concurrentAbortablePreClean.getOverallSize().getStartHeapSize()) {
            return this.concurrentAbortablePreClean.getOverallSize().getStartHeapSize();
        } else if (null != this.pauseFinalReMark && null != this.pauseFinalReMark.getOverallSize() && null != this.pauseFinalReMark.getOverallSize().getStartHeapSize()) {
            return this.pauseFinalReMark.getOverallSize().getStartHeapSize();
        } else if (null != this.concurrentSweep && null != this.concurrentSweep.getOverallSize() && null != this.concurrentSweep.getOverallSize().getStartHeapSize()) {
            return this.concurrentSweep.getOverallSize().getStartHeapSize();
        } else if (null != this.concurrentReset && null != this.concurrentReset.getOverallSize() && null != this.concurrentReset.getOverallSize().getStartHeapSize()) {
            return this.concurrentReset.getOverallSize().getStartHeapSize();
        } else {
            return null;
        }
    }

    /**
     * Takes the smallest end heap size over all phases that report one, rather than stopping at
     * the first like the start-size lookup.
     */
    public Long getMinimumEndHeapSize() {
        // Long.MAX_VALUE marks that no value has been seen yet, which is why it is tested again
        // before returning.
        long minimumHeapSize = Long.MAX_VALUE;

        // A phase without an overall size or end size is ignored rather than counted as 0, so it
        // cannot pull the minimum down.
        if (null != this.pauseInitMark && null != this.pauseInitMark.getOverallSize() && null != this.pauseInitMark.getOverallSize().getEndHeapSize()) {
            minimumHeapSize = Math.min(minimumHeapSize, this.pauseInitMark.getOverallSize().getEndHeapSize());
        }
        if (null != this.concurrentMark && null != this.concurrentMark.getOverallSize() && null != this.concurrentMark.getOverallSize().getEndHeapSize()) {
            minimumHeapSize = Math.min(minimumHeapSize, this.concurrentMark.getOverallSize().getEndHeapSize());
        }
        if (null != this.concurrentPreclean && null != this.concurrentPreclean.getOverallSize() && null != this.concurrentPreclean.getOverallSize().getEndHeapSize()) {
            minimumHeapSize = Math.min(minimumHeapSize, this.concurrentPreclean.getOverallSize().getEndHeapSize());
        }
        if (null != this.concurrentAbortablePreClean && null != this.concurrentAbortablePreClean.getOverallSize() && null != this.concurrentAbortablePreClean.getOverallSize().getEndHeapSize()) {
            minimumHeapSize = Math.min(minimumHeapSize, this.concurrentAbortablePreClean.getOverallSize().getEndHeapSize());
        }
        if (null != this.pauseFinalReMark && null != this.pauseFinalReMark.getOverallSize() && null != this.pauseFinalReMark.getOverallSize().getEndHeapSize()) {
            minimumHeapSize = Math.min(minimumHeapSize, this.pauseFinalReMark.getOverallSize().getEndHeapSize());
        }
        if (null != this.concurrentSweep && null != this.concurrentSweep.getOverallSize() && null != this.concurrentSweep.getOverallSize().getEndHeapSize()) {
            minimumHeapSize = Math.min(minimumHeapSize, this.concurrentSweep.getOverallSize().getEndHeapSize());
        }
        if (null != this.concurrentReset && null != this.concurrentReset.getOverallSize() && null != this.concurrentReset.getOverallSize().getEndHeapSize()) {
            minimumHeapSize = Math.min(minimumHeapSize, this.concurrentReset.getOverallSize().getEndHeapSize());
        }

        // Null is returned both when no phase reported an end size and when the minimum is 0; for
        // example, end sizes 1200, 800 and 0 give null rather than 800, because 0 wins the
        // minimum.
        return (minimumHeapSize == 0 || minimumHeapSize == Long.MAX_VALUE) ? null : minimumHeapSize;
    }

    /**
     * Takes the largest allocated size across phases, starting from Long.MIN_VALUE as the marker
     * that nothing has been seen yet.
     */
    public Long getMaximumAllocatedHeapSize() {
        long maximumAllocatedSize = Long.MIN_VALUE;

        if (null != this.pauseInitMark && null != this.pauseInitMark.getOverallSize() && null != this.pauseInitMark.getOverallSize().getAllocatedSize()) {
            maximumAllocatedSize = Math.max(maximumAllocatedSize, this.pauseInitMark.getOverallSize().getAllocatedSize());
        }
        if (null != this.concurrentMark && null != this.concurrentMark.getOverallSize() && null != this.concurrentMark.getOverallSize().getAllocatedSize()) {
            maximumAllocatedSize = Math.max(maximumAllocatedSize, this.concurrentMark.getOverallSize().getAllocatedSize());
        }
        if (null != this.concurrentPreclean && null != this.concurrentPreclean.getOverallSize() && null != this.concurrentPreclean.getOverallSize().getAllocatedSize()) {
            maximumAllocatedSize = Math.max(maximumAllocatedSize, this.concurrentPreclean.getOverallSize().getAllocatedSize());
        }
        if (null != this.concurrentAbortablePreClean && null != this.concurrentAbortablePreClean.getOverallSize() && null != this.concurrentAbortablePreClean.getOverallSize().getAllocatedSize()) {
            maximumAllocatedSize = Math.max(maximumAllocatedSize, this.concurrentAbortablePreClean.getOverallSize().getAllocatedSize());
        }
        if (null != this.pauseFinalReMark && null != this.pauseFinalReMark.getOverallSize() && null != this.pauseFinalReMark.getOverallSize().getAllocatedSize()) {
            maximumAllocatedSize = Math.max(maximumAllocatedSize, this.pauseFinalReMark.getOverallSize().getAllocatedSize());
        }
        if (null != this.concurrentSweep && null != this.concurrentSweep.getOverallSize() && null != this.concurrentSweep.getOverallSize().getAllocatedSize()) {
            maximumAllocatedSize = Math.max(maximumAllocatedSize, this.concurrentSweep.getOverallSize().getAllocatedSize());
        }
        if (null != this.concurrentReset && null != this.concurrentReset.getOverallSize() && null != this.concurrentReset.getOverallSize().getAllocatedSize()) {
            maximumAllocatedSize = Math.max(maximumAllocatedSize, this.concurrentReset.getOverallSize().getAllocatedSize());
        }

        // Null when no phase reported an allocated size or when the maximum is 0, as happens when
        // every reporting phase gives 0.
        return (maximumAllocatedSize == 0 || maximumAllocatedSize == Long.MIN_VALUE) ? null : maximumAllocatedSize;
    }


    /**
     * Builds one GCTime for the whole cycle: user, sys and real times are summed over every phase
     * that has a GCTime, the stop-the-world part is the real time of initial mark plus final
     * remark, and the concurrent part is the real time left over.
     */
    public GCTime computeGCTime() {
        float realTimeTotal = 0f;
        float usrTimeTotal = 0f;
        // All totals start at 0, so a cycle with no timed phases ends up with a GCTime of zeros.
        float sysTimeTotal = 0f;

        // Each block below adds a phase's three times only when both the phase and its GCTime are
        // present; missing phases add nothing.
        if (null != this.pauseInitMark && null != this.pauseInitMark.getGcTime()) {
            realTimeTotal += this.pauseInitMark.getGcTime().getRealTime();
            usrTimeTotal += this.pauseInitMark.getGcTime().getUserTime();
            sysTimeTotal += this.pauseInitMark.getGcTime().getSysTime();
        }
        if (null != this.concurrentMark && null != this.concurrentMark.getGcTime()) {
            realTimeTotal += this.concurrentMark.getGcTime().getRealTime();
            usrTimeTotal += this.concurrentMark.getGcTime().getUserTime();
            sysTimeTotal += this.concurrentMark.getGcTime().getSysTime();
        }
        if (null != this.concurrentPreclean && null != this.concurrentPreclean.getGcTime()) {
            realTimeTotal += this.concurrentPreclean.getGcTime().getRealTime();
            usrTimeTotal += this.concurrentPreclean.getGcTime().getUserTime();
            sysTimeTotal += this.concurrentPreclean.getGcTime().getSysTime();
        }
        if (null != this.concurrentAbortablePreClean && null != this.concurrentAbortablePreClean.getGcTime()) {
            realTimeTotal += this.concurrentAbortablePreClean.getGcTime().getRealTime();
            usrTimeTotal += this.concurrentAbortablePreClean.getGcTime().getUserTime();
            sysTimeTotal += this.concurrentAbortablePreClean.getGcTime().getSysTime();
        }
        if (null != this.pauseFinalReMark && null != this.pauseFinalReMark.getGcTime()) {
            realTimeTotal += this.pauseFinalReMark.getGcTime().getRealTime();
            usrTimeTotal += this.pauseFinalReMark.getGcTime().getUserTime();
            sysTimeTotal += this.pauseFinalReMark.getGcTime().getSysTime();
        }
        if (null != this.concurrentSweep && null != this.concurrentSweep.getGcTime()) {
            realTimeTotal += this.concurrentSweep.getGcTime().getRealTime();
            usrTimeTotal += this.concurrentSweep.getGcTime().getUserTime();
            sysTimeTotal += this.concurrentSweep.getGcTime().getSysTime();
        }
        if (null != this.concurrentReset && null != this.concurrentReset.getGcTime()) {
            realTimeTotal += this.concurrentReset.getGcTime().getRealTime();
            usrTimeTotal += this.concurrentReset.getGcTime().getUserTime();
            sysTimeTotal += this.concurrentReset.getGcTime().getSysTime();
        }

        // Only the two pause phases count as stop-the-world here; for example, initial mark 0.02
        // and final remark 0.05 give 0.07.
        float stwTime = null != this.pauseInitMark && null != this.pauseInitMark.getGcTime() ? this.pauseInitMark.getGcTime().getRealTime() : 0f;
        stwTime = stwTime + (null != this.pauseFinalReMark && null != this.pauseFinalReMark.getGcTime() ? this.pauseFinalReMark.getGcTime().getRealTime() : 0f);
        float concurrentTime = 0f;
        // The concurrent share is real total minus stop-the-world, kept at 0 when the difference
        // is not positive; with a real total of 0.37 and stop-the-world of 0.07 it is about 0.30.
        if (realTimeTotal > stwTime) {
            concurrentTime = (realTimeTotal - stwTime);
        }

        // Positive values pass through DataFormatter.decimalFormat and anything else becomes 0;
        // the concurrent share was already computed from the values as they stood before this
        // step.
        usrTimeTotal = usrTimeTotal > 0 ? DataFormatter.decimalFormat(usrTimeTotal) : 0;
        sysTimeTotal = sysTimeTotal > 0 ? DataFormatter.decimalFormat(sysTimeTotal) : 0;
        realTimeTotal = realTimeTotal > 0 ? DataFormatter.decimalFormat(realTimeTotal) : 0;
        stwTime = stwTime > 0 ? DataFormatter.decimalFormat(stwTime) : 0;

        // The constructor takes user, sys and real time in that order.
        GCTime gcTime = new GCTime(usrTimeTotal, sysTimeTotal, realTimeTotal);
        // Stop-the-world and concurrent times are set here only when positive; the null checks
        // after this then fill any still-unset one with 0, so callers get 0 rather than null for
        // either.
        if (stwTime > 0) {
            gcTime.setSTWTime(stwTime);
        }
        if (concurrentTime > 0) {
            gcTime.setConcurrentTime(concurrentTime);
        }

        if (null == gcTime.getConcurrentTime()) {
            gcTime.setConcurrentTime(0f);
        }
        if (null == gcTime.getSTWTime()) {
            gcTime.setSTWTime(0f);
        }

        return gcTime;
    }

    public GCPhaseDetail getPauseInitMark() {
        return pauseInitMark;
    }

    public void setPauseInitMark(GCPhaseDetail pauseInitMark) {
        this.pauseInitMark = pauseInitMark;
    }

    public GCPhaseDetail getConcurrentMark() {
        return concurrentMark;
    }

    public void setConcurrentMark(GCPhaseDetail concurrentMark) {
        this.concurrentMark = concurrentMark;
    }

    public GCPhaseDetail getConcurrentPreclean() {
        return concurrentPreclean;
    }

    public void setConcurrentPreclean(GCPhaseDetail concurrentPreclean) {
        this.concurrentPreclean = concurrentPreclean;
    }

    public GCPhaseDetail getConcurrentAbortablePreClean() {
        return concurrentAbortablePreClean;
    }

    public void setConcurrentAbortablePreClean(GCPhaseDetail concurrentAbortablePreClean) {
        this.concurrentAbortablePreClean = concurrentAbortablePreClean;
    }

    public GCPhaseDetail getPauseFinalReMark() {
        return pauseFinalReMark;
    }

    public void setPauseFinalReMark(GCPhaseDetail pauseFinalReMark) {
        this.pauseFinalReMark = pauseFinalReMark;
    }

    public GCPhaseDetail getConcurrentSweep() {
        return concurrentSweep;
    }

    public void setConcurrentSweep(GCPhaseDetail concurrentSweep) {
        this.concurrentSweep = concurrentSweep;
    }

    public GCPhaseDetail getConcurrentReset() {
        return concurrentReset;
    }

    public void setConcurrentReset(GCPhaseDetail concurrentReset) {
        this.concurrentReset = concurrentReset;
    }
}
