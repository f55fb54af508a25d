/*
 * Gson fills one instance per element of a thread's stackTrace array by exact key name;
 * JSONStackFrame inherits all six keys to describe the frame where a monitor was locked.
 */
package com.renvalor.fastthread.entity.jsonpojo;

/**
 * JSON binding for one stack frame of "stackTrace". The field names are the JSON keys; values are
 * kept as Strings, so "lineNumber" -2 reads as "-2" and "nativeMethod" true as "true".
 */
public class JSONStackTraceLine
{
    /**
     * className and declaringClass are separate keys; either one may be absent and stay null.
     */
    private String className;

    private String declaringClass;

    private String methodName;

    private String fileName;

    /**
     * Kept as text, so using it as a number needs a parse, and a missing key leaves null.
     */
    private String lineNumber;

    /**
     * Holds the text "true" or "false" when present; null when the key is missing.
     */
    private String nativeMethod;

    public String getClassName ()
    {
        return className;
    }

    public void setClassName (String className)
    {
        this.className = className;
    }

    public String getDeclaringClass ()
    {
        return declaringClass;
    }

    public void setDeclaringClass (String declaringClass)
    {
        this.declaringClass = declaringClass;
    }

    public String getMethodName ()
    {
        return methodName;
    }

    public void setMethodName (String methodName)
    {
        this.methodName = methodName;
    }

    public String getFileName ()
    {
        return fileName;
    }

    public void setFileName (String fileName)
    {
        this.fileName = fileName;
    }

    public String getLineNumber ()
    {
        return lineNumber;
    }

    public void setLineNumber (String lineNumber)
    {
        this.lineNumber = lineNumber;
    }

    public String getNativeMethod ()
    {
        return nativeMethod;
    }

    public void setNativeMethod (String nativeMethod)
    {
        this.nativeMethod = nativeMethod;
    }
}
