/*
 * Immutable description of one stack frame: class, method, source file and a line number or status
 * code. equals and hashCode use all four fields, so the three strings must be non-null, and
 * toString renders the frame as Class.method(File:line).
 */
package com.renvalor.heaphero.superpower.dump.objects;

public class MethodFrame {
    public final String className;
    public final String methodName;
    public final String sourceFile;
    /**
     * Positive values are line numbers. toString prints -3 as a native method and treats every
     * other non-positive value as a frame with no line available.
     */
    public final int lineNumOrCode;

    public MethodFrame(String className, String methodName, String sourceFile, int lineNumberOrCode) {
        this.className = className;
        this.methodName = methodName;
        this.sourceFile = sourceFile;
        this.lineNumOrCode = lineNumberOrCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MethodFrame)) return false;

        MethodFrame frame = (MethodFrame) o;
        return className.equals(frame.className) &&
               methodName.equals(frame.methodName) &&
               sourceFile.equals(frame.sourceFile) &&
               lineNumOrCode == frame.lineNumOrCode;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier chaining over the same four fields equals compares, so
        // equal frames always hash alike.
        return (((((className.hashCode() * 31) + methodName.hashCode()) * 31) + sourceFile.hashCode()) * 31) + lineNumOrCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb.append(className).append('.');
        sb.append(methodName);
        sb.append("(");
        if (lineNumOrCode > 0) {
            sb.append(sourceFile).append(':').append(lineNumOrCode);
        } else if (lineNumOrCode == -3) {
            sb.append("Native method");
        } else {
            sb.append(sourceFile).append(", line not available");
        }
        sb.append(')');
        return sb.toString();
    }
}
