/*
 * Represents a monitor by its id plus optional details. It also keeps a second id from
 * MathUtil.convertHexToDecimal, so two locks match when either their raw ids or their derived ids
 * are equal.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.util.MathUtil;

public class Lock {
    private String lockId;
    private String lockDetails;
    private String lockIdDecimal;

    public Lock(String lockId) {
        setLockId(lockId);
    }

    public Lock(String lockId, String lockDetails) {
        this(lockId);
        this.lockDetails = lockDetails;
    }

    public String getLockId() {
        return lockId;
    }

    /**
     * Every id change also refreshes the derived id, so the two stay in step.
     */
    public void setLockId(String lockId) {
        this.lockId = lockId;
        this.lockIdDecimal = MathUtil.convertHexToDecimal(lockId);
    }

    public String getLockDetails() {
        return lockDetails;
    }

    public void setLockDetails(String lockDetails) {
        this.lockDetails = lockDetails;
    }

    @Override
    public int hashCode() {
        // Prefers the derived id, falls back to the raw id, and gives 0 when both are null.
        return lockIdDecimal != null ? lockIdDecimal.hashCode() : (lockId == null ? 0 : lockId.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Lock other = (Lock) obj;

        // Equal raw ids match at once; otherwise both derived ids must be non-null and equal.
        if(this.lockId.equals(other.lockId)) {
            return Boolean.TRUE;
        }

        if(this.lockIdDecimal != null && other.lockIdDecimal != null) {
            if(this.lockIdDecimal.equals(other.lockIdDecimal)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
