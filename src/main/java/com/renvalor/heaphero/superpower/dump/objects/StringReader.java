package com.renvalor.heaphero.superpower.dump.objects;

public class StringReader {

    private final JClass stringClass;
    private final int valueFieldIdx;
    private final int offsetFieldIdx;
    private final int countFieldIdx;
    private final boolean newStringFormat;

    private static final JString NULL_JSTRING = new JString(null, null);

    StringReader(Heap heap) {
        this.stringClass = heap.javaLangStringClass;
        this.valueFieldIdx = stringClass.getLastDefinedFieldIdxForName("value");
        this.offsetFieldIdx = stringClass.getLastDefinedFieldIdxForNameAsOption("offset").orElse(-1);
        this.countFieldIdx = stringClass.getLastDefinedFieldIdxForNameAsOption("count").orElse(-1);
        // With no offset field the whole value array is the string; otherwise offset and count
        // select a slice of it.
        this.newStringFormat = (offsetFieldIdx == -1);
    }

    public JString readJString(JObject strObj) {
        JThing[] fields = strObj.readFields();

        JPrimitiveArray valueArr = readBackingCharArray(fields);
        // The shared instance with both fields null marks a missing backing array; a null result
        // instead means decoding failed.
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

    private String readStringValue(JThing[] fields, JPrimitiveArray valueArr) {
        try {
            int offset = newStringFormat ? 0 : ((JValue.JInt) fields[offsetFieldIdx]).value;
            // Example for the older layout: offset 2, count 3 over "abcdef" gives "cde".
            int count  = newStringFormat ? valueArr.length : ((JValue.JInt) fields[countFieldIdx]).value;
            char[] valueChars = (char[]) valueArr.readElements();
            return new String(valueChars, offset, count);
        } catch (Exception ex) {
            return null;
        }
    }

    public static class JString {
        public String value;
        public JPrimitiveArray backingArr;

        JString(String value, JPrimitiveArray backingArr) {
            this.value = value;
            this.backingArr = backingArr;
        }
    }
}
