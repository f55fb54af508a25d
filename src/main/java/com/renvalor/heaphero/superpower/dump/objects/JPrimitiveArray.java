package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.dump.read.DumpCorruptedException;
import com.renvalor.heaphero.superpower.dump.read.HprofFileCache;
import com.renvalor.heaphero.superpower.dump.read.TypeReader;
import com.renvalor.heaphero.superpower.support.JTypes;

import java.nio.BufferUnderflowException;
import java.util.Arrays;

/**
 * Java array of a primitive type.
 */
public class JPrimitiveArray extends JLazyReadObject {

    /**
     * Length of the array.
     */
    public final int length;

    JPrimitiveArray(JClass clazz, long ofsInHprofFile, int length,  int idxInObjTable, ObjTable objTable) {
        super(clazz, ofsInHprofFile, idxInObjTable, objTable);
        this.length = length;
    }

    @Override
    public long getSize() {
        // Shallow size is the element width times the length plus the array header, then aligned
        // to objAlignment.
        return Heap.getAlignedObjectSize(clazz.primitiveElementSize * (long)length + clazz.heap.arrayHeaderSize, clazz.heap.objAlignment);
    }

    /**
     * The runtime type depends on the element type, e.g. int[] or char[]; callers must cast
     * accordingly.
     */
    public Object readElements() {
        return doReadElements();
    }

    /**
     * Returns the signature id of the element type (0 = boolean, 1 = byte, 2 = char, 3 = short,
     * 4 = int, 5 = float, 6 = long, 7 = double).
     */
    public int elementTypeSigId() {
        return clazz.primitiveArrSigId;
    }

    public byte elementSize() {
        return clazz.primitiveElementSize;
    }

