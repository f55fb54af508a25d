/*
 * Per-class counters filled while scanning a heap: instance count, shallow sizes, and live and
 * garbage figures split into four generation slots. Each live or garbage total is the sum of its
 * four slots. The Container subclass adds container type and per-BadContainer-kind counts that
 * BadContainerStats reads.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public class ClassStats {
    public final JClass clazz;
    public int numInstances;
    public long totalShallowInstanceSize;
    /**
     * An AtomicLong, so several threads can add to this total without extra locking.
     */
    public AtomicLong totalImplInclusiveSize = new AtomicLong(0);
    /**
     * Each ByGen array has four slots; the matching numLive…/total… method sums all of them.
     */
    public int[] numLiveInstancesByGen = new int[4];
    public long[] liveShallowSizeByGen = new long[4];
    public int[] numGarbageInstancesByGen = new int[4];
    public long[] garbageShallowSizeByGen = new long[4];
    public long ovhd;
    public int checkForDupsIdx = -1;
    public boolean isHighMem = false;

    public ClassStats(JClass clazz) {
        this.clazz = clazz;
    }

    public void setTotalShallowInstanceSize() {
        // Call this only after numInstances is final. The long cast stops the product overflowing
        // int for large counts.
        totalShallowInstanceSize = (long) numInstances * clazz.instanceSize;
    }

    public int avgObjSize() {
        // Arrays vary in size per instance, so their average comes from the total. For an array
        // class with numInstances 0 this long division throws ArithmeticException. Non-array
        // classes just return the fixed instanceSize.
        return clazz.isArray() ? (int)(totalShallowInstanceSize / numInstances) : clazz.instanceSize;
    }

    public int numLiveInstances() {
        return Arrays.stream(numLiveInstancesByGen).sum();
    }

    public long totalLiveShallowInstanceSize() {
        return Arrays.stream(liveShallowSizeByGen).sum();
    }

    public int numGarbageInstances() {
        return Arrays.stream(numGarbageInstancesByGen).sum();
    }

    public long totalGarbageShallowInstanceSize() {
        return Arrays.stream(garbageShallowSizeByGen).sum();
    }

    public static class Container extends ClassStats {
        public enum Type { COLL, OBJ_ARRAY, PRIM_ARRAY }
        public Type type;
        public int numBadObjs;
        /**
         * Both arrays are sized to the number of BadContainer kinds and indexed by kind ordinal.
         */
        public int[] numBadObjsByKind = new int[ProblemKind.BadContainer.values().length];
        public long[] ovhdBadObjsByKind = new long[ProblemKind.BadContainer.values().length];
        /** The part of ovhdBadObjsByKind that duplicate primitive arrays' extra copies already waste. */
        public long ovhdInDupCopies;

        public Container(JClass clazz, Type type) {
            super(clazz);
            // Marks the shared JClass as a collection, a side effect seen by every holder of that
            // JClass.
            clazz.isCollection = true;
            this.type = type;
        }
    }
}
