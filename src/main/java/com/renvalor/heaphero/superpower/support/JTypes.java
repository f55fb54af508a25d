/*
 * Provides static type helpers for heap-dump analysis: primitive types are identified by ids 0 to
 * 7 in the order boolean, byte, char, short, int, float, long, double, and lookup tables translate
 * between those ids, JVM signature letters and Java type names, alongside element and boxed-value
 * byte sizes. Other helpers shorten class names in a few JDK packages for display and turn String,
 * StringBuilder or StringBuffer heap objects into display text through the readers the Heap holds.
 * The maps are filled once in the static initializer and only read afterwards.
 */
package com.renvalor.heaphero.superpower.support;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.StringBuilderReader;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
import com.renvalor.heaphero.superpower.util.MiscUtils;

import java.util.HashMap;
import java.util.Map;

public final class JTypes {

    public static final int PRIM_SIG_ID_BOOLEAN = 0;
    public static final int PRIM_SIG_ID_BYTE = 1;
    public static final int PRIM_SIG_ID_CHAR = 2;
    public static final int PRIM_SIG_ID_SHORT = 3;
    public static final int PRIM_SIG_ID_INT = 4;
    public static final int PRIM_SIG_ID_FLOAT = 5;
    public static final int PRIM_SIG_ID_LONG = 6;
    public static final int PRIM_SIG_ID_DOUBLE = 7;

    /**
     * The static block writes literal numbers rather than the PRIM_SIG_ID_ constants, so the
     * tables and those constants must be kept in step.
     */
    private static final Map<Integer, String> PRIM_ID_TO_NAME = new HashMap<>();

    private static final Map<Character, Integer> PRIM_SIG_TO_ID;

    private static final Map<String, Integer> PRIM_NAME_TO_ID;

    private static final Map<String, String> POPULAR_PKG_SHORT_NAMES;

    static {
        PRIM_ID_TO_NAME.put(0, "boolean");
        PRIM_ID_TO_NAME.put(1, "byte");
        PRIM_ID_TO_NAME.put(2, "char");
        PRIM_ID_TO_NAME.put(3, "short");
        PRIM_ID_TO_NAME.put(4, "int");
        PRIM_ID_TO_NAME.put(5, "float");
        PRIM_ID_TO_NAME.put(6, "long");
        PRIM_ID_TO_NAME.put(7, "double");

        PRIM_SIG_TO_ID = new HashMap<>();
        // Letters follow JVM descriptors, where J stands for long and Z for boolean.
        PRIM_SIG_TO_ID.put('Z', 0);
        PRIM_SIG_TO_ID.put('B', 1);
        PRIM_SIG_TO_ID.put('C', 2);
        PRIM_SIG_TO_ID.put('S', 3);
        PRIM_SIG_TO_ID.put('I', 4);
        PRIM_SIG_TO_ID.put('F', 5);
        PRIM_SIG_TO_ID.put('J', 6);
        PRIM_SIG_TO_ID.put('D', 7);

        PRIM_NAME_TO_ID = new HashMap<>();
        PRIM_NAME_TO_ID.put("boolean", 0);
        PRIM_NAME_TO_ID.put("byte", 1);
        PRIM_NAME_TO_ID.put("char", 2);
        PRIM_NAME_TO_ID.put("short", 3);
        PRIM_NAME_TO_ID.put("int", 4);
        PRIM_NAME_TO_ID.put("float", 5);
        PRIM_NAME_TO_ID.put("long", 6);
        PRIM_NAME_TO_ID.put("double", 7);

        // Keys are whole package prefixes ending in a dot, so only classes directly in these
        // packages are shortened.
        POPULAR_PKG_SHORT_NAMES = new HashMap<>();
        POPULAR_PKG_SHORT_NAMES.put("java.lang.", "j.l.");
        POPULAR_PKG_SHORT_NAMES.put("java.util.", "j.u.");
        POPULAR_PKG_SHORT_NAMES.put("java.util.concurrent.", "j.u.c.");
        POPULAR_PKG_SHORT_NAMES.put("java.lang.ref.", "j.l.r.");
    }

