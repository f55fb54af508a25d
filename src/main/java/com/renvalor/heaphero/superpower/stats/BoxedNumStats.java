/*
 * Finds every class whose boxedNumberSize is positive and charges each instance its extra cost
 * over the payload. It writes that cost into each ClassStats.ovhd, sums the counts and costs, and
 * lists the classes by falling overhead.
 */
package com.renvalor.heaphero.superpower.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BoxedNumStats {
    public final int nObjs;
    public final long ovhd;
    public final List<ClassStats> boxedNumByType;

    BoxedNumStats(HeapStats hs) {
        ArrayList<ClassStats> numByType = new ArrayList<>(8);
        int numInstances = 0;
        long ovhd = 0;

        for (ClassStats cs : hs.classStatsList) {
            if (cs.clazz.boxedNumberSize() > 0) {
                // Per-instance cost is the object plus one pointer, minus the payload. For
                // example, instanceSize 16, pointerSize 8 and boxedNumberSize 4 give 20 bytes per
                // instance. The long cast keeps the product from overflowing int.
                cs.ovhd = (long) cs.numInstances * (cs.clazz.instanceSize + hs.pointerSize - cs.clazz.boxedNumberSize());
                numInstances += cs.numInstances;
                ovhd += cs.ovhd;
                numByType.add(cs);
            }
        }
        Collections.sort(numByType, (cs1, cs2) -> Long.signum(cs2.ovhd - cs1.ovhd));

        this.nObjs = numInstances;
        this.ovhd = ovhd;
        this.boxedNumByType = numByType;
    }
}
