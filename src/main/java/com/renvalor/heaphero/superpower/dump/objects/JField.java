/*
 * Describes one field of a dumped class by name and hprof basic type code. Type codes map to Java
 * type names, signature characters and byte sizes through tables indexed directly by the code, so
 * a code outside 0 to 11 throws. The reference size in the size table is a static value that
 * setReferenceFieldSize overwrites for every field at once, so it must be set before sizes are
 * computed.
 */
package com.renvalor.heaphero.superpower.dump.objects;

public class JField {

    public static final byte T_CLASS = 0x2;

    public static final byte T_BOOLEAN = 0x4;

    public static final byte T_CHAR = 0x5;

    public static final byte T_FLOAT = 0x6;

    public static final byte T_DOUBLE = 0x7;

    public static final byte T_BYTE = 0x8;

    public static final byte T_SHORT = 0x9;

    public static final byte T_INT = 0xA;

    public static final byte T_LONG = 0xB;

    private static final byte MIN_T_CODE = 0x2;

    private static final byte MAX_T_CODE = 0xB;

    /**
     * Indexed by type code; slots 0, 1 and 3 hold no type.
     */
    private static final String[] TO_STRING_SIG = new String[] {
            null, null, "class", null,
            "boolean", "char", "float", "double",
            "byte", "short", "int", "long"
    };

    /**
     * Holds the 0 character for non-primitive codes such as T_CLASS.
     */
    private static final char[] TO_CHAR_SIG = new char[] {
            0x00, 0x00, 0x00, 0x00, 'Z', 'C', 'F', 'D', 'B', 'S', 'I', 'J'
    };

    private static final byte[] TO_SIZE = new byte[] {
            0, 0, 8 /* reference size, see setReferenceFieldSize */, 0, 1, 2, 4, 8, 1, 2, 4, 8
    };

    private static final JField[] STATIC_QUAZI_FIELDS = new JField[2];

    static {
        STATIC_QUAZI_FIELDS[0] = new JField("<signers>", T_CLASS);
        STATIC_QUAZI_FIELDS[1] = new JField("<protection domain>", T_CLASS);
    }

    /**
     * Changes sizeInInstance for all reference fields, including the sums made in
     * JClass.finishInitialization; earlier calls see the default of 8.
     */
    public static void setReferenceFieldSize(byte pointerSize) {
        TO_SIZE[T_CLASS] = pointerSize;
    }

    public final String name;

    public final byte typeCode;

    public JField(String name, byte typeCode) {
        this.name = name;
        this.typeCode = typeCode;
    }

    public byte sizeInInstance() {
        return TO_SIZE[typeCode];
    }

    /**
     * Lets a caller use a reference size other than the shared table value.
     */
    public byte sizeInInstance(byte referenceSize) {
        if (typeCode == T_CLASS) {
            return referenceSize;
        }

        return sizeInInstance();
    }

    public boolean isReference() {
        return typeCode == T_CLASS;
    }

    @Override
    public String toString() {
        return TO_STRING_SIG[typeCode] + " " + name;
    }

    public String typeAsString() {
        return TO_STRING_SIG[typeCode];
    }

    public static boolean validTypeCodeInDump(byte typeCode) {
        // Code 3 lies inside the range but has no type, so it is excluded.
        return typeCode >= MIN_T_CODE && typeCode <= MAX_T_CODE && typeCode != 0x3;
    }

    public static boolean validPrimitiveTypeCodeInDump(byte typeCode) {
        return typeCode >= T_BOOLEAN && typeCode <= MAX_T_CODE;
    }

    public static char primitiveTypeCodeToCharSig(byte typeCode) {
        return TO_CHAR_SIG[typeCode];
    }

    public static byte primitiveTypeCodeToSize(byte typeCode) {
        return TO_SIZE[typeCode];
    }

    /**
     * Fills the last two slots of staticFields, which the caller must reserve; every class
     * receives the same two instances.
     */
    public static void addStaticQuaziFields(JField[] staticFields) {
        System.arraycopy(STATIC_QUAZI_FIELDS, 0,
                staticFields, staticFields.length - STATIC_QUAZI_FIELDS.length,
                STATIC_QUAZI_FIELDS.length);
    }

}
