package com.renvalor.heaphero.superpower.dump.objects;

/**
 * Parent class of {@link JHeapObject} and {@link JValue}.
 */
public abstract class JThing {

    /** Returns the size in bytes of this object. For values, it's the size of the primitive type. */
    public abstract long getSize();

    /**
     * Returns the address/id in memory for object types.
     * For value types, returns the string representation for the value.
     */
    public abstract String idAsString();

    /**
     * Human-readable rendering of the value; for objects this may read from the dump.
     */
    public abstract String valueAsString();
}
