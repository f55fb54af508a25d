/*
 * Names the thread attributes a search can be restricted to; NONE makes the search check every
 * attribute.
 */
package com.renvalor.fastthread.search;

public enum FieldCriteria {
    NONE, // No field in thread attribute
    NAME, // Search and match thread name
    ID, // Search and match thread id
    STATE, // Search and match thread state
    PRIORITY, // Search and match thread priority
    STACKTRACE // Search and match thread stack trace
}
