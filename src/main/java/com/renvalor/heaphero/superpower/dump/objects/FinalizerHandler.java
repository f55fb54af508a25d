/*
 * Holds the slots of a finalizer class's prev link and of its two same-named next fields, the
 * first-defined one and the last-defined one.
 */
package com.renvalor.heaphero.superpower.dump.objects;

public class FinalizerHandler {
    public final int prevFieldIdx;
    public final int next1Idx;
    public final int next2Idx;

    FinalizerHandler(JClass finClazz) {
        this.prevFieldIdx = finClazz.getLastDefinedFieldIdxForName("prev");
        this.next1Idx = finClazz.getFirstDefinedFieldIdxForName("next");
        this.next2Idx = finClazz.getLastDefinedFieldIdxForName("next");
    }
}
