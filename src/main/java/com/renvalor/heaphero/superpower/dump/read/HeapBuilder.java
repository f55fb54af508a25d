/*
 * Accumulates class, instance, array and GC-root records from a dump reader and turns them into a
 * Heap. Classes occupy classList slots. An object record may name a class before its definition,
 * so a ClassStats placeholder keeps the instance count until addClass swaps in the JClass and
 * copies the count over. Each object goes into ObjTable.Builder, and its hprof id is mapped to its
 * table position. build() must come after every add call: it settles placeholders, chains
 * same-named classes, builds the object table, derives pointer, header and alignment sizes, and
 * keeps only GC roots that point at table objects.
 */
package com.renvalor.heaphero.superpower.dump.read;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JField;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JPrimitiveArray;
import com.renvalor.heaphero.superpower.dump.objects.ObjTable;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.support.HprofIdToIntMap;
import com.renvalor.heaphero.superpower.support.JTypes;
import com.renvalor.heaphero.superpower.util.Flags;

import it.unimi.dsi.fastutil.chars.Char2IntOpenHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class HeapBuilder {
    /**
     * Assumed average bytes per object record, used only to presize the maps: a 7,000,000,000-byte
     * file gives 100,000,000 expected objects.
     */
    private static final int EXPECTED_OBJ_SIZE_IN_FILE = 70;

    private final File hprofFile;
    private final long creationDate;
    private final byte hprofIdSize;
    private final byte explicitPointerSize;
    private final InternalHeapInfo internalHeapInfo;
    private final ArrayList<HeapGCRoot> gcRoots = new ArrayList<>(1000);

    private final HprofIdToIntMap objIdToIdxInObjTable;
    private final ObjTable.Builder objTableBuilder;
    private final ArrayList<Object> classList;  // ClassStats for classes not yet defined, or JClass
    /**
     * Maps an hprof class id to its classList slot; callers treat a get result of -1 as an unknown
     * id.
     */
    private final HprofIdToIntMap classIdToClassListIdx;
    /**
     * Primitive array classes are keyed by element signature char, because primitive array records
     * carry that char rather than a class id; the default return is set to -1 so lookups behave
     * like the id map.
     */
    private final Char2IntOpenHashMap primitiveArraySigToClassIdx;
    private final ThreadStackBuilder threadStackBuilder;
    private final long hprofFileCacheSize;
    private final Flags flags;

    /**
     * These counters are capped: bit 1 of readCompleteStatus stops instances at Integer.MAX_VALUE,
     * and bit 2 stops both array kinds once their sum reaches it; later records only raise the
     * numSkipped counters.
     */
    private int numInstances;
    private int numPrimitveArrays;
    private int numObjArrays;
    /**
     * Object counts are indexed directly by generation code, so genCodeForAddr must return 0 to 3;
     * build() reads them to find the highest generation holding objects.
     */
    private final int[] nObjsInGen = new int[4];
    private JClass objectClazz;

    // if totalNumRecords in file can't fit into 4 bytes, drop the last records
    private int readCompleteStatus;

    // since we may read not all entries loaded in the file, here are the number of skipped records
    private long numSkippedInstances;
    private long numSkippedPrimitiveArrays;
    private long numSkippedObjectArrays;

    /**
     * This is the classList slot of the class named by flags.classToSkipHalfInstances, or -1 if
     * there is none; objsToSkipObjIdx counts that class's instance records so that every second
     * one can be dropped.
     */
    private int objsToSkipClassIdx = -1;
    private long objsToSkipObjIdx;


    HeapBuilder(File hprofFile, long creationDate, byte hprofIdSize, byte explicitPointerSize,
                InternalHeapInfo internalHeapInfo, ThreadStackBuilder threadStackBuilder, Flags flags) {
        this.hprofFile = hprofFile;
        this.creationDate = creationDate;
        this.hprofIdSize = hprofIdSize;
        this.explicitPointerSize = explicitPointerSize;
        this.internalHeapInfo = internalHeapInfo;
        this.threadStackBuilder = threadStackBuilder;
        this.hprofFileCacheSize = flags.hprofFileCacheSize;
        this.flags = flags;

        long fileSize = hprofFile.length();
        // This estimate only feeds the pointerSize == 4 flag of the id maps; the pointer size
        // given to the Heap is worked out again in build().
        byte pointerSize = estimatePointerSizeFromFileSize();
        long expectedNumObjects = fileSize / EXPECTED_OBJ_SIZE_IN_FILE;
        this.objIdToIdxInObjTable = HprofIdToIntMap.create((int) Math.min(expectedNumObjects, Integer.MAX_VALUE),
                pointerSize == 4);
        this.objTableBuilder = new ObjTable.Builder(fileSize);

        // Allows one class per 10,000 expected objects, capped at 10,000: 100,000,000 objects give
        // 10,000, and a 700,000-byte file (10,000 objects) gives 1; classList grows past this as
        // needed.
        int expectedNumClasses = (int) Math.min(10_000L, expectedNumObjects / 10_000L);
        this.classList = new ArrayList<>(expectedNumClasses);
        this.classIdToClassListIdx = HprofIdToIntMap.create(expectedNumClasses, pointerSize == 4);
        this.primitiveArraySigToClassIdx = new Char2IntOpenHashMap();
        this.primitiveArraySigToClassIdx.defaultReturnValue(-1);
    }


    void addGCRoot(HeapGCRoot root) {
        gcRoots.add(root);
    }

    /**
     * Records a class definition in its classList slot. It reuses the slot an earlier object
     * record reserved for the same id or signature and carries that slot's instance count into the
     * class's own stats.
     */
    void addClass(JClass clazz) {
        String className = clazz.name;
        long hprofClassId = clazz.readId();
        int classListIdx;
        if (className.charAt(0) == '[' && className.length() == 2) {  // primitive array class, e.g. "[I"
            classListIdx = primitiveArraySigToClassIdx.get(className.charAt(1));
            if (classListIdx == -1) {
                classListIdx = classList.size();
                classList.add(clazz);
                primitiveArraySigToClassIdx.put(className.charAt(1), classListIdx);
            } else {
                // A slot found here was created by getClassListIdxForPrimitiveArraySig, so it
                // holds a ClassStats whose count must survive the swap.
                ClassStats oldClassStats = (ClassStats) classList.get(classListIdx);
                classList.set(classListIdx, clazz);
                clazz.getClassStats().numInstances = oldClassStats.numInstances;
            }
            // The class id is also mapped so that pruneGCRoots recognises a root naming this class
            // and drops it.
            classIdToClassListIdx.put(hprofClassId, classListIdx);
        } else {
            classListIdx = classIdToClassListIdx.get(hprofClassId);
            if (classListIdx == -1) {
                classListIdx = classList.size();
                classList.add(clazz);
                classIdToClassListIdx.put(hprofClassId, classListIdx);
            } else {
                ClassStats oldClassStats = (ClassStats) classList.get(classListIdx);
                classList.set(classListIdx, clazz);
                clazz.getClassStats().numInstances = oldClassStats.numInstances;
            }
            // Only non-primitive classes can be chosen for half skipping. The index is set only
            // when the definition arrives, so that class's instances read before it are all kept.
            if (className.equals(flags.classToSkipHalfInstances))
                objsToSkipClassIdx = classListIdx;
        }
        clazz.classListIdx = classListIdx;
        // Kept so that createPrimitiveArrClassesIfNeeded can give synthesized primitive array
        // classes this class's id as their superclass id.
        if (className.equals("java.lang.Object"))
            objectClazz = clazz;
    }


    /**
     * Appends an ordinary instance to the object table and counts it against its class and its
     * generation; if the class is not yet defined, a placeholder slot is reserved. The instance's
     * id is then mapped to its table position. Once the count reaches Integer.MAX_VALUE, bit 1 is
     * set and every later call only increments numSkippedInstances.
     */
    void addInstance(long id, long classId, long objOfsInFile) {
        // stop recording instances once their number reaches Integer.MAX_VALUE
        if ((readCompleteStatus & 1) == 0) {
            int classListIdx = getClassListIdxForClassId(classId);
            // The counter is tested before it is incremented, so the 1st, 3rd, 5th... instances of
            // that class are kept and the 2nd, 4th... are dropped without a table entry or id
            // mapping.
            if (classListIdx == objsToSkipClassIdx && (objsToSkipObjIdx++ & 1) == 1) {
                numSkippedInstances++;  // keep only every other instance of this class
                return;
            }
            // Without internal heap info, every object is put in generation 0.
            byte heapGenCode = (internalHeapInfo != null)? internalHeapInfo.genCodeForAddr(id) : (byte) 0;
            nObjsInGen[heapGenCode]++;
            int objPosInTable = objTableBuilder.addInstance(classListIdx, objOfsInFile, heapGenCode);
            // Lets references and GC roots given as hprof ids be turned into table positions;
            // pruneGCRoots relies on this mapping.
            objIdToIdxInObjTable.put(id, objPosInTable);
            numInstances++;
            try {
                getClassStatsAtClassListIdx(classListIdx).numInstances++;
            } catch (Exception e) {
            }
            if (numInstances == Integer.MAX_VALUE) {
                System.err.println("Warning: the number of ordinary (non-array) objects exceeds 2^31.\n" +
                        "The results of dump analysis will likely be incomplete.");
                readCompleteStatus |= 1;
            }
        } else
            numSkippedInstances++;
    }

    /**
     * Works like addInstance for a primitive array, but its class is found by element signature
     * and numEls is stored with it; it shares bit 2 and the array count limit with addObjectArray.
     */
    void addPrimitiveArray(long id, char primitiveSig, long objOfsInFile, int numEls) {
        if ((readCompleteStatus & 2) == 0) {  // see comment in addInstance
            int classListIdx = getClassListIdxForPrimitiveArraySig(primitiveSig);
            byte heapGenCode = (internalHeapInfo != null) ? internalHeapInfo.genCodeForAddr(id) : (byte) 0;
            nObjsInGen[heapGenCode]++;
            int objPosInTable = objTableBuilder.addArray(classListIdx, objOfsInFile, numEls, heapGenCode);
            objIdToIdxInObjTable.put(id, objPosInTable);
            numPrimitveArrays++;
            try {
                getClassStatsAtClassListIdx(classListIdx).numInstances++;
            } catch (Exception e) {
            }
            // The limit covers both array kinds together, so reaching it here also stops
            // addObjectArray.
            if (numPrimitveArrays + numObjArrays == Integer.MAX_VALUE) {
                System.err.println("Warning: the number of arrays exceeds 2^31.\n" +
                        "The results of dump analysis will likely be incomplete.");
                readCompleteStatus |= 2;
            }
        } else
            numSkippedPrimitiveArrays++;
    }

    /**
     * Works like addPrimitiveArray, but the array class is looked up by its hprof class id,
     * sharing the slot mapping with ordinary classes.
     */
    void addObjectArray(long id, long arrayClassId, long objOfsInFile, int numEls) {
        if ((readCompleteStatus & 2) == 0) {  // see comment in addInstance
            int classListIdx = getClassListIdxForClassId(arrayClassId);
            byte heapGenCode = (internalHeapInfo != null)? internalHeapInfo.genCodeForAddr(id) : (byte) 0;
            nObjsInGen[heapGenCode]++;
            int objPosInTable = objTableBuilder.addArray(classListIdx, objOfsInFile, numEls, heapGenCode);
            objIdToIdxInObjTable.put(id, objPosInTable);
            numObjArrays++;
            try {
                getClassStatsAtClassListIdx(classListIdx).numInstances++;
            } catch (Exception e) {
            }
            if (numPrimitveArrays + numObjArrays == Integer.MAX_VALUE) {
                System.err.println("Warning: the number of arrays exceeds 2^31.\n" +
                        "The results of dump analysis will likely be incomplete.");
                readCompleteStatus |= 2;
            }
        } else
            numSkippedObjectArrays++;
    }

    int getTotalNumObjs() {
        return numInstances + numObjArrays + numPrimitveArrays;
    }


    Heap build() {
        // Finds the highest generation code with at least one object: counts {5, 0, 3, 0} give 2.
        int maxGenWithObjs = 0;
        for (int i = 0; i < 4; i++) {
            if (nObjsInGen[i] > 0)
                maxGenWithObjs = i;
        }
        // Must run before the loop below; otherwise primitive array placeholders would be counted
        // as undefined classes and nulled.
        this.createPrimitiveArrClassesIfNeeded();
        int numDefinedClasses = 0;
        int numUndefinedClasses = 0;
        // A remaining ClassStats means objects named a class id that was never defined, so its
        // slot becomes null. A null slot, left by createPrimitiveArrClassesIfNeeded after moving a
        // class, becomes FAKE_CLASS.
        for (int i=0; i<classList.size(); i++) {
            Object obj = classList.get(i);
            if (obj != null) {
                if (obj instanceof JClass)
                    numDefinedClasses++;
                else {
                    numUndefinedClasses++;
                    classList.set(i, null);
                }
            } else {
                classList.set(i, JClass.FAKE_CLASS);
            }
        }
        if (numDefinedClasses == 0)
            throw new DumpCorruptedException("No class definitions found in the dump.");
        if (numUndefinedClasses > 0)
            System.err.println("Warning: dump may be corrupt! There are " + numUndefinedClasses +
                    " undefined classes in it.");
        // toArray into JClass[] works only because the loop left no ClassStats in the list.
        JClass[] classes = classList.toArray(new JClass[classList.size()]);
        HashMap<String, JClass> classNameToJClass = new HashMap<>(classes.length);
        // Slots nulled above become FAKE_CLASS here, so every classListIdx stored for an object
        // resolves to a JClass.
        for (int i=0; i<classes.length; i++)
            if (classes[i] == null) {
                System.err.println("Warning! Class with index " + i + " is undefined.");
                classes[i] = JClass.FAKE_CLASS;
            }

        // The first class of each name in slot order becomes the map entry; later classes with the
        // same name are chained to it with addNextVersion.
        for (JClass clazz : classes) {
            if (classNameToJClass.containsKey(clazz.name)) {
                JClass existingClazz = classNameToJClass.get(clazz.name);
                existingClazz.addNextVersion(clazz);
            } else {
                classNameToJClass.put(clazz.name, clazz);
            }
        }
        // Order matters: the file cache is sized by the table's object count, and layout detection
        // reads object ids through that cache. verifyObjLayout leaves the shared reference field
        // size at its last candidate, so it is set to the chosen value right after.
        ObjTable objTable = objTableBuilder.build(classes);
        HprofFileCache hprofFileCache = new HprofFileCache(hprofFile, hprofFileCacheSize, objTable.numObjs);
        byte[] pha = calculatePtrHeaderAlignSizes(objTable, hprofFileCache, classNameToJClass);
        JField.setReferenceFieldSize(pha[0]);
        HeapGCRoot[] roots = pruneGCRoots(gcRoots, objTable);
        return new Heap(hprofIdSize, pha[0], pha[1], pha[2],
                roots, objTable, objIdToIdxInObjTable, classes, classNameToJClass,
                threadStackBuilder.getJThreads(), hprofFileCache,
                numInstances, numPrimitveArrays, numObjArrays,  maxGenWithObjs, hprofFile.getName(), creationDate,
                readCompleteStatus, numSkippedInstances, numSkippedPrimitiveArrays, numSkippedObjectArrays);
    }


    /**
     * Returns the builder's own map rather than a copy, so callers see later additions.
     */
    HprofIdToIntMap getObjIdToIdxInObjTable() {
        return objIdToIdxInObjTable;
    }


    // --- private part
    private int getClassListIdxForClassId(long hprofClassId) {
        // Reserves a placeholder slot for a class id seen before its definition; addClass later
        // replaces it with the JClass and copies its count.
        int classListIdx = classIdToClassListIdx.get(hprofClassId);
        if (classListIdx == -1) {
            classListIdx = classList.size();
            classList.add(new ClassStats(null));  // to be filled when class def is encountered
            classIdToClassListIdx.put(hprofClassId, classListIdx);
        }
        return classListIdx;
    }

    private int getClassListIdxForPrimitiveArraySig(char primitiveSig) {
        int classListIdx = primitiveArraySigToClassIdx.get(primitiveSig);
        if (classListIdx == -1) {
            classListIdx = classList.size();
            classList.add(new ClassStats(null));
            primitiveArraySigToClassIdx.put(primitiveSig, classListIdx);
        }
        return classListIdx;
    }


    /**
     * Keeps only roots whose id is not a class id and is present in the object table. Class roots
     * and roots of unrecorded objects, including instances dropped by half skipping or by the
     * count limit, are left out.
     */
    private HeapGCRoot[] pruneGCRoots(ArrayList<HeapGCRoot> allRoots, ObjTable objTable) {
        ArrayList<HeapGCRoot> prunedRoots = new ArrayList<>(allRoots.size() / 10);
        for (HeapGCRoot root : allRoots) {
            int classListIdx = classIdToClassListIdx.get(root.id);
            if (classListIdx == -1) {  // not a class
                int idxInObjTable = objIdToIdxInObjTable.get(root.id);
                if (idxInObjTable != -1)   // sometimes GCRoots are declared of instances of objects not in the heap
                    prunedRoots.add(root);
            }
        }
        return prunedRoots.toArray(new HeapGCRoot[prunedRoots.size()]);
    }


    /**
     * An explicit size wins, and 4-byte ids imply 4-byte pointers. With 8-byte ids, a file under
     * 26 GiB (27,917,287,424 bytes) is assumed to use 4-byte pointers. The long cast keeps 26 *
     * 1024^3 from overflowing int.
     */
    private byte estimatePointerSizeFromFileSize() {
        long fileSize = hprofFile.length();
        if (explicitPointerSize > 0)
            return explicitPointerSize;
        if (hprofIdSize == 4)
            return 4;
        // else  -- hprofIdSize == 8
        if (fileSize < (long) 26 * 1024 * 1024 * 1024)
            return 4;
        else
            return 8;
    }


    // <ptrSize, objHeaderSize, objAlignment>
    private byte[] calculatePtrHeaderAlignSizes(ObjTable objTable, HprofFileCache hprofFileCache,
                                                Map<String, JClass> classNameToJClass) {
        // Alignment is always 8. An explicit 8-byte pointer gives a 16-byte header; an explicit
        // 4-byte pointer tries a 12-byte header and falls back to 8 if objects overlap.
        byte ptrSize;
        byte objHeaderSize;
        byte objAlignment = 8;
        if (explicitPointerSize > 0) {
            ptrSize = explicitPointerSize;
            if (explicitPointerSize == 8)
                objHeaderSize = 16;
            else {
                objHeaderSize = 12;
                if (!verifyObjLayout(ptrSize, objHeaderSize, objAlignment, objTable, hprofFileCache))
                    objHeaderSize = 8;
            }
        } else if (hprofIdSize == 4) {
            ptrSize = 4;
            JClass objectClz = classNameToJClass.get("java.lang.Object");
            // With 4-byte ids, the header size is 0 when java.lang.Object declares exactly two
            // instance fields and 8 otherwise; no layout check is made on this path.
            if (objectClz.getDeclaredInstanceFields().length == 2)
                objHeaderSize = 0;
            else
                objHeaderSize = 8;
        } else {  // hprofIdSize == 8. Analyze objTable to figure out pointer size.
            // Tries 8-byte pointers with 16-byte headers first, then 8 and 12 (compressed class
            // pointers only, JDK 15+ without compressed oops), and falls back to 4 and 12 when
            // objects would overlap.
            ptrSize = 8;
            objHeaderSize = 16;
            if (!verifyObjLayout(ptrSize, objHeaderSize, objAlignment, objTable, hprofFileCache)) {
                objHeaderSize = 12;
                if (!verifyObjLayout(ptrSize, objHeaderSize, objAlignment, objTable, hprofFileCache))
                    ptrSize = 4;
            }
        }
        return new byte[] { ptrSize, objHeaderSize, objAlignment };
    }

    /**
     * Tests a candidate layout by walking objects in allObjects order. Each object's id, taken as
     * its address, must lie at or past the previous object's id plus its computed size, and the
     * first overlap returns false. Only objects with more than two pointers count toward the 100
     * tested; if the table runs out first, the layout is accepted.
     */
    private boolean verifyObjLayout(byte ptrSize, byte objHeaderSize, byte objAlignment,
                                    ObjTable objTable, HprofFileCache hprofFileCache) {
        // calculateObjSize gets field sizes from JField, so the shared reference field size is set
        // to the candidate first.
        JField.setReferenceFieldSize(ptrSize);
        int objIdx = 0;
        long prevObjAddr = 0;
        long prevObjSize = 0;
        long[] objSizeAndNumPtrs = new long[2];
        for (JLazyReadObject obj : objTable.allObjects()) {
            long objAddr = obj.readId(hprofFileCache, hprofIdSize);
            // objIdx only grows on objects with more than two pointers, so no comparison is made
            // until after the first such object. For example, a previous object at 0x1000 sized 32
            // with 8-byte pointers overlaps a next object at 0x1018, while its 24-byte size with
            // 4-byte pointers fits.
            if (objIdx > 0 && (prevObjAddr + prevObjSize) > objAddr)
                return false;
            prevObjAddr = objAddr;
            calculateObjSize(obj, ptrSize, objHeaderSize, objAlignment, objSizeAndNumPtrs);
            prevObjSize = objSizeAndNumPtrs[0];
            if (objSizeAndNumPtrs[1] > 2)  // only objects with more than 2 ptrs count as tested
                objIdx++;
            if (objIdx >= 100)   // we tested 100 objects and they are OK
                break;
        }
        return true;
    }

    /**
     * Writes obj's candidate size and its pointer count into objSizeAndNumPtrs. For an instance,
     * field sizes are summed up the superclass chain and the header is added. Arrays add a 4-byte
     * length to the header plus the element bytes: 3 ints with a 12-byte header give 3*4 + 12 + 4
     * = 28 bytes before alignment. Other object kinds get size 0 and no pointers.
     */
    private void calculateObjSize(JLazyReadObject obj, byte ptrSize, byte objHeaderSize, byte objAlignment,
                                   long[] objSizeAndNumPtrs) {
        long objSize = 0;
        long numPtrsInObj = 0;
        if (obj instanceof JObject) {   // a regular instance
            JObject jObj = (JObject) obj;
            int unalignedFieldSize = 0;
            // Superclasses are not linked yet, so the class chain is followed by superclass id.
            for (JClass clazz = jObj.getClazz(); clazz != null; clazz = definedSuperclass(clazz)) {
                for (JField f : clazz.getDeclaredInstanceFields()) {
                    unalignedFieldSize += f.sizeInInstance();
                    if (f.isReference())
                        numPtrsInObj++;
                }
            }
            objSize = Heap.getAlignedObjectSize(unalignedFieldSize + objHeaderSize, objAlignment);
        } else if (obj instanceof JObjectArray) {
            JObjectArray jArr = (JObjectArray) obj;
            objSize = Heap.getAlignedObjectSize(((long)ptrSize) * jArr.length + objHeaderSize + 4,
                    objAlignment);
            // Every element of an object array counts as a pointer; primitive arrays add none.
            numPtrsInObj = jArr.length;
        } else if (obj instanceof JPrimitiveArray) {
            JPrimitiveArray jArr = (JPrimitiveArray) obj;
            objSize = Heap.getAlignedObjectSize(
                    ((long) jArr.getClazz().primitiveElementSize) * jArr.length + objHeaderSize + 4,
                    objAlignment);
        }
        objSizeAndNumPtrs[0] = objSize;
        objSizeAndNumPtrs[1] = numPtrsInObj;
    }

    /**
     * The superclass of a class defined in the dump, or null if it has none or it is not defined.
     */
    private JClass definedSuperclass(JClass clazz) {
        // A superclass id of 0 means none, and an id mapped to a ClassStats placeholder means the
        // superclass is undefined. A class naming itself is refused so that the loop in
        // calculateObjSize ends.
        int classListIdx = clazz.superclassId == 0 ? -1 : classIdToClassListIdx.get(clazz.superclassId);
        Object superclass = classListIdx == -1 ? null : classList.get(classListIdx);
        return superclass instanceof JClass && superclass != clazz ? (JClass) superclass : null;
    }

    /**
     * During reading, a slot holds either a placeholder ClassStats or a defined class, so counts
     * go to whichever is there.
     */
    private ClassStats getClassStatsAtClassListIdx(int classListIdx) {
        Object clazzOrStats = classList.get(classListIdx);
        if (clazzOrStats instanceof JClass)
            return ((JClass) clazzOrStats).getClassStats();
        else
            return (ClassStats) clazzOrStats;
    }


    /**
     * For each primitive signature whose slot still holds a placeholder, it looks for a class
     * named elementName + "[]" elsewhere in classList. If found, that class is reused and its old
     * slot is left null. Otherwise a class "[" + sig is created with id -1, no fields and
     * java.lang.Object's id as superclass id. Either way, the placeholder's count is copied in.
     */
    private void createPrimitiveArrClassesIfNeeded() {
        for (char primitiveSig : primitiveArraySigToClassIdx.keySet()) {
            int classListIdx = primitiveArraySigToClassIdx.get(primitiveSig);
            Object clazzOrClassStats = classList.get(classListIdx);
            if (clazzOrClassStats instanceof ClassStats) {  // no class definition yet, only its stats
                ClassStats oldClassStats = (ClassStats) clazzOrClassStats;
                String elementTypeName = JTypes.primitiveArrElementName(JTypes.primitiveSigId(primitiveSig));
                String arrClassName = elementTypeName + "[]";
                // insert class; first find whether the class is inserted maybe in another place in class list
                JClass clazz;
                int existingClassListIdx = findClassInClassList(arrClassName);
                if (existingClassListIdx != -1) {
                    clazz = (JClass) classList.get(existingClassListIdx);
                    classList.set(existingClassListIdx, null);  // replaced with JClass.FAKE_CLASS in build()
                } else {  // create primitive array class and add to the classList
                    clazz = new JClass(-1, "[" + primitiveSig, objectClazz.id, 0,
                            JClass.NO_FIELDS, JClass.NO_FIELDS, JClass.NO_VALUES, 0);
                }
                classList.set(classListIdx, clazz);
                clazz.getClassStats().numInstances = oldClassStats.numInstances;
            }
        }
    }

    /**
     * Linear scan that returns the first defined class with that exact name, or -1; placeholders
     * are skipped.
     */
    private int findClassInClassList(String className) {
        for (int i=0; i<classList.size(); i++) {
            Object obj = classList.get(i);
            if (obj instanceof JClass) {
                if (((JClass)obj).name.equals(className))
                    return i;
            }
        }
        return -1;
    }


}
