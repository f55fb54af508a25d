/*
 * Turns a text description of a JVM heap layout into an immutable record of pointer size, object
 * alignment and the address ranges of the young, old and permanent regions, then classifies object
 * addresses against those ranges. parse stores the input in the static supString and doParse
 * resets the static cursor pos. readWord and every reader built on it advance that one shared
 * cursor, so parse calls must not overlap. The input is a version word followed by key/value pairs
 * separated by spaces, brackets or dashes. Unknown keys are skipped, and any NumberFormatException
 * makes parse return null.
 */
package com.renvalor.heaphero.superpower.dump.read;

class InternalHeapInfo {
    public final String version;
    /**
     * Pointer width read from heapOopSize; doParse only builds an instance when it lies in 1..8.
     */
    public final byte jvmPointerSize;
    /**
     * Read from MinObjAlignmentInBytes, defaulting to 8 when absent; always positive in a built
     * instance.
     */
    public final byte minObjAlignment;

    /** new generation (may include from-space and to-space) */
    public final long newGenAddr0;

    public final long newGenAddr1;

    /** new generation eden area */
    public final long edenGenAddr0;

    public final long edenGenAddr1;

    /** new generation from-space area */
    public final long fromGenAddr0;

    public final long fromGenAddr1;
    /** new generation to-space area */

    public final long toGenAddr0;

    public final long toGenAddr1;

    /** old generation */
    public final long oldGenAddr0;

    public final long oldGenAddr1;

    /** permanent generation */
    public final long permGenAddr0;

    public final long permGenAddr1;

    private InternalHeapInfo(String version, byte jvmPointerSize, byte minObjAlignment, long newGenAddr0, long newGenAddr1, long edenGenAddr0, long edenGenAddr1, long fromGenAddr0, long fromGenAddr1, long toGenAddr0, long toGenAddr1, long oldGenAddr0, long oldGenAddr1, long permGenAddr0, long permGenAddr1) {
        this.version = version;
        this.jvmPointerSize = jvmPointerSize;
        this.minObjAlignment = minObjAlignment;
        this.newGenAddr0 = newGenAddr0;
        this.newGenAddr1 = newGenAddr1;
        this.edenGenAddr0 = edenGenAddr0;
        this.edenGenAddr1 = edenGenAddr1;
        this.fromGenAddr0 = fromGenAddr0;
        this.fromGenAddr1 = fromGenAddr1;
        this.toGenAddr0 = toGenAddr0;
        this.toGenAddr1 = toGenAddr1;
        this.oldGenAddr0 = oldGenAddr0;
        this.oldGenAddr1 = oldGenAddr1;
        this.permGenAddr0 = permGenAddr0;
        this.permGenAddr1 = permGenAddr1;
    }

    /**
     * Ranges are half-open [start, end) and tested in field order, so the first match wins; a
     * region absent from the input keeps 0-0 and matches nothing. Example: with ParNew
     * 0x1000-0x2000, address 0x1fff gives 1, while 0x2000 falls through to the later ranges and
     * gives 0 if none holds it. Returns 1 for young regions, 2 for old or permanent regions, 0
     * otherwise.
     */
    byte genCodeForAddr(long objAddr) {
        if(objAddr >= newGenAddr0 && objAddr < newGenAddr1) {
            return 1;
        } else if(objAddr >= edenGenAddr0 && objAddr < edenGenAddr1) {
            return 1;
        } else if(objAddr >= fromGenAddr0 && objAddr < fromGenAddr1) {
            return 1;
        } else if(objAddr >= toGenAddr0 && objAddr < toGenAddr1) {
            return 1;
        } else if(objAddr >= oldGenAddr0 && objAddr < oldGenAddr1) {
            return 2;
        } else if(objAddr >= permGenAddr0 && objAddr < permGenAddr1) {
            return 2;
        }
        return 0;
    }

    @Override
    public String toString() {
        return "New gen: " + newGenAddr0 + " - " + newGenAddr1 + "\nEden gen: " + edenGenAddr0 + " - " + edenGenAddr1 + "\nFrom gen: " + fromGenAddr0+ " - " + fromGenAddr1
                + "\nTo gen: " + toGenAddr0 + " - " + toGenAddr1 + "\nOld gen: " + oldGenAddr0 + " - " + oldGenAddr1 + "\nPerm gen: " + permGenAddr0 + " - " + permGenAddr1;
    }

    /* Parsing logic */
    private static String supString = "";

    private static int pos = 0;

