package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.collections.CID;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JPrimitiveArray;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.dump.objects.StringBuilderReader;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.ProblemKind;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;

/**
 * Analyzes single objects reached during the object graph scan, accounts for
 * their memory and records wasteful instances, collections and arrays.
 */
class SingleObjAnalyzer {

    private final Heap heap;
    private final HeapStats heapStats;
    private final Flags flags;
    private final StringBuilderReader strbReader;
    private ObjGraphScanner objGraphScanner;
    private StringAnalyzer stringAnalyzer;
    private DupObjAnalyzer dupPrimitiveArrAnalyzer;
    private DupObjAnalyzer dupOtherObjAnalyzer;

    SingleObjAnalyzer(final Heap heap, final HeapStats heapStats, final Flags flags) {
        this.heap = heap;
        this.heapStats = heapStats;
        this.flags = flags;
        this.strbReader = heap.stringBuilderReader;
    }

    /**
     * Completes initialization once the object graph scanner is available.
     */
    void finishInitialization(final ObjGraphScanner objGraphScanner) {
        this.objGraphScanner = objGraphScanner;
        stringAnalyzer = new StringAnalyzer(heap, heapStats, objGraphScanner);
        dupPrimitiveArrAnalyzer = new DupObjAnalyzer(heapStats, true);
        // The duplicate check for ordinary instances runs only when the heap stats hold a
        // duplicate-objects table. Otherwise this analyzer stays null and analyzeOrdinaryInstance
        // skips the check.
        if (heapStats.dupOtherObjects != null) {
            dupOtherObjAnalyzer = new DupObjAnalyzer(heapStats, false);
        }
    }

    /**
     * Analyze an ordinary instance and return the heap memory used by the
     * instance itself.
     */
    int analyzeOrdinaryInstance(final JObject obj, final ObjTreeNode objAggrParent) {
        final JClass clazz = obj.getClazz();
        final int objSize = (int)obj.getSize();
        final ClassStats clazzStats = clazz.getClassStats();
        clazzStats.totalImplInclusiveSize.addAndGet(objSize);
        if (clazzStats.isHighMem) {
            heapStats.badObjs.recordRefChainWithHighSelfMemory(clazz, objSize, objAggrParent);
        }
        // Boxed numbers are recorded as such; other objects are checked for duplicates.
        if (clazz.boxedNumberSize() > 0) {
            // Overhead is the instance plus the reference pointing to it, minus the number it
            // carries. For example, instanceSize 16, pointerSize 8 and boxedNumberSize 8 give 16
            // bytes of overhead.
            final int ovhd = clazz.instanceSize + heap.pointerSize - clazz.boxedNumberSize();
            heapStats.badObjs.recordBoxedNumberObj(clazz, ovhd, objAggrParent);
        } else if (dupOtherObjAnalyzer != null) {
            dupOtherObjAnalyzer.analyze(obj, objAggrParent);
        }
        return objSize;
    }

    /**
     * Analyze a string instance and return the heap memory used by the string
     * instance and backing array.
     */
    long analyzeString(final JObject strObj, final ObjTreeNode objAggrParent) {
        return stringAnalyzer.analyze(strObj, objAggrParent);
    }

    /**
     * Analyze a StringBuilder or StringBuffer instance and return the heap memory
     * used by the instance and its arrays.
     */
    long analyzeStringBuilderOrBuffer(final JObject jObj, final ObjTreeNode objAggrParent) {
        final JClass strbClazz = jObj.getClazz();
        long usedMemory = strbClazz.instanceSize;
        final JThing[] fields = jObj.readFields();
        // Get backing char array
        final JPrimitiveArray backingArray = strbReader.readBackingCharArray(fields);
        // setVisitedIfNot lets only the first visitor of a shared array account for it. A builder
        // whose array was already visited adds nothing for it to usedMemory.
        if (backingArray != null && backingArray.setVisitedIfNot()) {
            objGraphScanner.accountForObjMemory(backingArray, true, objAggrParent, backingArray.getHeapGenCode());
            usedMemory += backingArray.getSize();
        }
        // Get the toString cache array if sb is a StringBuffer
        if (strbClazz.name.equals("java.lang.StringBuffer")) {
            final JPrimitiveArray cacheArray = strbReader.readToStringCacheArray(fields);
            if (cacheArray != null && cacheArray.setVisitedIfNot()) {
                // Use the heap generation of the backing array when there is one.
                objGraphScanner.accountForObjMemory(cacheArray, true, objAggrParent,
                        backingArray != null ? backingArray.getHeapGenCode() : cacheArray.getHeapGenCode());
                usedMemory += cacheArray.getSize();
            }
        }
        final ClassStats clazzStats = strbClazz.getClassStats();
        clazzStats.totalImplInclusiveSize.addAndGet(usedMemory);
        // Record the reference chain for the memory used by this builder.
        heapStats.badObjs.recordRefChainWithHighSelfMemory(strbClazz, usedMemory, objAggrParent);
        return usedMemory;
    }

