package com.renvalor.heaphero.superpower.dump.objects;

/**
 * This class is used as a placeholder for objects which are not found in the heap.
 */
public class JUnresolvedObj extends JHeapObject {

    private final long id;

    public JUnresolvedObj(long id) {
        this.id = id;
    }

    /**
     * Zero size keeps placeholders from adding to any size totals.
     */
    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public JClass getClazz() {
        return JClass.FAKE_CLASS;
    }

    @Override
    public long readId() {
        return this.id;
    }

    @Override
    public String idAsString() {
        // The id text and the value text are the same and include the hex id.
        return valueAsString();
    }

    @Override
    public String valueAsString() {
        return "Unresolved object " + Long.toHexString(id);
    }

}
