/*
 * Reads java.lang.String objects from the heap and handles three layouts: char[] with offset and
 * count fields, char[] used whole, and byte[] with a coder. The constructor decides the layout
 * once from the String class's fields, and every read follows it. decode is shared with
 * StringBuilderReader, which passes an explicit count.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.support.JTypes;

import java.nio.charset.StandardCharsets;

public class StringReader {

    private final JClass stringClass;
    private final int valueFieldIdx;
    private final int offsetFieldIdx;
    private final int countFieldIdx;
    private final int coderFieldIdx;
    private final boolean newStringFormat;

    /**
     * Shared result for a string whose value field is missing, so it stays distinct from the null
     * that readJString returns when decoding fails.
     */
    private static final JString NULL_JSTRING = new JString(null, null);

    StringReader(Heap heap) {
        this.stringClass = heap.javaLangStringClass;
        this.valueFieldIdx = stringClass.getLastDefinedFieldIdxForName("value");
        this.offsetFieldIdx = stringClass.getLastDefinedFieldIdxForNameAsOption("offset").orElse(-1);
        this.countFieldIdx = stringClass.getLastDefinedFieldIdxForNameAsOption("count").orElse(-1);
        this.coderFieldIdx = stringClass.getLastDefinedFieldIdxForNameAsOption("coder").orElse(-1);
        // Without an offset field the entire char array is the string.
        this.newStringFormat = (offsetFieldIdx == -1);
    }

    /**
     * Three outcomes: NULL_JSTRING when there is no backing array, null when decoding throws, and
     * otherwise the text paired with its array.
     */
    public JString readJString(JObject strObj) {
        JThing[] fields = strObj.readFields();

        JPrimitiveArray valueArr = readBackingCharArray(fields);
        if (valueArr == null) return NULL_JSTRING;

        String string = readStringValue(fields, valueArr);
        if (string == null) {
            return null;
        } else {
            return new JString(string, valueArr);
        }
    }

    public String readString(JObject strObj) {
        JThing[] fields = strObj.readFields();

        JPrimitiveArray valueArr = readBackingCharArray(fields);
        if (valueArr == null) return null;

        return readStringValue(fields, valueArr);
    }

    public JPrimitiveArray readBackingCharArray(JObject strObj) {
        return readBackingCharArray(strObj.readFields());
    }

    private JPrimitiveArray readBackingCharArray(JThing[] fields) {
        JThing valueField = fields[valueFieldIdx];
        if (valueField == null || !(valueField instanceof JPrimitiveArray))
            return null;
        return (JPrimitiveArray)valueField;
    }

    /**
     * Any exception, such as a wrong field type or an offset and count outside the array, turns
     * into null.
     */
    private String readStringValue(JThing[] fields, JPrimitiveArray valueArr) {
        try {
            if (valueArr.elementTypeSigId() == JTypes.PRIM_SIG_ID_BYTE) {  // JDK 9+: a byte[] value and a coder
                byte coder = coderFieldIdx == -1 ? 0 : ((JValue.JByte) fields[coderFieldIdx]).value;
                // Strings in this layout have no count, so -1 decodes the whole array.
                return decode((byte[]) valueArr.readElements(), coder, -1);
            }
            // Old layout: the string is a slice of a possibly shared char array, starting at
            // offset and count characters long.
            int offset = newStringFormat ? 0 : ((JValue.JInt) fields[offsetFieldIdx]).value;
            int count  = newStringFormat ? valueArr.length : ((JValue.JInt) fields[countFieldIdx]).value;
            char[] valueChars = (char[]) valueArr.readElements();
            return new String(valueChars, offset, count);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * True when strings keep their characters in a byte[] with a coder (JDK 9 and later).
     */
    public boolean hasByteArrayValue() {
        return coderFieldIdx != -1;
    }

    /**
     * Decodes the byte[] value of a JDK 9+ String or StringBuilder: coder 0 is LATIN1, 1 is
     * UTF16 in the byte order of the dumping machine, taken as little-endian (x86, ARM).
     * A negative count decodes the whole array; otherwise count is in characters.
     */
    static String decode(byte[] bytes, byte coder, int count) {
        // LATIN1 uses one byte per character, so count maps directly to bytes.
        if (coder == 0) {
            return new String(bytes, 0, count < 0 ? bytes.length : count, StandardCharsets.ISO_8859_1);
        }
        // Count is in characters, so bytes are twice that; a 6-byte UTF16 array with count -1
        // decodes 3 characters.
        int numChars = count < 0 ? bytes.length / 2 : count;
        return new String(bytes, 0, numChars * 2, StandardCharsets.UTF_16LE);
    }

    /**
     * Mutable pair of decoded text and the primitive array it came from; both are null in
     * NULL_JSTRING.
     */
    public static class JString {
        public String value;
        public JPrimitiveArray backingArr;

        JString(String value, JPrimitiveArray backingArr) {
            this.value = value;
            this.backingArr = backingArr;
        }
    }
}
