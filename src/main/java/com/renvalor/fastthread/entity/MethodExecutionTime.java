/*
 * Pairs a method name with an execution time, a formatted copy of that time from
 * DataFormatter.prettyTime, and a flag that adds a " >" marker in toString. The constructor and
 * setExecutionTime both rebuild the formatted text. As a result, a value from
 * setPrettyExecutionTime holds only until the next time change. The natural order puts longer
 * times first.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.diamondgc.reporter.DataFormatter;

import java.util.Objects;

public class MethodExecutionTime implements Comparable<MethodExecutionTime> {
    private String method;
    private float executionTime;
    private String prettyExecutionTime;
    private boolean isGreaterThanExecTime;

    public MethodExecutionTime(String method, float executionTime) {
        this(method, executionTime, Boolean.FALSE);
    }

    public MethodExecutionTime(String method, float executionTime, boolean isGreaterThanExecTime) {
        this.method = method;
        this.executionTime = executionTime;
        this.isGreaterThanExecTime = isGreaterThanExecTime;
        this.prettyExecutionTime = DataFormatter.prettyTime(executionTime);
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public float getExecutionTime() {
        return executionTime;
    }

    public String getPrettyExecutionTime() {
        return prettyExecutionTime;
    }

    public void setPrettyExecutionTime(String prettyExecutionTime) {
        this.prettyExecutionTime = prettyExecutionTime;
    }

    public void setExecutionTime(float executionTime) {
        this.executionTime = executionTime;
        prettyExecutionTime = DataFormatter.prettyTime(executionTime);
    }

    public boolean isGreaterThanExecTime() {
        return isGreaterThanExecTime;
    }

    public void setGreaterThanExecTime(boolean isGreaterThanExecTime) {
        this.isGreaterThanExecTime = isGreaterThanExecTime;
    }

    // Orders by execution time, longest first.
    @Override
    public int compareTo(MethodExecutionTime other) {
        // Starts at -1 for the case where this time is longer. Example: 5.0 against 2.0 returns -1
        // and 2.0 against 5.0 returns 1, so an ascending sort puts the longest time first.
        int result=-1;
        if(this.executionTime < other.executionTime) {
            result= 1;
        } else if(this.executionTime == other.executionTime) {
            result= 0;
        }
        return result;
    }

    @Override
    public String toString() {
        // Puts " >" before the formatted time only when isGreaterThanExecTime is set.
        return method + ": " + (isGreaterThanExecTime ? " >" : "") + prettyExecutionTime;
    }

    @Override
    public int hashCode() {
        // equals and hashCode use only the method and the time; the flag and the formatted text
        // are ignored.
        return Objects.hash(executionTime, method);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MethodExecutionTime other = (MethodExecutionTime) obj;
        // Compares times by bit pattern, which matches how the boxed Float in hashCode hashes, so
        // equal objects hash alike.
        return Float.floatToIntBits(executionTime) == Float.floatToIntBits(other.executionTime)
                && Objects.equals(method, other.method);
    }
}
