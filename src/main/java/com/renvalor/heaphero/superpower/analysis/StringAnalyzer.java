package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JPrimitiveArray;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Very specialized mini Analyzer that just deals with java.lang.String objects.
 * It will detect {@link DupStringStats} during the Object Graph
 * Scan.
 */
class StringAnalyzer {

    private final ObjGraphScanner objGraphScanner;

    private final HeapStats heapStats;
    /**
     * Hash table to lookup whether a string object was considered a duplicate
     * during the linear scan.
     */
    private final Int2ObjectOpenHashMap<DupStringStats.DupString> internalIdToDupString;
    private final StringReader stringReader;
    private final JClass stringClass;
    private final int stringInstanceSize;
    private final ClassStats stringClazzStats;

    /**
     * @param heap
     *            heap being analyzed
     * @param heapStats
     *            stats holding the duplicate strings found in the heap
     * @param objGraphScanner
     *            scanner used to account for backing array memory
     */
    StringAnalyzer(Heap heap, HeapStats heapStats, ObjGraphScanner objGraphScanner) {
        this.heapStats = heapStats;
        this.objGraphScanner = objGraphScanner;
        DupStringStats dupStrings = heapStats.dupStrings;
        // Fill a quick map to see duplicate strings.
        internalIdToDupString = new Int2ObjectOpenHashMap<>(dupStrings.nUniqueDupStringValues());
        for (DupStringStats.DupString dupString : dupStrings.dupStrings) {
            internalIdToDupString.put(dupString.internalId, dupString);
        }
        stringReader = heap.stringReader;
        stringClass = heap.javaLangStringClass;
        stringInstanceSize = stringClass.instanceSize;
        stringClazzStats = stringClass.getClassStats();
    }

    long analyze(JObject strObj, ObjTreeNode objAggrParent) {
        long usedMemory = stringInstanceSize;
        // Account for the backing char array.
        boolean hasDupBackingArray = false; 
        JPrimitiveArray backingArray = stringReader.readBackingCharArray(strObj);
        // hasDupBackingArray becomes true only for the first string to reach the array. Strings
        // sharing an already visited array report false and add no array memory.
        if (backingArray != null && backingArray.setVisitedIfNot()) {
            objGraphScanner.accountForObjMemory(backingArray, true, objAggrParent, backingArray.getHeapGenCode());
            hasDupBackingArray = true;
            usedMemory += backingArray.getSize();
        }
        // The chain is recorded for every string, with no high-memory class check.
        heapStats.badObjs.recordRefChainWithHighSelfMemory(stringClass, usedMemory, objAggrParent);
        stringClazzStats.totalImplInclusiveSize.addAndGet(usedMemory);
        // Consider str to be a duplicate if its internal id was found in
        // our Dup Strings table.
        DupStringStats.DupString dupString = internalIdToDupString.get(strObj.getInternalId());
        if (dupString != null) { // Dup String!
            // Overhead of this copy of the duplicate string.
            long ovhd = 0;
            // getOvhdForNextCopy depends on how many copies were already seen. Locking the
            // DupString keeps concurrent callers from getting the same copy's overhead.
            synchronized (dupString) {
                ovhd = dupString.getOvhdForNextCopy();
            }
            heapStats.badObjs.recordDupString(dupString.objIdxInObjTable, ovhd, hasDupBackingArray, objAggrParent);
        }
        return usedMemory;
    }
}
