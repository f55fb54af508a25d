/*
 * Wraps primitive field values read from the dump as JThing objects, one nested subclass per Java
 * primitive type. Each subclass holds a final value and reports that type's byte width, whether
 * the value is zero, and whether it is floating-point. idAsString and toString both fall back to
 * valueAsString, so a value has no identity apart from its content.
 */
package com.renvalor.heaphero.superpower.dump.objects;

/**
 * A primitive Java value, like int or boolean.
 */
public abstract class JValue extends JThing {

    /**
     * Tells whether the wrapped value equals its type's zero, where false counts as zero for
     * boolean.
     */
    public abstract boolean isZero();

    /**
     * Separates the two floating-point kinds from the integral types and boolean: only JFloat and
     * JDouble return true.
     */
    public abstract boolean isFloatOrDouble();

    /**
     * A primitive has no heap address, so its id is the rendered value itself; a JInt holding 7
     * yields "7" for both id and value.
     */
    @Override
    public String idAsString() {
        return valueAsString();
    }

    @Override
    public String toString() {
        return valueAsString();
    }


    public static class JBoolean extends JValue {
        public final boolean value;
        public JBoolean(boolean value) {
            this.value = value;
        }
        /**
         * Treating false as zero matches how a boolean field is read from the dump, where a zero
         * byte becomes false.
         */
        @Override
        public boolean isZero() {
            return !value;
        }
        @Override
        public boolean isFloatOrDouble() {
            return false;
        }
        @Override
        public long getSize() {
            // Sizes in these subclasses are the primitive's width in bytes, not an object
            // footprint: 1 for boolean and byte, 2 for char and short, 4 for int and float, 8 for
            // long and double.
            return 1;
        }
        @Override
        public String valueAsString() {
            return Boolean.toString(value);
        }
    }

    public static class JByte extends JValue {
        public final byte value;
        public JByte(byte value) {
            this.value = value;
        }
        @Override
        public boolean isZero() {
            return value == 0;
        }
        @Override
        public boolean isFloatOrDouble() {
            return false;
        }
        @Override
        public long getSize() {
            return 1;
        }
        @Override
        public String valueAsString() {
            return Byte.toString(value);
        }
    }

    public static class JChar extends JValue {
        public final char value;
        public JChar(char value) {
            this.value = value;
        }
        @Override
        public boolean isZero() {
            return value == 0;
        }
        @Override
        public boolean isFloatOrDouble() {
            return false;
        }
        @Override
        public long getSize() {
            return 2;
        }
        /**
         * Renders the character itself rather than its numeric code, so a char holding 'A' prints
         * as "A", not "65".
         */
        @Override
        public String valueAsString() {
            return Character.toString(value);
        }
    }

    public static class JShort extends JValue {
        public final short value;
        public JShort(short value) {
            this.value = value;
        }
        @Override
        public boolean isZero() {
            return value == 0;
        }
        @Override
        public boolean isFloatOrDouble() {
            return false;
        }
        @Override
        public long getSize() {
            return 2;
        }
        @Override
        public String valueAsString() {
            return Short.toString(value);
        }
    }

    public static class JInt extends JValue {
        public final int value;
        public JInt(int value) {
            this.value = value;
        }
        @Override
        public boolean isZero() {
            return value == 0;
        }
        @Override
        public boolean isFloatOrDouble() {
            return false;
        }
        @Override
        public long getSize() {
            return 4;
        }
        @Override
        public String valueAsString() {
            return Integer.toString(value);
        }
    }

    public static class JLong extends JValue {
        public final long value;
        public JLong(long value) {
            this.value = value;
        }
        @Override
        public boolean isZero() {
            return value == 0;
        }
        @Override
        public boolean isFloatOrDouble() {
            return false;
        }
        @Override
        public long getSize() {
            return 8;
        }
        @Override
        public String valueAsString() {
            return Long.toString(value);
        }
    }

    public static class JFloat extends JValue {
        public final float value;
        public JFloat(float value) {
            this.value = value;
        }
        /**
         * The comparison is done in float, so both 0.0f and -0.0f count as zero while NaN does
         * not; JDouble compares the same way in double.
         */
        @Override
        public boolean isZero() {
            return value == 0;
        }
        @Override
        public boolean isFloatOrDouble() {
            return true;
        }
        @Override
        public long getSize() {
            return 4;
        }
        @Override
        public String valueAsString() {
            return Float.toString(value);
        }
    }

    public static class JDouble extends JValue {
        public final double value;
        public JDouble(double value) {
            this.value = value;
        }
        @Override
        public boolean isZero() {
            return value == 0;
        }
        @Override
        public boolean isFloatOrDouble() {
            return true;
        }
        @Override
        public long getSize() {
            return 8;
        }
        @Override
        public String valueAsString() {
            return Double.toString(value);
        }
    }



}
