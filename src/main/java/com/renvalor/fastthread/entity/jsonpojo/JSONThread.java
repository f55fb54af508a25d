/*
 * Bean that Gson fills from one thread object of a JSON thread dump, matching JSON keys to field
 * names. Scalars such as ids, counts, times and flags are Strings, so numeric and boolean values
 * arrive as their text and callers convert them. Locks, synchronizers, monitors and stack lines
 * are nested bean arrays.
 */
package com.renvalor.fastthread.entity.jsonpojo;

import com.google.gson.annotations.SerializedName;

public class JSONThread
{
    private String lockOwnerId;

    private String waitedCount;

    private String threadState;

    private String threadId;

    private String threadName;

    /**
     * Like every field here, stays null when its key is missing from the JSON.
     */
    private JSONLockedSynchronizer[] lockedSynchronizers;

    /**
     * Gson reads this field from the key "lockInfo" or from "lock" and writes it as "lockInfo"; if
     * both keys appear, the one read last wins.
     */
    @SerializedName(value = "lockInfo", alternate = "lock")
    private JSONLockInfo lock;

    /**
     * blockedTime and waitedTime keep the JSON text unchanged, and no unit conversion happens
     * here.
     */
    private String blockedTime;

    private String inNative;

    private String daemon;

    private String priority;

    private String blockedCount;

    private String waitedTime;

    /**
     * Each entry carries its own stack depth and frame, as JSONLockedMonitor holds them.
     */
    private JSONLockedMonitor[] lockedMonitors;

    private String suspended;

    /**
     * Frames keep the order of the JSON array, and the getter returns the array itself, so changes
     * to it show in this bean.
     */
    private JSONStackTraceLine[] stackTrace;

    public String getLockOwnerId ()
    {
        return lockOwnerId;
    }

    public void setLockOwnerId (String lockOwnerId)
    {
        this.lockOwnerId = lockOwnerId;
    }

    public String getWaitedCount ()
    {
        return waitedCount;
    }

    public void setWaitedCount (String waitedCount)
    {
        this.waitedCount = waitedCount;
    }

    public String getThreadState ()
    {
        return threadState;
    }

    public void setThreadState (String threadState)
    {
        this.threadState = threadState;
    }

    public String getThreadId ()
    {
        return threadId;
    }

    public void setThreadId (String threadId)
    {
        this.threadId = threadId;
    }

    public String getThreadName ()
    {
        return threadName;
    }

    public void setThreadName (String threadName)
    {
        this.threadName = threadName;
    }

    public JSONLockedSynchronizer[] getLockedSynchronizers ()
    {
        return lockedSynchronizers;
    }

    /**
     * Setters store the given array reference without copying it.
     */
    public void setLockedSynchronizers (JSONLockedSynchronizer[] lockedSynchronizers)
    {
        this.lockedSynchronizers = lockedSynchronizers;
    }

    public String getBlockedTime ()
    {
        return blockedTime;
    }

    public void setBlockedTime (String blockedTime)
    {
        this.blockedTime = blockedTime;
    }

    public String getInNative ()
    {
        return inNative;
    }

    public void setInNative (String inNative)
    {
        this.inNative = inNative;
    }

    public String getBlockedCount ()
    {
        return blockedCount;
    }

    public void setBlockedCount (String blockedCount)
    {
        this.blockedCount = blockedCount;
    }

    public String getWaitedTime ()
    {
        return waitedTime;
    }

    public void setWaitedTime (String waitedTime)
    {
        this.waitedTime = waitedTime;
    }

    public JSONLockedMonitor[] getLockedMonitors ()
    {
        return lockedMonitors;
    }

    public void setLockedMonitors (JSONLockedMonitor[] lockedMonitors)
    {
        this.lockedMonitors = lockedMonitors;
    }

    public String getSuspended ()
    {
        return suspended;
    }

    public void setSuspended (String suspended)
    {
        this.suspended = suspended;
    }

    public JSONStackTraceLine[] getStackTrace ()
    {
        return stackTrace;
    }

    public void setStackTrace (JSONStackTraceLine[] stackTrace)
    {
        this.stackTrace = stackTrace;
    }

    public String getDaemon ()
    {
        return daemon;
    }

    public void setDaemon (String daemon)
    {
        this.daemon = daemon;
    }

    public String getPriority ()
    {
        return priority;
    }

    public void setPriority (String priority)
    {
        this.priority = priority;
    }

    /**
     * Returns whichever of the two JSON keys supplied the lock.
     */
    public JSONLockInfo getLock ()
    {
        return lock;
    }

    public void setLock (JSONLockInfo lock)
    {
        this.lock = lock;
    }

    @Override
    public String toString()
    {
        // Arrays print as type-and-hash identity strings rather than their elements, and daemon,
        // priority and lock are left out of the output.
        return "ClassPojo [lockOwnerId = "+lockOwnerId+", waitedCount = "+waitedCount+", threadState = "+threadState+", threadId = "+threadId+", threadName = "+threadName+", lockedSynchronizers = "+lockedSynchronizers+", blockedTime = "+blockedTime+", inNative = "+inNative+", blockedCount = "+blockedCount+", waitedTime = "+waitedTime+", lockedMonitors = "+lockedMonitors+", suspended = "+suspended+", stackTrace = "+stackTrace+"]";
    }
}
