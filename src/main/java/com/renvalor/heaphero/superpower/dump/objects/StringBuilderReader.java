/*
 * Reads the text of StringBuilder-style heap objects. The constructor looks up field slot indices
 * once from java.lang.StringBuilder, plus StringBuffer's toStringCache, and each read indexes an
 * object's field array with them. A byte[] value is decoded through StringReader.decode and a
 * char[] value is copied directly, each limited to the count field.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.support.JTypes;

import java.util.OptionalInt;

public class StringBuilderReader {

    private final JClass stringBuilderClass;
    private final JClass stringBufferClass;
    private final int valueFieldIdx;
    private final int countFieldIdx;
    private final int coderFieldIdx;
    private final int toStringCacheFieldIdx;

    /**
     * java.lang.StringBuilder must be present in the heap because its fields are resolved without
     * a null check; StringBuffer may be absent.
     */
    StringBuilderReader(Heap heap) {
        this.stringBuilderClass = heap.getClassForName("java.lang.StringBuilder");
        this.valueFieldIdx = stringBuilderClass.getLastDefinedFieldIdxForName("value");
        this.countFieldIdx = stringBuilderClass.getLastDefinedFieldIdxForName("count");
        // -1 when there is no coder field; readValue then treats the value as LATIN1 (coder 0).
        this.coderFieldIdx = stringBuilderClass.getLastDefinedFieldIdxForNameAsOption("coder").orElse(-1);

        this.stringBufferClass = heap.getClassForName("java.lang.StringBuffer");
        if (stringBufferClass != null) {
            OptionalInt idx = stringBufferClass.getLastDefinedFieldIdxForNameAsOption("toStringCache");
            this.toStringCacheFieldIdx = idx.orElse(-1);
        } else {
            this.toStringCacheFieldIdx = -1;
        }
    }

    /**
     * Returns null when the value field is not a primitive array; otherwise decodes only the first
     * count characters, ignoring unused capacity.
     */
    public String readValue(JObject strObj) {
        JThing[] fields = strObj.readFields();

        JPrimitiveArray valueArr = readBackingCharArray(fields);
        if (valueArr == null) return null;

        int count = ((JValue.JInt) fields[countFieldIdx]).value;
        // For example, a 16-byte LATIN1 buffer with count 5 yields 5 characters.
        if (valueArr.elementTypeSigId() == JTypes.PRIM_SIG_ID_BYTE) {  // JDK 9+: a byte[] value and a coder
            byte coder = coderFieldIdx == -1 ? 0 : ((JValue.JByte) fields[coderFieldIdx]).value;
            return StringReader.decode((byte[]) valueArr.readElements(), coder, count);
        }
        char[] valueChars = (char[]) valueArr.readElements();
        return new String(valueChars, 0, count);
    }

    public JPrimitiveArray readBackingCharArray(JObject strObj) {
        JThing[] fields = strObj.readFields();
        return readBackingCharArray(fields);
    }

    /**
     * instanceof is already false for null, so either case returns null.
     */
    public JPrimitiveArray readBackingCharArray(JThing[] fields) {
        JThing valueField = fields[valueFieldIdx];
        if (valueField == null || !(valueField instanceof JPrimitiveArray))
            return null;
        return (JPrimitiveArray) valueField;
    }

    /**
     * Returns null when the StringBuffer class or its toStringCache field is missing, or when the
     * field holds no primitive array.
     */
    public JPrimitiveArray readToStringCacheArray(JThing[] fields) {
        if (toStringCacheFieldIdx == -1) return null;

        JThing cacheField = fields[toStringCacheFieldIdx];
        if (cacheField == null || !(cacheField instanceof JPrimitiveArray))
            return null;
        return (JPrimitiveArray) cacheField;
    }

}
