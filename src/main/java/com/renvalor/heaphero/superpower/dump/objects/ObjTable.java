/*
 * Compact index of every heap object found in an HPROF file, packed into 1M-int chunks instead of
 * per-object Java objects. While parsing, Builder appends one 3-word entry per instance and one
 * 4-word entry per array and hands back a 1-based index whose MSB marks arrays; build then freezes
 * the chunks together with the class array. Callers pass that encoded index to getObject or
 * getClassOfObjAtIdx to get lazily read objects. Traversal code keeps visited flags and an
 * internal id in each entry's tag word, and the iterators walk all instances first, then all
 * arrays.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import java.util.ArrayList;
import java.util.Iterator;

public class ObjTable {
    /**
     * Masks a sign-extended int back to its unsigned 32-bit value when widening to long.
     */
    public static final long LONG_LOW_WORD_MASK  = 0xFFFFFFFFL;

    /**
     * Instances plus arrays, fixed once build runs.
     */
    public final int numObjs;

    /** Each object index is an int. The MSB is set if the object is an array. The other 31 bits
     *  contain the object counter for either instances or arrays, whichever the object is.
     */
    private final int numInsts, numArrs;
    /**
     * Chunks of CHUNK_SIZE ints, 3 words per instance: low 32 bits of the file offset, the packed
     * high word, and the tag word.
     */
    private final int[][] instData;
    /**
     * Same first three words as instances plus the element count in word 3, so 4 words per array.
     */
    private final int[][] arrData;
    /**
     * Indexed by the class index kept in bits 9 and up of each entry's high word.
     */
    private final JClass[] classes;
    /** When disabled, {@link #setVisitedIfNot(int)} and {@link #setVisitedAsImplIfNot(int)} always
     *  return true and {@link #isVisitedAsImpl(int)} always returns false. */
    private boolean objVisitedChecksEnabled = true;

    // Encoded object index uses the MSB bit to mark arrays
    private static final int ARRAY_MASK = 0x80000000; // This means that the object IS an array
    /**
     * Clears the array flag, leaving the 31-bit 1-based counter.
     */
    private static final int NEG_ARRAY_MASK = 0x7FFFFFFF;

    // The high word of the index entry keeps the high bits of the object offset in its lowest bits
    private static final int OBJ_OFS_HIGH_BITS_NUM = 6;
    /**
     * Class index sits in bits 9..31 of the high word and is read with an unsigned shift, so up to
     * 2^23 classes fit.
     */
    private static final int CLASS_IDX_SHIFT = 9;
    private static final int UNUSED_BIT_MASK = 0x40;
    // 2 bits for heap gen code & 6 bits for obj ofs = 8 bits
    private static final int HEAP_GEN_SHIFT = 7;
    /**
     * Bits 7 and 8, i.e. 0x180, hold a 2-bit generation code from 0 to 3.
     */
    private static final int HEAP_GEN_BIT_MASK = 0x3 << HEAP_GEN_SHIFT;
    /**
     * 0x3F: six high offset bits on top of the 32-bit low word give 38-bit file offsets.
     */
    private static final int OBJ_OFS_HIGH_BITS_MASK = (1 << OBJ_OFS_HIGH_BITS_NUM) - 1;

    private static final int CHUNK_SIZE_BITS_USED = 20; // 2^20 = 1M
    /**
     * 1,048,576 ints, i.e. 4 MiB per chunk.
     */
    private static final int CHUNK_SIZE = 1 << CHUNK_SIZE_BITS_USED;

    /**
     * INST_PER_CHUNK is 1,048,576 / 3 = 349,525, so the last word of each instance chunk stays
     * unused; Builder.addInstance switches chunks at exactly that count.
     */
    private static final int WORDS_PER_INST = 3; // offset low word, class idx | gen | offset high bits,
                                                 // tag word
    private static final int INST_PER_CHUNK  = CHUNK_SIZE / WORDS_PER_INST;

    /**
     * 2^18 = 262,144 arrays per chunk, which lets array lookups use shifts and masks instead of
     * division.
     */
    private static final int ARRS_PER_CHUNK_BITS = CHUNK_SIZE_BITS_USED - 2; // We need 4 words per entry
    /**
     * Low 18 bits pick the slot within a chunk; shifting left by 2 turns the slot into a word
     * offset.
     */
    private static final int ARRS_PER_CHUNK_BIT_MASK = (1 << ARRS_PER_CHUNK_BITS) - 1;

    // Word indices within triple/quadruple
    private static final int HIGH_WORD_OFS = 1;
    /**
     * For arrays the length follows the tag word at word offset 3.
     */
    private static final int TAG_WORD_OFS = 2;

    // MSB is used as the visited flag: if it is 1, the object is already visited => second bit
    // indicates if object was visited in implementation
    private static final int VISITED_MASK      = 0x80000000;
    private static final int VISITED_IMPL_MASK = 0x40000000;
    /**
     * The remaining 30 low bits of the tag word carry the internal id.
     */
    private static final int INTERNAL_ID_MASK = ~(VISITED_MASK | VISITED_IMPL_MASK);

    /**
     * Only Builder.build creates tables.
     */
    private ObjTable(int[][] instData, int[][] arrData, JClass[] classes, int numInsts, int numArrs) {
        this.instData = instData;
        this.arrData = arrData;
        this.classes = classes;
        this.numInsts = numInsts;
        this.numArrs = numArrs;
        this.numObjs = numInsts + numArrs;
    }

    /**
     * Example: 0x80000001 is the first array, 0-based index 0, chunk 0, word 0; instance index
     * 349,526 becomes 0-based 349,525, which is chunk 1, word 0.
     */
    public JLazyReadObject getObject(int encodedObjIdxInTable) {
        boolean isArray = (encodedObjIdxInTable & ARRAY_MASK) != 0;
        int objIdxInTable = (encodedObjIdxInTable & NEG_ARRAY_MASK) - 1; // 1-based => 0-based

        int[][] data = isArray? arrData : instData;
        int[] chunk = data[isArray? (objIdxInTable >> ARRS_PER_CHUNK_BITS) :
                                    (objIdxInTable / INST_PER_CHUNK)];
        int curOfs = isArray? ((objIdxInTable & ARRS_PER_CHUNK_BIT_MASK) << 2) :
                              ((objIdxInTable % INST_PER_CHUNK) * WORDS_PER_INST);

        int classAndOfsLoWord = chunk[curOfs++];
        int classAndOfsHiWord = chunk[curOfs++];
        // Joins the unsigned low word with the six high bits into the full file offset.
        long objOfsInFile = ((long) classAndOfsLoWord & LONG_LOW_WORD_MASK) |
                            ((long) (classAndOfsHiWord & OBJ_OFS_HIGH_BITS_MASK) << 32);
        // Unsigned shift keeps a class index in the top bits from sign-extending.
        int classIdx = classAndOfsHiWord >>> CLASS_IDX_SHIFT;
        JClass clazz = classes[classIdx];
        if (isArray) {
            // curOfs already points past the low and high words, so +1 skips the tag word to reach
            // the element count.
            int length = chunk[curOfs+1];
            // Only single-dimension primitive arrays become JPrimitiveArray; object arrays and
            // multi-dimensional arrays become JObjectArray.
            if (clazz.isSingleDimPrimitiveArray()) {
                return new JPrimitiveArray(clazz, objOfsInFile, length, encodedObjIdxInTable, this);
            } else {
                return new JObjectArray(clazz, objOfsInFile, length, encodedObjIdxInTable, this);
            }
        } else {
            return new JObject(clazz, objOfsInFile, encodedObjIdxInTable, this);
        }
    }

    /**
     * Reads only the high word, so no object is allocated; useful when only the type is needed.
     */
    public JClass getClassOfObjAtIdx(int encodedObjIdxInTable) {
        boolean isArray = (encodedObjIdxInTable & ARRAY_MASK) != 0;
        int objIdxInTable = (encodedObjIdxInTable & NEG_ARRAY_MASK) - 1; // 1-based => 0-based

        int[][] data = isArray ? arrData : instData;
        int[] chunk = data[isArray ? (objIdxInTable >> ARRS_PER_CHUNK_BITS) :
                (objIdxInTable / INST_PER_CHUNK)];
        int curOfs = isArray ? ((objIdxInTable & ARRS_PER_CHUNK_BIT_MASK) << 2) :
                ((objIdxInTable % INST_PER_CHUNK) * WORDS_PER_INST);

        int classAndOfsHiWord = chunk[curOfs + HIGH_WORD_OFS];
        int classIdx = classAndOfsHiWord >>> CLASS_IDX_SHIFT;
        return classes[classIdx];
    }

    public void setObjVisitedChecks(boolean enabled) {
        objVisitedChecksEnabled = enabled;
    }

    /**
     * Extracts the 2-bit code stored by Builder, a value from 0 to 3.
     */
    byte heapGenCode(int objIdxInTable) {
        boolean isArray = (objIdxInTable & ARRAY_MASK) != 0;
        objIdxInTable = (objIdxInTable & NEG_ARRAY_MASK) - 1; // 1-based => 0-based

        int[][] data = isArray ? arrData : instData;
        int[] chunk = data[isArray ? (objIdxInTable >> ARRS_PER_CHUNK_BITS) :
                (objIdxInTable / INST_PER_CHUNK)];
        int startOfsInChunk = isArray ? ((objIdxInTable & ARRS_PER_CHUNK_BIT_MASK) << 2) :
                ((objIdxInTable % INST_PER_CHUNK) * WORDS_PER_INST);
        return (byte) ((chunk[startOfsInChunk + HIGH_WORD_OFS] & HEAP_GEN_BIT_MASK) >> HEAP_GEN_SHIFT);
    }

    /**
     * Unlike the other visited methods, this ignores objVisitedChecksEnabled and always reads the
     * real bit.
     */
    boolean isVisited(int objIdxInTable) {
        boolean isArray = (objIdxInTable & ARRAY_MASK) != 0;
        objIdxInTable = (objIdxInTable & NEG_ARRAY_MASK) - 1; // 1-based => 0-based

        int[][] data = isArray ? arrData : instData;
        int[] chunk = data[isArray ? (objIdxInTable >> ARRS_PER_CHUNK_BITS) :
                                     (objIdxInTable / INST_PER_CHUNK)];
        int startOfsInChunk = isArray ? ((objIdxInTable & ARRS_PER_CHUNK_BIT_MASK) << 2) :
                                        ((objIdxInTable % INST_PER_CHUNK) * WORDS_PER_INST);
        return (chunk[startOfsInChunk + TAG_WORD_OFS] & VISITED_MASK) != 0;
    }

    /**
     * Returns true for the first caller that marks the object and false afterwards. Reading and
     * setting happen under the chunk's lock so two threads marking the same object cannot both see
     * it as unvisited. Only the visited bit is checked here; the impl bit does not count.
     */
    boolean setVisitedIfNot(int objIdxInTable) {
        if (!objVisitedChecksEnabled) return true;

        boolean isArray = (objIdxInTable & ARRAY_MASK) != 0;
        objIdxInTable = (objIdxInTable & NEG_ARRAY_MASK) - 1; // 1-based => 0-based

        int[][] data = isArray ? arrData : instData;
        int[] chunk = data[isArray ? (objIdxInTable >> ARRS_PER_CHUNK_BITS) :
                                     (objIdxInTable / INST_PER_CHUNK)];
        int startOfsInChunk = isArray ? ((objIdxInTable & ARRS_PER_CHUNK_BIT_MASK) << 2) :
                                        ((objIdxInTable % INST_PER_CHUNK) * WORDS_PER_INST);
        int tagOfs = startOfsInChunk + TAG_WORD_OFS;
        synchronized(chunk) {
            // Already visited?
            boolean notVisited = (chunk[tagOfs] & VISITED_MASK) == 0;

            // Set visited bit, keeping the other bits
            chunk[tagOfs] |= VISITED_MASK;
            return notVisited;
        }
    }

    /** Returns whether the object is marked as visited as impl; always false when visited
     *  checks are disabled. */
    boolean isVisitedAsImpl(int objIdxInTable) {
        if (!objVisitedChecksEnabled) return false;

        boolean isArray = (objIdxInTable & ARRAY_MASK) != 0;
        objIdxInTable = (objIdxInTable & NEG_ARRAY_MASK) - 1; // 1-based => 0-based

        int[][] data = isArray ? arrData : instData;
        int[] chunk = data[isArray ? (objIdxInTable >> ARRS_PER_CHUNK_BITS) :
                                     (objIdxInTable / INST_PER_CHUNK)];
        int startOfsInChunk = isArray ? ((objIdxInTable & ARRS_PER_CHUNK_BIT_MASK) << 2) :
                                        ((objIdxInTable % INST_PER_CHUNK) * WORDS_PER_INST);
        return (chunk[startOfsInChunk + TAG_WORD_OFS] & VISITED_IMPL_MASK) != 0;
    }

    /**
     * Sets only the impl bit, leaves the visited bit untouched, and runs whether or not checks are
     * enabled.
     */
    void setVisitedAsImpl(int objIdxInTable) {
        boolean isArray = (objIdxInTable & ARRAY_MASK) != 0;
        objIdxInTable = (objIdxInTable & NEG_ARRAY_MASK) - 1; // 1-based => 0-based

        int[][] data = isArray ? arrData : instData;
        int[] chunk = data[isArray ? (objIdxInTable >> ARRS_PER_CHUNK_BITS) :
                                     (objIdxInTable / INST_PER_CHUNK)];
        int startOfsInChunk = isArray ? ((objIdxInTable & ARRS_PER_CHUNK_BIT_MASK) << 2) :
                                        ((objIdxInTable % INST_PER_CHUNK) * WORDS_PER_INST);
        chunk[startOfsInChunk + TAG_WORD_OFS] |= VISITED_IMPL_MASK; // IMPL bit
    }

    /**
     * Returns true only when neither bit was set before, and it sets only the impl bit. A later
     * setVisitedIfNot on the same object therefore still returns true once.
     */
    boolean setVisitedAsImplIfNot(int objIdxInTable) {
        if (!objVisitedChecksEnabled) return true;

        boolean isArray = (objIdxInTable & ARRAY_MASK) != 0;
        objIdxInTable = (objIdxInTable & NEG_ARRAY_MASK) - 1; // 1-based => 0-based

        int[][] data = isArray ? arrData : instData;
        int[] chunk = data[isArray ? (objIdxInTable >> ARRS_PER_CHUNK_BITS) :
                                     (objIdxInTable / INST_PER_CHUNK)];
        int startOfsInChunk = isArray ? ((objIdxInTable & ARRS_PER_CHUNK_BIT_MASK) << 2) :
                                        ((objIdxInTable % INST_PER_CHUNK) * WORDS_PER_INST);
        int tagOfs = startOfsInChunk + TAG_WORD_OFS;
        synchronized(chunk) {
            // Already visited?
            boolean notVisited = ((chunk[tagOfs] & VISITED_MASK) == 0);
            boolean notVisitedAsImpl = ((chunk[tagOfs] & VISITED_IMPL_MASK) == 0);

            // Set visited as impl anyway
            chunk[tagOfs] |= VISITED_IMPL_MASK;
            return (notVisited && notVisitedAsImpl);
        }
    }

    /**
     * Strips the two flag bits and returns the 30-bit id; it is 0 until setInternalId runs.
     */
    int getInternalId(int objIdxInTable) {
        boolean isArray = (objIdxInTable & ARRAY_MASK) != 0;
        objIdxInTable = (objIdxInTable & NEG_ARRAY_MASK) - 1; // 1-based => 0-based

        int[][] data = isArray ? arrData : instData;
        int[] chunk = data[isArray ? (objIdxInTable >> ARRS_PER_CHUNK_BITS) :
                                     (objIdxInTable / INST_PER_CHUNK)];
        int startOfsInChunk = isArray ? ((objIdxInTable & ARRS_PER_CHUNK_BIT_MASK) << 2) :
                                        ((objIdxInTable % INST_PER_CHUNK) * WORDS_PER_INST);
        return chunk[startOfsInChunk + TAG_WORD_OFS] & INTERNAL_ID_MASK;
    }

    /**
     * The id is OR-ed in, so it reads back intact only if it fits in 30 bits and no id was set
     * before. For example, setting 5 and then 2 reads back 7.
     */
    void setInternalId(int objIdxInTable, int id) {
        boolean isArray = (objIdxInTable & ARRAY_MASK) != 0;
        objIdxInTable = (objIdxInTable & NEG_ARRAY_MASK) - 1; // 1-based => 0-based

        int[][] data = isArray ? arrData : instData;
        int[] chunk = data[isArray ? (objIdxInTable >> ARRS_PER_CHUNK_BITS) :
                                     (objIdxInTable / INST_PER_CHUNK)];
        int startOfsInChunk = isArray ? ((objIdxInTable & ARRS_PER_CHUNK_BIT_MASK) << 2) :
                                        ((objIdxInTable % INST_PER_CHUNK) * WORDS_PER_INST);
        chunk[startOfsInChunk + TAG_WORD_OFS] |= id;
    }

    /**
     * Inner class that reads numInsts and numArrs of its enclosing table; it yields the encoded
     * indices 1..total for one kind of object.
     */
    class AllObjIteratorByIdx implements ObjIteratorByIdx {
        final boolean arrays;
        final int numWordsInObj;
        final int totalObjs;
        int curObjGlobalIdx;

        AllObjIteratorByIdx(boolean arrays) {
            this.arrays = arrays;
            this.numWordsInObj = arrays ? 4 : 3;
            this.totalObjs = arrays ? numArrs : numInsts;
        }

        @Override
        public boolean hasNext() {
            return curObjGlobalIdx < totalObjs;
        }

        /** Returns the encoded (MSB set if array) ID (1-based) of the next object */
        @Override
        public int nextObjIdx() {
            // Pre-increment makes the first index 1, matching what Builder returned.
            int result = ++curObjGlobalIdx;
            if (arrays) result |= ARRAY_MASK;
            return result;
        }
    }

    /**
     * Each iterator() call starts a fresh walk: every instance in insertion order, then every
     * array.
     */
    public Iterable<JLazyReadObject> allObjects() {
        return () -> {
            class ObjIterator implements Iterator<JLazyReadObject> {
                private final AllObjIteratorByIdx instIter = new AllObjIteratorByIdx(false);
                private final AllObjIteratorByIdx arrIter  = new AllObjIteratorByIdx(true);
                private AllObjIteratorByIdx curIter        = instIter;

                @Override
                public boolean hasNext() {
                    // Switches from instances to arrays once; after that an exhausted array
                    // iterator ends the walk.
                    if (!curIter.hasNext() && curIter == instIter) {
                        curIter = arrIter;
                    }
                    return curIter.hasNext();
                }

                @Override
                public JLazyReadObject next() {
                    // Relies on hasNext having switched to the array iterator once instances run
                    // out.
                    return getObject(curIter.nextObjIdx());
                }
            }
            return new ObjIterator();
        };
    }

    /** Iterates over objects not visited yet */
    public Iterable<JLazyReadObject> unvisitedObjects() {
        return () -> {
            class ObjIterator implements Iterator<JLazyReadObject> {
                private final AllObjIteratorByIdx instIter = new AllObjIteratorByIdx(false);
                private final AllObjIteratorByIdx arrIter  = new AllObjIteratorByIdx(true);
                private AllObjIteratorByIdx curIter        = instIter;
                private int lastObjIdx;

                @Override
                public boolean hasNext() {
                    // Loops past visited objects; returns false once both iterators are exhausted.
                    do {
                        if (!curIter.hasNext() && curIter == instIter)
                            curIter = arrIter;
                        if (!curIter.hasNext())
                            return false;
                        lastObjIdx = curIter.nextObjIdx();
                    } while (isVisited(lastObjIdx));
                    return true;
                }

                @Override
                public JLazyReadObject next() {
                    return getObject(lastObjIdx);
                }
            }
            return new ObjIterator();
        };
    }

    /**
     * Accumulates entries during parsing; each chunk is allocated at full size up front.
     */
    public static class Builder {
        private final ArrayList<int[]> instChunksAsList = new ArrayList<>();
        private final ArrayList<int[]> arrChunksAsList  = new ArrayList<>();
        private int ofsInCurInstChunk;
        private int ofsInCurArrChunk;
        private int curGlobalInstIdx;
        private int curGlobalArrIdx;
        private int[] curInstChunk;
        private int[] curArrChunk;

        /**
         * Files over 2^37 bytes (128 GiB) are rejected. One chunk of each kind is created at once,
         * so an empty table still has one instance chunk and one array chunk.
         */
        public Builder(long hprofFileSize) {
            if (hprofFileSize > (1L << 37)) {
                throw new RuntimeException("HPROF file is too big");
            }

            addInstChunk();
            addArrChunk();
        }

        /** Returns the object idx in the table, (1-based) */
        public int addInstance(int classIdx, long objOfsInFile, byte heapGenCode) {
            // Opens a new chunk when a 3-word entry would no longer fit, giving 349,525 entries
            // per chunk to match INST_PER_CHUNK.
            if (ofsInCurInstChunk > CHUNK_SIZE - 3) addInstChunk();

            addClassOfsAndGen(curInstChunk, ofsInCurInstChunk, classIdx, objOfsInFile, heapGenCode);
            ofsInCurInstChunk += 3;
            return ++curGlobalInstIdx;
        }

        /** Returns the encoded (MSB set for arrays) object idx in the table (1-based) */
        public int addArray(int classIdx, long objOfsInFile, int numEls, byte heapGenCode) {
            // The 4-word threshold gives exactly 262,144 arrays per chunk, matching
            // ARRS_PER_CHUNK_BITS.
            if (ofsInCurArrChunk > CHUNK_SIZE - 4) addArrChunk();

            addClassOfsAndGen(curArrChunk, ofsInCurArrChunk, classIdx, objOfsInFile, heapGenCode);
            ofsInCurArrChunk += 3;
            // Skips the tag word, which stays zero from allocation, and stores the element count
            // in word 3.
            curArrChunk[ofsInCurArrChunk++] = numEls;
            // ++ binds first, so the counter is incremented and then flagged as an array.
            return ++curGlobalArrIdx | ARRAY_MASK;
        }

        /**
         * classes must cover every classIdx passed to addInstance and addArray, because getObject
         * indexes it directly.
         */
        public ObjTable build(JClass[] classes) {
            int[][] instData = instChunksAsList.toArray(new int[instChunksAsList.size()][]),
                    arrData  = arrChunksAsList.toArray(new int[arrChunksAsList.size()][]);
            return new ObjTable(instData, arrData, classes, curGlobalInstIdx, curGlobalArrIdx);
        }

        private void addInstChunk() {
            curInstChunk = new int[CHUNK_SIZE];
            instChunksAsList.add(curInstChunk);
            ofsInCurInstChunk = 0;
        }

        private void addArrChunk() {
            curArrChunk = new int[CHUNK_SIZE];
            arrChunksAsList.add(curArrChunk);
            ofsInCurArrChunk = 0;
        }

        /**
         * Expects classIdx below 2^23 and heapGenCode from 0 to 3; wider values would overlap
         * neighbouring fields. Example: offset 0x1_0000_0010, class 5, gen 2 gives low word 0x10
         * and high word 1 | 0xA00 | 0x100 = 0xB01.
         */
        private void addClassOfsAndGen(int[] curChunk, int ofsInCurChunk, int classIdx,
                                       long objOfsInFile, byte heapGenCode) {
            curChunk[ofsInCurChunk] = (int) objOfsInFile;
            curChunk[++ofsInCurChunk] = (int) (objOfsInFile >> 32) |
                                        (classIdx << CLASS_IDX_SHIFT) |
                                        (heapGenCode << HEAP_GEN_SHIFT);
        }
    }
}
