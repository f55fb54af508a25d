/*
 * Heap-wide statistics held as text: counts, wasted memory and its JSON form, class loaders, GC
 * roots and pointer settings.
 */
package com.renvalor.heaphero.entity.web;

public class HeapStatsResponse {
    public String totalCount;
    public String objectCount;
    public String classCount;
    public String threadCount;
    public String wastedMemory;
    public String wastedMemoryJSON;
    public String classLoaders;
    public String gcRoots;
    public String compressedObjectPointers;
    public String identifierSize;
}
