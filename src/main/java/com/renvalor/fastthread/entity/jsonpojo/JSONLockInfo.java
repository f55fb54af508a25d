/*
 * Gson binding with the same two keys as JSONLockedSynchronizer, so a waited-on lock and a held
 * one are both named by class and identity hash.
 */
package com.renvalor.fastthread.entity.jsonpojo;

/**
 * JSON binding for the lock a thread waits on ("lockInfo"). Values are kept as Strings.
 */
public class JSONLockInfo
{
    private String identityHashCode;

    private String className;

    public String getIdentityHashCode ()
    {
        return identityHashCode;
    }

    public void setIdentityHashCode (String identityHashCode)
    {
        this.identityHashCode = identityHashCode;
    }

    public String getClassName ()
    {
        return className;
    }

    public void setClassName (String className)
    {
        this.className = className;
    }
}