    /**
     * Analyze a collection and accounts for the memory it uses for its
     * implementation and returns that memory size. Does not account for the
     * contained elements.
     *
     * @param cid
     *            collection record
     * @param objAggrParent
     *            aggregation parent of this collection
     */
    long analyzeCollection(final CID cid, final ObjTreeNode objAggrParent) {
        final JClass clazz = cid.obj().getClazz();
        final long implSize = cid.implSize();
        heapStats.badObjs.recordRefChainWithHighSelfMemory(clazz, implSize, objAggrParent);
        ProblemKind.BadContainer problem = null;
        long ovhd = 0L;
        final int nElements = cid.numElements();
        if (nElements == 0) {
            problem = ProblemKind.BadContainer.EMPTY;
            ovhd = implSize;
        } else if (nElements == 1) {
            problem = ProblemKind.BadContainer.SINGLE_ELEM;
            ovhd = implSize;
        } else if (nElements <= 4) { // small collection
            problem = ProblemKind.BadContainer.SMALL;
            // Ideal size is one head object plus one backing array sized for exactly nElements.
            ovhd = implSize - idealSmallCollectionSize(nElements, cid.isMap());
        } else { // check for sparse backing array
            final int capacity = cid.capacity();
            // Integer division applies. With capacity 16 the limit is 7, so 6 elements count as
            // sparse but 7 do not. The capacity > 0 test skips collections whose capacity is 0 or
            // negative.
            if (capacity > 0 && nElements < capacity / 2 - 1) {
                problem = ProblemKind.BadContainer.SPARSE;
                // Each unused slot is charged one reference. For example, capacity 16 and 6
                // elements with pointerSize 4 give 10 * 4 = 40 bytes.
                ovhd = (long)(capacity - nElements) * heap.pointerSize;
            }
        }
        // Collection classes must carry ClassStats.Container stats, or this cast throws.
        final ClassStats.Container clazzStats = (ClassStats.Container)clazz.getClassStats();
        clazzStats.totalImplInclusiveSize.addAndGet(implSize);
        if (problem != null) {
            // The per-kind counters are plain fields, so they change only under the stats object's
            // lock. totalImplInclusiveSize is atomic and needs no lock.
            synchronized (clazzStats) {
                clazzStats.numBadObjs++;
                clazzStats.numBadObjsByKind[problem.ordinal()]++;
                clazzStats.ovhdBadObjsByKind[problem.ordinal()] += ovhd;
            }
            heapStats.badObjs.recordBadCollection(clazz, problem, ovhd, objAggrParent);
        }
        return implSize;
    }

    /**
     * Analyze an object array, checking whether its size is wasteful for its
     * contents. Returns the memory used by the array itself.
     *
     * @param arr
     *            array record
     * @param elements
     *            array elements
     */
    long analyzeObjectArray(final JObjectArray arr,
                            final JHeapObject[] elements,
                            final ObjTreeNode objAggrParent) {
        final JClass clazz = arr.getClazz();
        final long arrSize = arr.getSize();
        final ClassStats clazzStats = clazz.getClassStats();
        if (clazzStats.isHighMem) {
            heapStats.badObjs.recordRefChainWithHighSelfMemory(clazz, arrSize, objAggrParent);
        }
        // Arrays that are not true object arrays only have their size accounted for.
        if (!clazz.isTrueObjArray()) {
            clazzStats.totalImplInclusiveSize.addAndGet(arrSize);
            return arrSize;
        }
        // Determine the array problem
        ProblemKind.BadContainer problem = null;
        long ovhd = 0L;
        // Lengths here come from the supplied elements, not from the array record.
        final int nElements = elements.length;
        if (nElements == 0) {
            problem = ProblemKind.BadContainer.LEN_ZERO;
            ovhd = arrSize;
        } else if (nElements == 1) {
            problem = ProblemKind.BadContainer.LEN_ONE;
            ovhd = arrSize;
        } else {
            int nonNullEls = 0;
            for (final JHeapObject el : elements) {
                if (el != null) {
                    nonNullEls++;
                }
            }
            if (nonNullEls == 0) {
                problem = ProblemKind.BadContainer.EMPTY;
                ovhd = arrSize;
            } else if (nonNullEls == 1) {
                problem = ProblemKind.BadContainer.SINGLE_ELEM;
                ovhd = arrSize;
            } else {
                // Sparseness counts null slots against a percentage flag. With 50 percent and 10
                // elements, 6 nulls exceed 5.0 and are flagged, costing 6 * 8 = 48 bytes at
                // pointerSize 8.
                if (nElements - nonNullEls > (flags.minSparseZeroesPercentage / 100.0) * nElements) {
                    problem = ProblemKind.BadContainer.SPARSE;
                    ovhd = (nElements - nonNullEls) * heap.pointerSize;
                }
            }
        }
        final ClassStats.Container containerStats = (ClassStats.Container)clazzStats;
        containerStats.totalImplInclusiveSize.addAndGet(arrSize);
        if (problem != null) {
            synchronized (containerStats) {
                containerStats.numBadObjs++;
                containerStats.numBadObjsByKind[problem.ordinal()]++;
                containerStats.ovhdBadObjsByKind[problem.ordinal()] += ovhd;
            }
            heapStats.badObjs.recordBadObjArray(clazz, problem, ovhd, objAggrParent);
        }
        return arrSize;
    }

