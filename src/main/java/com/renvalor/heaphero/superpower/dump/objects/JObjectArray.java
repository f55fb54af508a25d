package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.heaphero.superpower.dump.read.HprofFileCache;
import com.renvalor.heaphero.superpower.dump.read.TypeReader;

import java.nio.BufferUnderflowException;
import java.util.Arrays;

/**
 * Java array of objects.
 */
public class JObjectArray extends JLazyReadObject {

    /**
     * Length of the array.
     */
    public final int length;
    private static final JHeapObject[] EMPTY_JHEAPOBJ_ARRAY = new JHeapObject[0];

    /**
     * Only the length is kept in memory; the elements stay in the file until readElements is
     * called.
     */
    JObjectArray(JClass clazz, long ofsInHprofFile, int length, int idxInObjTable, ObjTable objTable) {
        super(clazz, ofsInHprofFile, idxInObjTable, objTable);
        this.length = length;
    }

    @Override
    public long getSize() {
        // Uses the heap's pointerSize, not the hprof id size, e.g. 3 elements with 4-byte pointers
        // and a 16-byte header give 28 bytes before alignment.
        return Heap.getAlignedObjectSize(clazz.heap.pointerSize * (long)length + clazz.heap.arrayHeaderSize, clazz.heap.objAlignment);
    }


    /**
     * Returns a new array on each call; reading past the end of the file becomes a
     * DumpCorruptedException carrying the hex id and offset.
     */
    public JHeapObject[] readElements() {
        if (length == 0) {
            return EMPTY_JHEAPOBJ_ARRAY;
        }
        Heap heap = clazz.heap;
        int idSize = heap.hprofPointerSize;
        HprofFileCache fileCache = heap.hprofFileCache;
        long ofsInFile = ofsInHprofFile + idSize + idSize + 4 + 4; // skip id, stack trace serial, length and array class id

        JHeapObject[] elements = new JHeapObject[length];
        try {
            // In the hprof file, the elements are the only contiguous data, so it makes sense
            // to import it in bulk. However, the arrays can be very large,
            // so it's not a good idea to import it all at once into memory in case few or none are needed.
            // So we use a buffer of at most one cache page to find a balance between import efficiency and memory usage.
            long sizeInBytes = elements.length * (long)idSize;
            byte[] buf = new byte[(int) Math.min(sizeInBytes, fileCache.pageSize)];
            long remainingSizeInBytes = sizeInBytes;

            int curElIdx = 0;
            while (remainingSizeInBytes > 0) {
                int bytesToRead = (int) Math.min(remainingSizeInBytes, buf.length);
                fileCache.get(ofsInFile, buf, bytesToRead);

                remainingSizeInBytes -= bytesToRead;
                ofsInFile += bytesToRead;
                // Each chunk is a multiple of idSize except possibly the last, and the chunk
                // lengths sum to length * idSize.
                int numElsInBuf = bytesToRead / idSize;

                int ofsInBuf = 0;
                int maxElIdx = curElIdx + numElsInBuf;
                for ( ; curElIdx < maxElIdx; curElIdx++) {
                    long objId = TypeReader.objectIdAt(ofsInBuf, buf, idSize);
                    ofsInBuf += idSize;
                    elements[curElIdx] = heap.getObjectForId(objId);
                }
            }
            return elements;
        }
        catch(BufferUnderflowException e) {
            throw new DumpCorruptedException("array size for object array with hprof ID " + Long.toHexString(readId())
                    + " at file offset " + this.ofsInHprofFile + " is " + ((long)length * idSize) + " bytes, which exceeds file size");
        }
    }

    @Override
    public String valueAsString() {
        return idAsString();
    }

    /**
     * Sorts an array of elements in the order in which they appear in the file.
     * Elements that are not read lazily from the file are placed after the others.
     */
    public static void sortElements(JHeapObject[] els, boolean ascending) {
        // Nothing to order for empty or single-element arrays.
        if (els.length <= 1) {
            return;
        }
        // Lazily read objects come first, ordered by file offset; all others go last in their
        // original relative order, because Arrays.sort on objects is stable.
        Arrays.sort(els, (el1, el2) -> {
            if (el1 instanceof JLazyReadObject) {
                if (!(el2 instanceof JLazyReadObject)) {
                    return -1;
                }
                // Long.signum turns the long difference into a valid int result without
                // truncation.
                int res = Long.signum(((JLazyReadObject) el1).ofsInHprofFile - ((JLazyReadObject) el2).ofsInHprofFile);
                // The direction flag only reverses the file-ordered group; the other objects stay
                // at the end either way.
                return ascending ? res : -res;
            } else {
                if (el2 instanceof JLazyReadObject) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    @Override
    public String toString() {
        return super.toString() + ", length = " + length;
    }


}
