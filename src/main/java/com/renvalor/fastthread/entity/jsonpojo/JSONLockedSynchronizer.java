/*
 * Same keys as JSONLockInfo, but one instance per element of a thread's lockedSynchronizers array;
 * a hash given as a JSON number is still read into the String field.
 */
package com.renvalor.fastthread.entity.jsonpojo;

/**
 * JSON binding for one ownable synchronizer a thread holds ("lockedSynchronizers"). Values are kept as Strings.
 */
public class JSONLockedSynchronizer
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
