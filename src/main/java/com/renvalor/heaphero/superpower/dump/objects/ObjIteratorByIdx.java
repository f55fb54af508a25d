/*
 * Index-only cursor over object-table entries; call hasNext before each nextObjIdx.
 */
package com.renvalor.heaphero.superpower.dump.objects;

public interface ObjIteratorByIdx {

    boolean hasNext();

    int nextObjIdx();
}
