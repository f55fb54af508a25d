/*
 * Bean for one locked-monitor entry of a JSON thread dump. It keeps the identity hash code and
 * stack depth as strings, along with the class name and a nested JSONStackFrame.
 */
package com.renvalor.fastthread.entity.jsonpojo;

public class JSONLockedMonitor
{
    private String identityHashCode;

    /**
     * Kept as text, so any numeric comparison needs it parsed first.
     */
    private String stackDepth;

    private String className;

    private JSONStackFrame stackFrame;

    public String getIdentityHashCode ()
    {
        return identityHashCode;
    }

    public void setIdentityHashCode (String identityHashCode)
    {
        this.identityHashCode = identityHashCode;
    }

    public String getStackDepth ()
    {
        return stackDepth;
    }

    public void setStackDepth (String stackDepth)
    {
        this.stackDepth = stackDepth;
    }

    public String getClassName ()
    {
        return className;
    }

    public void setClassName (String className)
    {
        this.className = className;
    }

    public JSONStackFrame getStackFrame ()
    {
        return stackFrame;
    }

    public void setStackFrame (JSONStackFrame stackFrame)
    {
        this.stackFrame = stackFrame;
    }

    @Override
    public String toString()
    {
        // Labels the output "ClassPojo" rather than with the class name, and stackFrame appears
        // through its own toString.
        return "ClassPojo [identityHashCode = "+identityHashCode+", stackDepth = "+stackDepth+", className = "+className+", stackFrame = "+stackFrame+"]";
    }
}
