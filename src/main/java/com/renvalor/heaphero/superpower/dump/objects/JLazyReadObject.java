/*
 * Represents a heap object that keeps only its class, its offset in the hprof file and its slot in
 * an ObjTable. The id is read from the file each time it is asked for. Per-object marks such as
 * visited flags, heap generation code and internal id live in the shared table rather than in the
 * object.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.dump.read.HprofFileCache;

public abstract class JLazyReadObject extends JHeapObject {
    protected final JClass clazz;
    public final long ofsInHprofFile;
    public final int idxInObjTable;
    private final ObjTable objTable;

    JLazyReadObject(JClass clazz, long ofsInHprofFile, int idxInObjTable, ObjTable objTable) {
        this.clazz = clazz;
        this.ofsInHprofFile = ofsInHprofFile;
        this.idxInObjTable = idxInObjTable;
        this.objTable = objTable;
    }


    @Override
    public JClass getClazz() {
        return clazz;
    }

    @Override
    public final long readId() {
        // Requires the class to be finished so that its heap is set.
        Heap heap = clazz.heap;
        return readId(heap.hprofFileCache, heap.hprofPointerSize);
    }

    /**
     * Reads a 4- or 8-byte id at the object's offset. A 4-byte id is masked to stay unsigned, so
     * an int of -16 becomes 4294967280.
     */
    public long readId(HprofFileCache hprofFileCache, byte hprofPointerSize) {
        return hprofPointerSize == 4
                ? hprofFileCache.getInt(ofsInHprofFile) & 0xFFFFFFFFL
                : hprofFileCache.getLong(ofsInHprofFile);
    }

    public byte getHeapGenCode() {
        return objTable.heapGenCode(idxInObjTable);
    }

    public boolean isVisited() {
        return objTable.isVisited(idxInObjTable);
    }

    public boolean setVisitedIfNot() {
        return objTable.setVisitedIfNot(idxInObjTable);
    }

    public boolean isVisitedAsImpl() {
        return objTable.isVisitedAsImpl(idxInObjTable);
    }

    public void setVisitedAsImpl() {
        objTable.setVisitedAsImpl(idxInObjTable);
    }

    public boolean setVisitedAsImplIfNot() {
        return objTable.setVisitedAsImplIfNot(idxInObjTable);
    }

    public int getInternalId() {
        return objTable.getInternalId(idxInObjTable);
    }

    public void setInternalId(int id) {
        objTable.setInternalId(idxInObjTable, id);
    }

}