    public static String primitiveArrElementName(int primSigId) {
        // An id outside 0 to 7 gives null.
        return PRIM_ID_TO_NAME.get(primSigId);
    }

    public static byte primitiveArrElementSize(int primSigId) {
        // Bytes per array element; an unknown id gives 0.
        switch (primSigId) {
            case 0: // boolean
            case 1: // byte
                return 1;
            case 2: // char
            case 3: // short
                return 2;
            case 4: // int
            case 5: // float
                return 4;
            case 6: // long
            case 7: // double
                return 8;
            default:
                return 0;
        }
    }

    public static int primitiveSigId(char charSig) {
        // Any character other than the eight signature letters makes get return null, and unboxing
        // that to int throws NullPointerException.
        return PRIM_SIG_TO_ID.get(charSig);
    }

    public static int primitiveSigId(String typeName) {
        Integer res = PRIM_NAME_TO_ID.get(typeName);
        // Unknown names, such as class names or void, give -1 instead.
        return res != null ? res : -1;
    }

    public static String shortNameForPopularClass(String name) {
        if (name.equals("java.lang.String")) {
            return "String";
        }
        if (name.equals("java.lang.Object")) {
            return "Object";
        }
        int lastDotIdx = name.lastIndexOf('.');
        if (lastDotIdx == -1) {
            return name;
        }
        // The package part keeps its trailing dot to match the map keys:
        // java.util.concurrent.ConcurrentHashMap becomes j.u.c.ConcurrentHashMap,
        // java.util.HashMap$Node becomes j.u.HashMap$Node, and
        // java.util.concurrent.atomic.AtomicInteger stays unchanged because its package is not
        // listed.
        String pkgName = name.substring(0, lastDotIdx + 1);
        String shortPkgName = POPULAR_PKG_SHORT_NAMES.get(pkgName);
        return shortPkgName != null ? shortPkgName + name.substring(lastDotIdx + 1) : name;
    }

    public static byte boxedNumberSize(String name) {
        // Gives the byte width of the primitive each boxed type wraps; any other class name gives
        // 0.
        switch (name) {
            case "java.lang.Byte":
            case "java.lang.Boolean":
                return 1;
            case "java.lang.Short":
            case "java.lang.Character":
                return 2;
            case "java.lang.Integer":
            case "java.lang.Float":
                return 4;
            case "java.lang.Long":
            case "java.lang.Double":
                return 8;
            default:
                return 0;
        }
    }

    public static boolean topLevelClassName(String className) {
        // Any '$' counts as nesting, so java.util.HashMap$Node gives false.
        return className.indexOf('$') == -1;
    }

    public static String getValueForStringOrEquivalentObj(Heap heap, JHeapObject jobj) {
        if (jobj == null) {
            return null;
        }
        JClass jClass = jobj.getClazz();
        // Only these two special types are read; any other class, like a null jobj, yields null,
        // and both readings pass through the same escaping call with the 140-character
        // MAX_DISPLAYED_STRING_LEN limit.
        if (jClass.specialType == JClass.SpecialType.STRING) {
            StringReader stringReader = heap.stringReader;
            String string = stringReader.readString((JObject)jobj);
            return MiscUtils.escapeSpecialsAndAddQuotes(string, Constants.MAX_DISPLAYED_STRING_LEN);
        }
        else if (jClass.specialType == JClass.SpecialType.STRING_BUILDER_OR_BUFFER) {
            StringBuilderReader sbReader = heap.stringBuilderReader;
            String sbString = sbReader.readValue((JObject)jobj);
            return MiscUtils.escapeSpecialsAndAddQuotes(sbString, Constants.MAX_DISPLAYED_STRING_LEN);
        }
        return null;
    }
}
