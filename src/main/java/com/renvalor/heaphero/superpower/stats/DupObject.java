/*
 * One duplicated value with its instance count and total overhead. getOvhdForNextCopy hands out
 * that overhead one copy at a time from running remainders.
 */
package com.renvalor.heaphero.superpower.stats;

public class DupObject {
    public final int objIdxInObjTable;
    public final int nInstances;
    public final long ovhd;
    public final int internalId;
    private long runningRemainingOvhd;
    private int runningRemainingNInstances;

    public DupObject(int objIdxInObjTable, int nInstances, long ovhd, int internalId) {
        this.objIdxInObjTable = objIdxInObjTable;
        this.nInstances = nInstances;
        this.ovhd = ovhd;
        this.internalId = internalId;
        this.runningRemainingOvhd = ovhd;
        this.runningRemainingNInstances = nInstances;
    }

    public long getOvhdForNextCopy() {
        // Shares are floor(remaining / copies left), so they always add up to ovhd exactly. For
        // ovhd 10 and 3 instances: 10/3=3 leaves 7; 7/2=3 leaves 4; 4/1=4. A call beyond
        // nInstances divides by zero and throws.
        long result = runningRemainingOvhd / runningRemainingNInstances;
        runningRemainingOvhd -= result;
        --runningRemainingNInstances;
        return result;
    }
}
