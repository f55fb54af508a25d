/*
 * Gson builds one of these per element of a JolokiaThreadDump's threads array, setting fields by
 * their exact lowercase names; a key spelled any other way is skipped and its field stays null.
 */
package com.renvalor.fastthread.entity.jolokia;

/**
 * Gson binding of one thread of a Jolokia thread dump. The field names are the JSON keys. Locks are
 * "class@hash" texts; lockinfo is the lock the thread waits on.
 */
public class JolokiaThread {

    /**
     * Boxed, so a missing id stays null instead of becoming 0.
     */
    private Long id;

    private String name;

    private String state;

    /**
     * Frames arrive as plain texts, not as frame objects.
     */
    private String[] stacktrace;

    /**
     * Monitors are objects with a lock key, while lockedsynchronizers holds bare lock texts.
     */
    private LockedMonitor[] lockedmonitors;

    private String[] lockedsynchronizers;

    private String lockinfo;

    /**
     * Null when the dump has no id for the thread.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String[] getStacktrace() {
        return stacktrace;
    }

    public void setStacktrace(String[] stacktrace) {
        this.stacktrace = stacktrace;
    }

    public LockedMonitor[] getLockedmonitors() {
        return lockedmonitors;
    }

    public void setLockedmonitors(LockedMonitor[] lockedmonitors) {
        this.lockedmonitors = lockedmonitors;
    }

    public String[] getLockedsynchronizers() {
        return lockedsynchronizers;
    }

    public void setLockedsynchronizers(String[] lockedsynchronizers) {
        this.lockedsynchronizers = lockedsynchronizers;
    }

    public String getLockinfo() {
        return lockinfo;
    }

    public void setLockinfo(String lockinfo) {
        this.lockinfo = lockinfo;
    }
}
