/*
 * Gson binding of one element of a thread's lockedmonitors array.
 */
package com.renvalor.fastthread.entity.jolokia;

/**
 * One monitor a Jolokia thread holds; lock is "class@hash", e.g. "java.lang.Object@1b6d3586".
 */
public class LockedMonitor {

    private String lock;

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
}