    /**
     * Failures from Byte.parseByte and Long.decode, such as an empty value at the end of input or
     * a pointer above Long.MAX_VALUE, arrive here as NumberFormatException and become null.
     */
    static InternalHeapInfo parse(String s) {
        try {
            supString = s;
            return doParse();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static InternalHeapInfo doParse() {
        // The reset is needed because pos is static and still holds the end position of the
        // previous parse.
        pos = 0;
        String version = readWord();
        if (!version.equals("1.2")) {
            return null;
        }

        // Zero forces heapOopSize to be present, since the check after the loop rejects 0.
        byte jvmPtrSize = 0;
        byte minObjAlignment = 8;
        PtrRange newGenAddrRange = new PtrRange(0, 0);
        PtrRange edenAddrRange = new PtrRange(0, 0);
        PtrRange fromAddrRange = new PtrRange(0, 0);
        PtrRange toAddrRange = new PtrRange(0, 0);
        PtrRange oldGenAddrRange = new PtrRange(0, 0);
        PtrRange permGenAddrRange = new PtrRange(0, 0);
        long narrowOopBase = 0;
        // Each pass consumes at least the key, and readWord moves pos to the end when only
        // separators remain, so the loop always terminates; trailing separators yield an empty key
        // that matches no case.
        while (pos < supString.length()) {
            String key = readWord();
            switch (key) {
                case "heapOopSize":
                    jvmPtrSize = readByte();
                    break;
                case "MinObjAlignmentInBytes":
                    minObjAlignment = readByte();
                    break;
                case "ParNew":
                    newGenAddrRange = readPtrRange();
                    break;
                case "EDEN":
                    edenAddrRange = readPtrRange();
                    break;
                case "FROM":
                    fromAddrRange = readPtrRange();
                    break;
                case "TO":
                    toAddrRange = readPtrRange();
                    break;
                case "CMS":
                case "OLD":
                    oldGenAddrRange = readPtrRange();
                    break;
                case "PERM":
                    permGenAddrRange = readPtrRange();
                    break;
                case "narrow_oop_base":
                    narrowOopBase = readPtr();
                    break;
                case "GC":
                    // The GC key may or may not carry an address range, so it is probed instead of
                    // read unconditionally.
                    checkForPtrRangeAndSkipIfFound();
                    break;
                // These ranges are consumed only so that their values are not mistaken for keys on
                // the next pass.
                case "HUMONGOUS":
                    readPtrRange();
                    break;
                case "INTERMEDIATE":
                    readPtrRange();
                    break;
                case "OBJ":
                    readPtrRange();
                    break;
            }
        }
        if(jvmPtrSize <= 0 || jvmPtrSize > 8) {
            return null;
        }
        if(minObjAlignment <= 0) {
            return null;
        }
        return new InternalHeapInfo(version, jvmPtrSize, minObjAlignment, newGenAddrRange.start, newGenAddrRange.end, edenAddrRange.start, edenAddrRange.end, fromAddrRange.start, fromAddrRange.end, toAddrRange.start, toAddrRange.end, oldGenAddrRange.start, oldGenAddrRange.end, permGenAddrRange.start, permGenAddrRange.end);
    }

    private static String readWord() {
        // Separators are space, '[', ']' and '-', so "[0x10-0x20]" yields the words "0x10" and
        // "0x20".
        while (pos < supString.length() && inDividingChars(supString.charAt(pos))) {
            pos++;
        }
        // Returns empty with pos at the end when only separators remain.
        if (pos >= supString.length()) {
            return "";
        }
        int startPos = pos;
        while (pos < supString.length() && !inDividingChars(supString.charAt(pos)))
            pos++;
        return supString.substring(startPos, pos);
    }

    private static void checkForPtrRangeAndSkipIfFound() {
        // If the next word is not a pointer, the cursor is restored so that word is read as the
        // next key.
        int savedPos = pos;
        String nextWord = readWord();
        if (nextWord.startsWith("0x")) {
            /* Just need to read two values to skip the range */
            readPtr();
        } else {
            pos = savedPos;
        }
    }

    private static byte readByte() {
        String substr = readWord();
        // Parsed as decimal, so text outside -128..127 or non-numeric text throws
        // NumberFormatException.
        return Byte.parseByte(substr);
    }

    private static PtrRange readPtrRange() {
        // Java evaluates arguments left to right, so the first pointer read becomes start and the
        // second becomes end.
        return new PtrRange(readPtr(), readPtr());
    }

    /** Parses string with hexadecimal pointer representation to a long value. */
    private static long readPtr() {
        String substr = readWord();
        // Adds the prefix so bare hex digits such as "7f00" decode as hexadecimal rather than
        // decimal.
        if (!substr.startsWith("0x")) {
            substr = "0x" + substr;
        }
        return Long.decode(substr);
    }

    private static boolean inDividingChars(char c) {
        return c == ' ' || c == '[' || c == ']' || c == '-';
    }

    private static class PtrRange {
        final long start;
        final long end;

        PtrRange(long start, long end) {
            this.start = start;
            this.end = end;
        }
    }
}