    @Override
    public String valueAsString() {
        // All elements are read even though at most 20 of them are printed.
        Object elements = readElements();
        int numElsToPrint = Math.min(length, 20);
        StringBuilder buf = new StringBuilder(100);
        buf.append(JTypes.primitiveArrElementName(elementTypeSigId())).append("[").append(length).append("]");
        buf.append("(").append(makeElsString(elements, numElsToPrint, ", "));
        // An ellipsis marks that elements were left out.
        if (numElsToPrint < length) {
            buf.append(", ...");
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Calculates the number of elements whose bytes in the file are all zero.
     * Returns an array with two elements: the number of zero elements at the end of the array,
     * and the total number of zero elements.
     */
    public int[] getNumZeroes() {
        Heap heap = clazz.heap;
        HprofFileCache fileCache =  heap.hprofFileCache;
        final int elSize = elementSize();
        final long sizeInBytes = elSize * (long)length;
        // Skips object id, stack trace serial, length and the one-byte element type, giving the
        // first element byte.
        final long startOfsInFile = ofsInHprofFile + heap.hprofPointerSize + 4 + 4 + 1/*type*/;
        // The scan goes backwards so trailing zeros are counted before the first non-zero byte is
        // seen.
        final long endOfsInFile = startOfsInFile + sizeInBytes;

        long zeroTrailingBytes = 0;
        int zeroEls = 0;
        int idxInCurEl = 0;
        int curElZeroBytes = 0;
        boolean hasTrailingBytes = true;

        // In the hprof file, the elements are the only contiguous data, so it makes sense
        // to import it in bulk. However, the arrays can be very large,
        // so it's not a good idea to import it all at once into memory.
        // So we use a buffer of at most one cache page and scan the array backwards, chunk by chunk.
        byte[] buf = new byte[(int) Math.min(sizeInBytes, fileCache.pageSize)];
        // The first chunk read is the last one of the array; an empty array makes buf and
        // bytesToRead zero, so nothing is read.
        long ofsInFile = endOfsInFile - buf.length;
        int bytesToRead = buf.length;
        while (bytesToRead > 0) {
            fileCache.get(ofsInFile, buf, bytesToRead);
			for (int bufIdx = bytesToRead -1; bufIdx >= 0; bufIdx--) {
                if (buf[bufIdx] == 0) {
					curElZeroBytes++;
					// Once any non-zero byte has been seen from the end, no later byte counts as
					// trailing.
					if (hasTrailingBytes) {
						zeroTrailingBytes++;
					}
				} else {
					hasTrailingBytes = false;
				}
                // Element boundaries are counted from the end across chunk boundaries; this works
                // because the array size is a multiple of elSize.
                idxInCurEl++;
                if (idxInCurEl == elSize) {
                    if (curElZeroBytes == elSize) {
						zeroEls++;
					}
                    curElZeroBytes = 0;
                    idxInCurEl = 0;
                }
            }
            // Steps back by one whole chunk while it still fits after the array start.
            if (ofsInFile - buf.length >= startOfsInFile) {
                ofsInFile -= buf.length;
                continue;
            }
            // The remaining partial chunk is read from the array start, e.g. 10000 bytes with
            // 4096-byte pages read 4096, 4096, then 1808; the next pass gets 0 and stops.
            bytesToRead = (int) (ofsInFile - startOfsInFile);
            ofsInFile = startOfsInFile;
        }
        // Trailing bytes are divided by elSize, so a partly zero element does not count, e.g. the
        // int 256 followed by 0 gives 5 trailing bytes and 1 element.
        return new int[] { (int) (zeroTrailingBytes / elSize) , zeroEls };
    }

    /** Parses raw data and returns an array with the element values. It is up to the caller to get the type right. */
    private Object doReadElements() {
        Heap heap = clazz.heap;
        byte idSize = heap.hprofPointerSize;
        HprofFileCache fileCache = heap.hprofFileCache;
        // skip id, stack trace serial, length and element type
        long ofsInFile = ofsInHprofFile + idSize + 4 + 4 + 1;
        int typeSigId = elementTypeSigId();
        int elSize = elementSize();

        Object els = null;
        switch (typeSigId) {
            case 0: // boolean
                els = new boolean[length]; break;
            case 1: // byte
                els = new byte[length]; break;
            case 2: // char
                els = new char[length]; break;
            case 3: // short
                els = new short[length]; break;
            case 4: // int
                els = new int[length]; break;
            case 5: // float
                els = new float[length]; break;
            case 6: // long
                els = new long[length]; break;
            case 7: // double
                els = new double[length]; break;
        }

        try {
            // byte[] needs no conversion, so it is filled straight from the file in one call.
            if (typeSigId == 1) {
                fileCache.getBytes(ofsInFile, (byte[]) els);
            } else {
                long sizeInBytes = length * (long)elSize;

                // In the hprof file, the elements are the only contiguous data, so it makes sense
                // to import it in bulk. However, the arrays can be very large,
                // so it's not a good idea to import it all at once into memory.
                // So we use a buffer of at most one cache page to find a balance between import efficiency and memory usage.
                byte[] buf = new byte[(int) Math.min(sizeInBytes, fileCache.pageSize)];
                long remainingSizeInBytes = sizeInBytes;

                int curElIdx = 0;
                while (remainingSizeInBytes > 0) {
                    int bytesToRead = (int) Math.min(remainingSizeInBytes, buf.length);
                    fileCache.get(ofsInFile, buf, bytesToRead);

                    remainingSizeInBytes -= bytesToRead;
                    ofsInFile += bytesToRead;
                    // Each chunk's elements are written to the result starting at curElIdx, so
                    // chunks fill the array in order.
                    int numElsInBuf = bytesToRead / elSize;

                    int maxElIdx = curElIdx + numElsInBuf;
                    TypeReader.parsePrimitiveArrayEls(buf, els, curElIdx, maxElIdx, typeSigId);
                    curElIdx = maxElIdx;
                }
            }
            return els;
        }
        catch(BufferUnderflowException e) {
            throw new DumpCorruptedException("array size for primitive array with hprof ID " + Long.toHexString(readId())
                    + " at file offset " + this.ofsInHprofFile + " is " + ((long)length * elSize) + " bytes, which exceeds file size");
        }
    }

    private String makeElsString(Object elements, int numElsToPrint, String separator) {
        int typeSigId = elementTypeSigId();
        String res;
        switch (typeSigId) {
            case 0: // boolean
                boolean[] els = Arrays.copyOf((boolean[]) elements, numElsToPrint);
                res = Arrays.toString(els);
                break;
            case 1: // byte
                byte[] els2 = Arrays.copyOf((byte[]) elements, numElsToPrint);
                res = printByteArrAsCharsIfPossible(els2);
                break;
            case 2: // char
                char[] els3 = Arrays.copyOf((char[]) elements, numElsToPrint);
                res = Arrays.toString(els3);
                break;
            case 3: // short
                short[] els4 = Arrays.copyOf((short[]) elements, numElsToPrint);
                res = Arrays.toString(els4);
                break;
            case 4: // int
                int[] els5 = Arrays.copyOf((int[]) elements, numElsToPrint);
                res = Arrays.toString(els5);
                break;
            case 5: // float
                float[] els6 = Arrays.copyOf((float[]) elements, numElsToPrint);
                res = Arrays.toString(els6);
                break;
            case 6: // long
                long[] els7 = Arrays.copyOf((long[]) elements, numElsToPrint);
                res = Arrays.toString(els7);
                break;
            case 7: // double
                double[] els8 = Arrays.copyOf((double[]) elements, numElsToPrint);
                res = Arrays.toString(els8);
                break;
            default:
                res = null;
        }
        // Removes the enclosing brackets of the Arrays.toString form so that valueAsString can add
        // its own.
        return res.substring(1, res.length() - 1);
    }

    @Override
    public String toString() {
        return super.toString() + ", length = " + length;
    }

    /**
     * Shows bytes as quoted characters only when every byte is printable ASCII (32 to 126), e.g.
     * {72, 105} gives "['H', 'i']"; otherwise plain numbers.
     */
    private static String printByteArrAsCharsIfPossible(byte[] els) {
        StringBuilder sb = new StringBuilder(els.length * 4);
        sb.append('[');
        int numReadables = 0;
        for (int i = 0; i < els.length; i++) {
            byte b = els[i];
            if (b >= 32 && b <= 126) {
                numReadables++;
                sb.append('\'').append((char) b).append('\'');
            } else {
                sb.append(b);
            }
            if (i < els.length - 1) {
                sb.append(", ");
            }
        }
        sb.append(']');

        if (numReadables >= els.length) {
            return sb.toString();
        } else {
            return Arrays.toString(els);
        }
    }

}
