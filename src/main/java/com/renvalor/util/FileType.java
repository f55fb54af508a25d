/*
 * Kinds of uploaded input, with toString giving the lower-case wording used in messages, such as
 * "GC log".
 */
package com.renvalor.util;

public enum FileType {
    GC_LOGS, THREAD_DUMP, HEAP_DUMP;

    @Override
    public String toString() {
        if(this == GC_LOGS) {
            return "GC log";
        }
        else if(this == THREAD_DUMP) {
            return "thread dump";
        }
        else {
            // Every constant other than GC_LOGS and THREAD_DUMP falls through to this branch.
            return "heap dump";
        }
    }
}
