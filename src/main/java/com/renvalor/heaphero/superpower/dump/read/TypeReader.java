/*
 * Decodes big-endian JVM primitive values from byte arrays at given offsets.
 * parsePrimitiveArrayEls uses these decoders to fill a slice of a primitive array from a buffer of
 * packed elements. No method checks bounds, so reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
package com.renvalor.heaphero.superpower.dump.read;

/** Read values of basic JVM types. */
public class TypeReader {

    public static long objectIdAt(int offset, byte[] data, int idSize) {
        // Masking keeps 4-byte ids unsigned: bytes FF FF FF FF give 4294967295, not -1.
        return idSize == 4 ? (((long) intAt(offset, data)) & 0xffff_ffffL) : longAt(offset, data);
    }

    public static byte byteAt(int offset, byte[] data) {
        return data[offset];
    }

    public static boolean booleanAt(int offset, byte[] data) {
        // Any nonzero byte is true.
        return (data[offset] & 0xff) != 0;
    }

    public static char charAt(int ofs, byte[] data) {
        int b1 = data[ofs++] & 0xff;
        int b2 = data[ofs] & 0xff;
        // Big-endian: bytes 12 34 give the char 0x1234.
        return (char) ((b1 << 8) + b2);
    }

    /** Reads a short from a byte array at the specified index, using big-endian byte order. */
    public static short shortAt(int ofs, byte[] data) {
        int b1 = data[ofs++] & 0xff;
        int b2 = data[ofs] & 0xff;
        return (short) ((b1 << 8) + b2);
    }

    /** Reads an int from a byte array, using big-endian byte order. */
    public static int intAt(int ofs, byte[] data) {
        int b1 = data[ofs++] & 0xff;
        int b2 = data[ofs++] & 0xff;
        int b3 = data[ofs++] & 0xff;
        int b4 = data[ofs] & 0xff;
        // Example: bytes 01 02 03 04 give 0x01020304 = 16909060; a first byte of 0x80 or above
        // yields a negative int.
        return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
    }

    public static long longAt(int offset, byte[] data) {
        long res = 0;
        // Shifts each of the eight bytes in from the right, so the first byte ends up most
        // significant.
        for (int ofs = offset, lastOfs = offset + 8; ofs < lastOfs; ofs++) {
            res <<= 8;
            int b = data[ofs] & 0xff;
            res |= b;
        }
        return res;
    }

    public static float floatAt(int offset, byte[] data) {
        int intRes = intAt(offset, data);
        // Reinterprets the raw IEEE 754 bits; no numeric conversion happens.
        return Float.intBitsToFloat(intRes);
    }

    public static double doubleAt(int offset, byte[] data) {
        long longRes = longAt(offset, data);
        return Double.longBitsToDouble(longRes);
    }

    /**
     * @param buf
     *            has the total data which is storing the elements
     * @param els
     *            to store the parsed elements.
     * @param curElIdx
     *            index of the first element to parse.
     * @param maxElIdx
     *            index of the last element to parse + 1.
     * @param typeSigId
     *            type id of the elements.
     */
    public static void parsePrimitiveArrayEls(byte[] buf, Object els, int curElIdx, int maxElIdx, int typeSigId) {
        // The byte offset starts at 0 whatever curElIdx is, so buf must begin with element
        // curElIdx. Example: curElIdx 10, maxElIdx 13 with code 4 reads ints at bytes 0, 4 and 8
        // into els[10..12].
        int byteOfs = 0;
        // els must be the array type matching the code or the cast throws ClassCastException; any
        // code without a case leaves els unchanged.
        switch (typeSigId) {
            case 0:
                boolean[] elements1 = (boolean[]) els;
                for (; curElIdx < maxElIdx; curElIdx++, byteOfs++) {
                    elements1[curElIdx] = booleanAt(byteOfs, buf);
                }
                break;
            case 2:
                char[] elements2 = (char[]) els;
                for (; curElIdx < maxElIdx; curElIdx++, byteOfs += 2) {
                    elements2[curElIdx] = charAt(byteOfs, buf);
                }
                break;
            case 3:
                short[] elements3 = (short[]) els;
                for (; curElIdx < maxElIdx; curElIdx++, byteOfs += 2) {
                    elements3[curElIdx] = shortAt(byteOfs, buf);
                }
                break;
            case 4:
                int[] elements4 = (int[]) els;
                for (; curElIdx < maxElIdx; curElIdx++, byteOfs += 4) {
                    elements4[curElIdx] = intAt(byteOfs, buf);
                }
                break;
            case 5:
                float[] elements5 = (float[]) els;
                for (; curElIdx < maxElIdx; curElIdx++, byteOfs += 4) {
                    elements5[curElIdx] = floatAt(byteOfs, buf);
                }
                break;
            case 6:
                long[] elements6 = (long[]) els;
                for (; curElIdx < maxElIdx; curElIdx++, byteOfs += 8) {
                    elements6[curElIdx] = longAt(byteOfs, buf);
                }
                break;
            case 7:
                double[] elements7 = (double[]) els;
                for (; curElIdx < maxElIdx; curElIdx++, byteOfs += 8) {
                    elements7[curElIdx] = doubleAt(byteOfs, buf);
                }
                break;
        }
    }
}
