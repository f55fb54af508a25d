/*
 * Base for heap objects identified by class and id, printed as the readable class name and hex id,
 * e.g. Foo@ff.
 */
package com.renvalor.heaphero.superpower.dump.objects;

public abstract class JHeapObject extends JThing {

    public abstract JClass getClazz();

    public abstract long readId();

    @Override
    public String idAsString() {
        return getClazz().humanFriendlyName + '@' + Long.toHexString(readId());
    }

    @Override
    public String toString() {
        return idAsString();
    }
}
