/*
 * Upload prompts for a missing input type; each constant carries its message text, read through
 * getAction.
 */
package com.renvalor.util;

public enum ErrorCode {
    NO_THREADDUMP("* Please upload thread dumps"), NO_GC("* Please upload GC log"), NO_HEAP_DUMP("* Please upload heap dump");
    private String action;

    ErrorCode(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
