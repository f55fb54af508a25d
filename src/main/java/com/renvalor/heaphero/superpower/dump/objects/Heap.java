package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.dump.read.HprofFileCache;
import com.renvalor.heaphero.superpower.support.HprofIdToIntMap;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Map;

public class Heap {
    public byte hprofPointerSize;
    /** The pointer size as recorded in the JVM where the heap dump was taken. */
    public byte pointerSize;
    /** Object header size as recorded in the JVM. */
    public byte objHeaderSize;
    /** Array header size as recorded / deduced. */
    public byte arrayHeaderSize;
    /** Object alignment as recorded / deduced in bytes. */
    public byte objAlignment;

    /** Array that stores info about the heap GC-roots */
    public HeapGCRoot[] gcRoots;

    /** The objects */
    public ObjTable objTable;
    public HprofIdToIntMap objIdToIdxInObjTable;
    public JClass[] classes;
    /** 
     * Mapping from the class name to its description. Class names are assumed to be unique.
     */
    public Map<String, JClass> classNameToJClass;
    /** Map from thread serial number to thread data */
    public Int2ObjectOpenHashMap<JThread> threadStacksTable;

    public HprofFileCache hprofFileCache;
    
    /** Number of instances */
    public int numInstances;
    /** Number of primitve arrays */
    public int numPrimitveArrays;
    /** Number of object arrays */
    public int numObjArrays;
    /** Total number of objects */
    public long totalNumObjects;
    /** Maximum generation number in which an object was used */
    public int maxGenWithObjs;
    /** A reference to {@link JClass} instance for java.lang.Class*/
    public JClass javaLangClass;
    /** A reference to {@link JClass} instance for java.lang.String*/
    public JClass javaLangStringClass;
    /** A reference to {@link JClass} instance for char[] */
    public JClass charArrayClass;

    /** The file name of hprof file from which this heap was created. */
    public String hprofFileName;
    /** The creation date */
    public long creationDate;

    public Long2ObjectOpenHashMap<JClass> classIdToJClass;

    /** A zero length byte array that is used whenever we need an empty byte[]. */
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Keeps the low 32 bits of a long id.
     */
    public static final long SMALL_ID_MASK = 0xFFFFFFFFL;

    public StringReader stringReader;
    public StringBuilderReader stringBuilderReader;
    
    public static final int READ_INCOMPLETE_TOO_MANY_INSTANCES_MASK = 0x01;
    public static final int READ_INCOMPLETE_TOO_MANY_ARRAYS_MASK = 0x02;

    /**
     * The read complete status. If 0, then the read is complete. Otherwise, the dump is too big.
     */
    private int readCompleteStatus;
    private long numSkippedInstances;
    private long numSkippedPrimitiveArrays;
    private long numSkippedObjectArrays;
    
    public Heap(byte hprofPointerSize, byte pointerSize, byte objHeaderSize, byte objAlignment, HeapGCRoot[] gcRoots,
            ObjTable objTable, HprofIdToIntMap objIdToIdxInObjTable, JClass[] classes, 
            Map<String, JClass> classNameToJClass, Int2ObjectOpenHashMap<JThread> threadStacksTable,
            HprofFileCache hprofFileCache, int numInstances, int numPrimitveArrays, int numObjArrays, 
            int maxGenWithObjs, String hprofFileName, long creationDate, int readCompleteStatus, 
            long numSkippedInstances, long numSkippedPrimitiveArrays, long numSkippedObjectArrays) {
        this.hprofPointerSize = hprofPointerSize;
        this.pointerSize = pointerSize;
        this.objHeaderSize = objHeaderSize;
        this.objAlignment = objAlignment;
        this.gcRoots = gcRoots;
        this.objTable = objTable;
        this.objIdToIdxInObjTable = objIdToIdxInObjTable;
        this.classes = classes;
        this.classNameToJClass = classNameToJClass;
        this.threadStacksTable = threadStacksTable;
        this.hprofFileCache = hprofFileCache;
        this.numInstances = numInstances;
        this.numPrimitveArrays = numPrimitveArrays;
        this.numObjArrays = numObjArrays;
        // Widened to long before adding, so the sum of three large int counts cannot overflow.
        this.totalNumObjects = (long) numInstances + numPrimitveArrays + numObjArrays;
        this.maxGenWithObjs = maxGenWithObjs;
        this.hprofFileName = hprofFileName;
        this.creationDate = creationDate;

        // deduce the arrayHeaderSize
        int jlObjectFieldsSize = classNameToJClass.get("java.lang.Object").getSizeOfDeclaredFieldsInInstance();
        // Requires a "java.lang.Object" entry in classNameToJClass. The array header is the object
        // header, plus Object's declared fields, plus a 4-byte length. Example: a 12-byte header
        // and no Object fields gives 16.
        this.arrayHeaderSize = (byte) (objHeaderSize + jlObjectFieldsSize + 4);
        
        // record some important JClass values, for quick access
        javaLangClass = classNameToJClass.get("java.lang.Class");
        javaLangStringClass = classNameToJClass.get("java.lang.String");
        charArrayClass = classNameToJClass.get("[C");
        
        // initialize the classIdToJClass mapping
        classIdToJClass = new Long2ObjectOpenHashMap<>(classes.length);
        // Filled before any class finishes initialization, so the mapping is complete when each
        // class receives this heap.
        for (JClass clazz : classes) {
            classIdToJClass.put(clazz.readId(), clazz);
        }
        
        // finish initializing the classes
        for (JClass clazz : classes) {
            clazz.finishInitialization(this);
        }
        
        // create some helpers
        stringReader = new StringReader(this);
        stringBuilderReader = new StringBuilderReader(this);
        
        this.readCompleteStatus = readCompleteStatus;
        this.numSkippedInstances = numSkippedInstances;
        this.numSkippedPrimitiveArrays = numSkippedPrimitiveArrays;
        this.numSkippedObjectArrays = numSkippedObjectArrays;
        
        // Skipped arrays alone, with status 0, print no warning.
        if (readCompleteStatus != 0 || numSkippedInstances > 0) {
            System.err.println("Warning: the dump is too big");
            System.err.format("Skipped %d ordinary instances, %d primitive arrays and %d object arrays", 
                    numSkippedInstances, numSkippedPrimitiveArrays, numSkippedObjectArrays);
        }
    }