    /**
     * Analyze a primitive array. This includes checking whether the length is
     * wasteful for the content. Returns the memory used by the array itself.
     *
     * @param arr
     *            array
     * @param objAggrParent
     *            aggregation parent of this array
     */
    long analyzePrimitiveArray(final JPrimitiveArray arr,
                               final ObjTreeNode objAggrParent) {
        final JClass clazz = arr.getClazz();
        final long arrSize = arr.getSize();
        // This cast applies to every primitive array, so their stats must be ClassStats.Container.
        final ClassStats.Container clazzStats = (ClassStats.Container)clazz.getClassStats();
        if (clazzStats.isHighMem) {
            heapStats.badObjs.recordRefChainWithHighSelfMemory(clazz, arrSize, objAggrParent);
        }
        // Duplicate detection runs for every primitive array, including those of length 0 or 1.
        final DupObject dup = dupPrimitiveArrAnalyzer.analyze(arr, objAggrParent);
        // Determine the array problem
        ProblemKind.BadContainer problem = null;
        long ovhd = 0L;
        final int nElements = arr.length;
        if (nElements == 0) {
            problem = ProblemKind.BadContainer.LEN_ZERO;
            ovhd = arrSize;
        } else if (nElements == 1) {
            problem = ProblemKind.BadContainer.LEN_ONE;
            ovhd = arrSize;
        } else {
            // Index 0 holds trailing zeroes and index 1 holds all zeroes. The trailing test takes
            // precedence, so an array is never reported as both.
            int numTrailingAndAllZeroes[] = arr.getNumZeroes();
            if (numTrailingAndAllZeroes[0] == nElements) {
                problem = ProblemKind.BadContainer.EMPTY;
                ovhd = arrSize;
            } else if (numTrailingAndAllZeroes[0] > (flags.minTrailingZeroesPercentage / 100.0) * nElements) {
                problem = ProblemKind.BadContainer.TRAIL_ZEROES;
                ovhd = numTrailingAndAllZeroes[0] * arr.getClazz().primitiveElementSize;
            } else {
                if (numTrailingAndAllZeroes[1] > (flags.minSparseZeroesPercentage / 100.0) * nElements) {
                    problem = ProblemKind.BadContainer.SPARSE;
                    ovhd = numTrailingAndAllZeroes[1] * arr.getClazz().primitiveElementSize;
                }
            }
        }
        clazzStats.totalImplInclusiveSize.addAndGet(arrSize);
        if (problem != null) {
            synchronized (clazzStats) {
                clazzStats.numBadObjs++;
                clazzStats.numBadObjsByKind[problem.ordinal()]++;
                clazzStats.ovhdBadObjsByKind[problem.ordinal()] += ovhd;
                if (dup != null) {
                    // n equal copies already waste n-1 whole arrays as duplicates: 1/n of each copy's ovhd is new
                    clazzStats.ovhdInDupCopies += ovhd * (dup.nInstances - 1) / dup.nInstances;
                }
            }
            heapStats.badObjs.recordBadPrimitiveArray(clazz, problem, ovhd, objAggrParent);
        }
        return arrSize;
    }

    /**
     * Returns the optimal combined size of small collections. This is different
     * than the actual implementation as found in the VM.
     *
     * @param nElements
     *            number of elements
     * @param isMap
     *            whether the collection is a map
     */
    private long idealSmallCollectionSize(int nElements, boolean isMap) {
        // Account for the implementation of the collection.
        final int headObjFieldsSize = heap.pointerSize; // ref
        // The head object holds a single reference field to its backing array.
        final long headObjSize = Heap.getAlignedObjectSize(headObjFieldsSize, heap.objAlignment);
        // Account for the backing array.
        final int objArrayElsSize = heap.pointerSize * nElements * (isMap ? 2 : 1);
        final long objArraySize = Heap.getAlignedObjectSize(objArrayElsSize, heap.objAlignment);
        return headObjSize + objArraySize;
    }

}
