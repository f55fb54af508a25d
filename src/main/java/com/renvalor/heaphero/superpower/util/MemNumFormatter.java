/*
 * Formats byte counts as whole kilobytes or as bytes, and as a share of a total fixed at
 * construction; k joins both forms. A share is shown with one decimal place. Shares below
 * Flags.MIN_REPORTED_PERCENT are shown as the lessThan prefix plus that threshold, and a zero
 * count is shown as "0.0%".
 */
package com.renvalor.heaphero.superpower.util;

/**
 * Renders a number within a certain extent as K and/or percentage
 */

public class MemNumFormatter {

    private final long totalObjSize;
    private final String lessThan;

    public MemNumFormatter(long totalObjSize, String lessThan) {
        this.totalObjSize = totalObjSize;
        this.lessThan = lessThan;
    }

    public String k(long num) {
        return kPlain(num) + " (" + percent(num) + ")";
    }

    public String kPlain(long num) {
        // Integer division truncates, so 2,047 gives "1K", while exactly 1,024 still prints as
        // "1024b".
        if (num > 1_024) {
            long numInK = num / 1_024;
            return String.format("%,dK", numInK);
        } else {
            return String.format("%db", (int) num);
        }
    }

    private static final double MIN_REPORTED_PERCENT = Flags.MIN_REPORTED_PERCENT;

    public String percent(long num) {
        // The division is done in double, so a zero total does not throw.
        double percent = ((num * 100.0) / totalObjSize);
        if (percent >= MIN_REPORTED_PERCENT) {
            return String.format("%.1f%%", percent);
        } else if (num == 0) {
            return "0.0%";
        } else {
            // For example, with lessThan "<", a total of 1,000,000 and num 500, the share is 0.05,
            // which gives "<0.1%".
            return lessThan + MIN_REPORTED_PERCENT + "%";
        }
    }

    /**
     * Same as percent(long), but the prefix is passed in on each call instead of coming from the
     * field.
     */
    public String percent(String lessThan, long num) {
        double percent = ((num * 100.0) / totalObjSize);
        if (percent >= MIN_REPORTED_PERCENT) {
            return String.format("%.1f%%", percent);
        } else if (num == 0) {
            return "0.0%";
        } else {
            return lessThan + MIN_REPORTED_PERCENT + "%";
        }
    }


    public double percentDouble(long num) {
        return ((num * 100.0) / totalObjSize);
    }
}
