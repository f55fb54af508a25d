/*
 * Summary of duplicate strings: string and backing-array counts, total overhead, and one DupString
 * per duplicated value. DupString reuses DupObject's per-copy overhead split and adds a
 * backing-array count.
 */
package com.renvalor.heaphero.superpower.stats;

import java.util.List;

public class DupStringStats {
    public static class DupString extends DupObject {
        public final int nBackingArrays;

        /**
         * nStringInstances becomes DupObject's nInstances, so getOvhdForNextCopy splits overhead
         * per String instance, not per backing array.
         */
        public DupString(int strIdxInObjTable, int nStringInstances, int nBackingArrays, long ovhd, int internalId) {
            super(strIdxInObjTable, nStringInstances, ovhd, internalId);
            this.nBackingArrays = nBackingArrays;
        }
    }

    public final int nStrings;
    public final int nUniqueStringValues;
    public final int nBackingCharArrs;
    public final long dupStringsOvhd;
    public final List<DupString> dupStrings;

    public DupStringStats(int nStrings, int nUniqueStringValues, int nBackingCharArrs, long dupStringsOvhd,
                          List<DupString> dupStrings) {
        this.nStrings = nStrings;
        this.nUniqueStringValues = nUniqueStringValues;
        this.nBackingCharArrs = nBackingCharArrs;
        this.dupStringsOvhd = dupStringsOvhd;
        this.dupStrings = dupStrings;
    }

    /**
     * Counts only values that have a DupString entry, unlike nUniqueStringValues.
     */
    public int nUniqueDupStringValues() {
        return dupStrings.size();
    }
}