    public JClass getClassForName(String name) {
        return classNameToJClass.get(name);
    }

    /**
     * Resolves an object id in a single place, so that callers don't have to deal with ids that
     * cannot be resolved: for those a new {@link JUnresolvedObj} is returned.
     * 
     * @param id
     *            the object ID
     * @return {@code null} for id 0, otherwise the object or class with this id, or a new
     *         {@link JUnresolvedObj} if there is none
     */
    public JHeapObject getObjectForId(long id) {
        // Id 0 is the null reference.
        if (id == 0) {
            return null;
        }
        // -1 means the id is not in the object table. Classes are then looked up by id.
        int objOfsInTable = objIdToIdxInObjTable.get(id);
        if (objOfsInTable != -1) {
            return objTable.getObject(objOfsInTable);
        }

        JClass clazz = classIdToJClass.get(id);
        // Unresolved ids get a new JUnresolvedObj on every call. Two lookups of the same id return
        // distinct objects.
        return (clazz != null) ? clazz : new JUnresolvedObj(id);
    }

    public boolean isVisitedObjAtIdx(int objIdx) {
        return objTable.isVisited(objIdx);
    }

    public JLazyReadObject getObjectForObjTableIdx(int objTableIdx) {
        return objTable.getObject(objTableIdx);
    }
    
    public JClass getClassOfObjectAtObjTableIdx(int objTableIdx) {
        return objTable.getClassOfObjAtIdx(objTableIdx);
    }

    public Iterable<JLazyReadObject> allObjects() {
        return objTable.allObjects();
    }

    public Iterable<JLazyReadObject> unvisitedObjects() {
        return objTable.unvisitedObjects();
    }

    public ObjIteratorByIdx allInstancesAsIndices() {
        return objTable.new AllObjIteratorByIdx(false);
    }

    public ObjIteratorByIdx allArraysAsIndices() {
        return objTable.new AllObjIteratorByIdx(true);
    }

    public void close() {
        hprofFileCache.close();
    }

    public long getHprofFileSize() {
        return hprofFileCache.fileSize;
    }

    public long getHprofFileCacheSize() {
        return hprofFileCache.cacheSize;
    }

    /**
     * objAlignment must be a power of two for the masks to work. Example: size 17 with alignment 8
     * gives 17 & 7 = 1, so (17 & ~7) + 8 = 24. A size of 16 is returned unchanged.
     */
    public static long getAlignedObjectSize(long size, int objAlignment) {
        if ((size & (objAlignment - 1)) == 0) {
            return size;
        }
        return (size & ~(objAlignment - 1)) + objAlignment;
    }

    public String getObjLayoutReport() {
        String res = String.format("Total objects: %,d", totalNumObjects) + "\nHeap pointer size: ";
        // 4-byte pointers with an 8-byte header are reported as 32-bit mode. With a 12-byte header
        // they are 64-bit mode with 4-byte references. Every other combination reports 8 bytes.
        if (pointerSize == 4 && objHeaderSize == 8) {
            return res + 4 + " bytes in 32-bit mode";
        } else if (pointerSize == 4 && objHeaderSize == 12) {
            return res + 4 + " bytes in 64-bit mode";
        } else {
            return res + 8 + " bytes in 64-bit mode";
        }
    }
    
    /**
     * Leaves every field at its default, so none of the derived setup above runs.
     */
    public Heap() {
    }
}
