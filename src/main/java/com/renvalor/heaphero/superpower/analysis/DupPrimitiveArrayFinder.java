/*
 * Finds primitive arrays with the same element type, length and contents, using a two-stage hash
 * scheme. The first array seen with a content hash is kept as a lone candidate. A second array
 * with that hash moves the candidate into a chain of distinct values, and each distinct value
 * takes an id from a counter the caller supplies. Per-type counts are kept in doTypes, one entry
 * per element type. dupArrays merges this finder's tables with a second finder's and lists
 * duplicates by descending overhead.
 */
package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JPrimitiveArray;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats.DupObjType;
import com.renvalor.heaphero.superpower.stats.DupObject;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class DupPrimitiveArrayFinder {

    private final Heap heap;
    /**
     * Maps each content hash seen more than once to its chain of distinct arrays.
     */
    private final Int2ObjectOpenHashMap<UniqueArray> dupAndSuspiciousArrs;
    /**
     * Maps each content hash to the table index of the only array seen with it so far. With the
     * default of 0, a 0 from get means "no candidate".
     */
    private final Int2IntOpenHashMap candidateArrs;
    /**
     * Indexed by primitiveArrSigId, in the same order as the hashCode switch: boolean, byte, char,
     * short, int, float, long, double.
     */
    private final DupObjType[] doTypes = new DupObjType[8];
    private int nTotalArrays;
    private final AtomicInteger currentId;

    public DupPrimitiveArrayFinder(Heap heap, AtomicInteger currentId) {
        this.heap = heap;
        this.currentId = currentId;
        // Both maps start sized to 1/128 of all heap objects.
        dupAndSuspiciousArrs = new Int2ObjectOpenHashMap<>((int) (heap.totalNumObjects / 128));
        candidateArrs = new Int2IntOpenHashMap((int) (heap.totalNumObjects / 128));
        candidateArrs.defaultReturnValue(0);
        for (int i = 0; i < 8; i++) {
            doTypes[i] = new DupObjType(JClass.PRIMITIVE_ARR_CLASSES[i], 0, 0, 0);
        }
    }

    void add(JPrimitiveArray arr) {
        nTotalArrays++;
        int arrSigId = arr.getClazz().primitiveArrSigId;
        DupObjType doType = doTypes[arrSigId];
        // nObjs counts every array of the type; nUniqObjs grows only when a new distinct value
        // appears.
        doType.nObjs++;
        Object els = arr.readElements();
        int hash = hashCode(els, arrSigId);
        int idxInObjTable = candidateArrs.get(hash);
        UniqueArray uniqArr;
        // Three cases: a new hash, a hash already chained, or a hash held by one candidate.
        if (idxInObjTable == 0) {
            // there was nothing at this hash yet
            uniqArr = dupAndSuspiciousArrs.get(hash);
            if (uniqArr == null) {
                arr.setInternalId(currentId.incrementAndGet());
                doType.nUniqObjs++;
                candidateArrs.put(hash, arr.idxInObjTable);
            }
            else {
                UniqueArray prevEntry = null;
                // A new distinct value is appended at the chain tail only if no chained array is
                // equal.
                while (uniqArr != null) {
                    if (arraysEqual(uniqArr, arr, els)) {
                        break;
                    }
                    prevEntry = uniqArr;
                    uniqArr = uniqArr.next;
                }
                if (uniqArr == null) {
                    uniqArr = new UniqueArray(arr, currentId.incrementAndGet());
                    prevEntry.next = uniqArr;
                    doType.nUniqObjs++;
                }
                uniqArr.nInstances++;
                arr.setInternalId(uniqArr.uniqueId);
            }
        }
        else {
            // there was some other value at this hash
            candidateArrs.remove(hash);
            JPrimitiveArray oldArr = (JPrimitiveArray) heap.getObjectForObjTableIdx(idxInObjTable);
            if (arraysEqual(oldArr, arr, els)) {
                // dup array
                int internalId = oldArr.getInternalId();
                arr.setInternalId(internalId);
                uniqArr = new UniqueArray(arr, internalId);
                // The earlier array and this one share the earlier id. nUniqObjs is not raised,
                // since the earlier array was already counted.
                uniqArr.nInstances = 2;
                dupAndSuspiciousArrs.put(hash, uniqArr);
            }
            else {
                // suspicious obj with a collision
                UniqueArray uniqArr1 = new UniqueArray(oldArr, oldArr.getInternalId());
                uniqArr1.nInstances++;
                dupAndSuspiciousArrs.put(hash, uniqArr1);
                UniqueArray uniqArr2 = new UniqueArray(arr, currentId.incrementAndGet());
                doType.nUniqObjs++;
                arr.setInternalId(uniqArr2.uniqueId);
                uniqArr2.nInstances++;
                uniqArr1.next = uniqArr2;
            }
        }
    }

    /**
     * extra must be non-null; its chains, types and counts are merged in. Types are added per
     * finder, so a type with arrays in both finders appears twice.
     */
    DupObjStats dupArrays(DupPrimitiveArrayFinder extra) {
        ArrayList<DupObject> dupArrays = new ArrayList<>(dupAndSuspiciousArrs.size() / 20);
        long totalOvhd = 0;
        int nUniqArrs = 0;
        List<DupObjType> dupArrayTypes = new ArrayList<>();
        // collect from this finder and from the extra one
        for (DupPrimitiveArrayFinder dpf : new DupPrimitiveArrayFinder[] { this, extra }) {
            for (ObjectIterator iterator = dpf.dupAndSuspiciousArrs.values().iterator(); iterator.hasNext(); ) {
                UniqueArray uniqArr = (UniqueArray) iterator.next();
                while (uniqArr != null) {
                    nUniqArrs++;
                    JClass objClazz = uniqArr.arrObj.getClazz();
                    DupObjType doType = dpf.doTypes[objClazz.primitiveArrSigId];
                    if (uniqArr.nInstances > 1) {
                        // Size times the extra copies: 3 copies of a 1,040-byte array give 2,080.
                        long ovhd = uniqArr.arrObj.getSize() * (uniqArr.nInstances-1);
                        totalOvhd += ovhd;
                        doType.ovhd += ovhd;
                        dupArrays.add(new DupObject(uniqArr.arrObj.idxInObjTable, uniqArr.nInstances, ovhd,
                                uniqArr.uniqueId));
                    }
                    uniqArr = uniqArr.next;
                }
            }
            for (DupObjType doType : dpf.doTypes) {
                if (doType.nObjs > 0) {
                    dupArrayTypes.add(doType);
                }
            }
        }
        // Sorts by descending overhead; Long.signum turns the long difference into a valid
        // comparator result.
        Collections.sort(dupArrayTypes, (da1, da2) -> Long.signum(da2.ovhd - da1.ovhd));
        Collections.sort(dupArrays, (da1, da2) -> Long.signum(da2.ovhd - da1.ovhd));
        // The unique count adds both finders' leftover candidates, each of them a value seen once.
        return new DupObjStats(nTotalArrays + extra.nTotalArrays,
                nUniqArrs + candidateArrs.size() + extra.candidateArrs.size(), totalOvhd, dupArrayTypes, dupArrays);
    }

    /**
     * An unknown signature id hashes to 0.
     */
    private int hashCode(Object els, int arrSigId) {
        switch (arrSigId) {
            case 0: return Arrays.hashCode((boolean[]) els);
            case 1: return Arrays.hashCode((byte[]) els);
            case 2: return Arrays.hashCode((char[]) els);
            case 3: return Arrays.hashCode((short[]) els);
            case 4: return Arrays.hashCode((int[]) els);
            case 5: return Arrays.hashCode((float[]) els);
            case 6: return Arrays.hashCode((long[]) els);
            case 7: return Arrays.hashCode((double[]) els);
        }
        return 0;
    }

    private boolean arraysEqual(UniqueArray uniqArr, JPrimitiveArray arr, Object arrEls) {
        // Class and length are checked first, so elements are read only when they can match.
        return uniqArr.arrObj.getClazz() == arr.getClazz() && uniqArr.arrObj.length == arr.length &&
                arrayContentsEqual(uniqArr.elements(), arrEls, arr.elementTypeSigId());
    }

    private boolean arraysEqual(JPrimitiveArray arr1, JPrimitiveArray arr2, Object arr2Els) {
        if (arr1.getClazz() != arr2.getClazz() || arr1.length != arr2.length) {
            return false;
        }
        return arrayContentsEqual(arr1.readElements(), arr2Els, arr1.elementTypeSigId());
    }

    private boolean arrayContentsEqual(Object els1, Object els2, int typeSigId) {
        switch (typeSigId) {
            case 0: return Arrays.equals((boolean[]) els1, (boolean[]) els2);
            case 1: return Arrays.equals((byte[]) els1, (byte[]) els2);
            case 2: return Arrays.equals((char[]) els1, (char[]) els2);
            case 3: return Arrays.equals((short[]) els1, (short[]) els2);
            case 4: return Arrays.equals((int[]) els1, (int[]) els2);
            case 5: return Arrays.equals((float[]) els1, (float[]) els2);
            case 6: return Arrays.equals((long[]) els1, (long[]) els2);
            case 7: return Arrays.equals((double[]) els1, (double[]) els2);
        }
        // Unknown type ids compare unequal.
        return false;
    }

    /**
     * One distinct array value in a hash chain: its id, instance count, sample array, and the next
     * value sharing the hash.
     */
    private static class UniqueArray {

        final int uniqueId;
        int nInstances;
        final JPrimitiveArray arrObj;
        UniqueArray next;

        UniqueArray(JPrimitiveArray arrObj, int uniqueId) {
            this.arrObj = arrObj;
            this.uniqueId = uniqueId;
        }

        /**
         * Reads the sample array's elements again on every comparison.
         */
        Object elements() {
            return arrObj.readElements();
        }

    }

}
