/*
 * Walks a heap-dump image of a Scala immutable hash trie set, reporting every element and marking
 * internal objects as implementation so their sizes are summed. Field positions for the trie,
 * single-element and collision classes are resolved once in the factory. Each descriptor then
 * recurses through elems arrays, reads the key of single-element nodes, and delegates collision
 * buckets to the list-set descriptor factory. Capacity and implementation size are gathered across
 * the root, nested tries and those buckets. Visited flags on heap objects keep shared nodes from
 * being counted twice.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.Consumer;

class ScalaHashTrieSetCIDFactory extends WithSizeFieldCID.Factory {

    private final JClass hashSet1Clazz;
    private final JClass hashCollsion1Clazz;
    private final CID.Factory scalaListSetCIDFactory;

    private final int  elemsFieldIdx;
    private final int  keyFieldIdx;
    private final int  collisionKsIdx;

    ScalaHashTrieSetCIDFactory(JClass clazz, JClass hashSet1Clazz, JClass hashCollsion1Clazz, CID.Factory scalaListSetCIDFactory) {
        super(clazz, "size0");
        markCollImpl(hashSet1Clazz, hashCollsion1Clazz);

        this.hashSet1Clazz = hashSet1Clazz;
        this.hashCollsion1Clazz = hashCollsion1Clazz;
        this.scalaListSetCIDFactory = scalaListSetCIDFactory;

        elemsFieldIdx  = clazz.getLastDefinedFieldIdxForName("elems");
        keyFieldIdx  = hashSet1Clazz.getLastDefinedFieldIdxForName("key");
        // Without a collision class the ks index is -1.
        collisionKsIdx  = (hashCollsion1Clazz != null) ? hashCollsion1Clazz.getLastDefinedFieldIdxForName("ks") : -1;
    }

    @Override
    public CID newCID(JObject coll, JThing[] fields) {
        return new ScalaHashTrieSetCID(coll, fields);
    }

    //Structure of HashSet$HashTrieSet - elems -> Array<OneOf{HashTrieSet, HashSet$LeafHashSet<->HashCollsion1<-ListSet}>
    private class ScalaHashTrieSetCID extends AbstractCID implements CID.List, WithSizeFieldCID {
        /**
         * Grows by each elems array length visited plus the capacity reported by each collision
         * bucket's list-set descriptor.
         */
        private int capacity;

        ScalaHashTrieSetCID(JObject obj, JThing[] fields) {
            super(obj, fields, ScalaHashTrieSetCIDFactory.this);
        }

        @Override
        public int capacity() {
            return capacity;
        }

        @Override
        public void foreach(Consumer<JHeapObject> scanListEl, Consumer<JLazyReadObject> scanImplObj) {
            // The total starts at the root's own size; everything else is added while walking.
            implSizeValue = obj.getSize();
            foreachInTrieSetObj(fields, scanListEl, scanImplObj);
        }

        private void foreachInTrieSetObj(JThing[] fields, Consumer<JHeapObject> scanListEl, Consumer<JLazyReadObject> scanImplObj) {
            JThing elemsThing = fields[elemsFieldIdx];
            // A missing or non-array elems field leaves this level empty.
            if (!(elemsThing instanceof JObjectArray))
                return;
            JObjectArray elemsArr = (JObjectArray)elemsThing;
            capacity += elemsArr.length;

            markObjAsImplAndUpdateImplSize(elemsArr);
            scanImplObj.accept(elemsArr);

            JHeapObject[] elems = elemsArr.readElements();
            for (JHeapObject el : elems) {
                if (el == null)
                    continue;

                JObject elem = (JObject)el;
                // Elements already marked as implementation are skipped, so shared subtrees are
                // counted and reported once.
                if(elem.isVisitedAsImpl())
                    continue;

                markObjAsImplAndUpdateImplSize(elem);
                scanImplObj.accept(elem);

                JClass elemClazz = elem.getClazz();
                // Classes match modulo loader; a nested trie recurses on its own fields.
                if (clazz.equalsModuloLoader(elemClazz)) {
                    foreachInTrieSetObj(elem.readFields(), scanListEl, scanImplObj);
                }
                else if (hashSet1Clazz.equalsModuloLoader(elemClazz)) {
                    JThing[] hs1Fields = elem.readFields();
                    JThing k = hs1Fields[keyFieldIdx];
                    JHeapObject key = (k instanceof JHeapObject) ? (JHeapObject) k : null;
                    // Only an object key is reported; a null or non-object key is dropped
                    // silently.
                    if (key != null)
                        scanListEl.accept(key);
                }
                else if (hashCollsion1Clazz.equalsModuloLoader(elemClazz)) {
                    JThing[] hc1Fields = elem.readFields();
                    JThing ksThing = hc1Fields[collisionKsIdx];
                    if (ksThing instanceof JObject) {
                        JObject ks = (JObject)ksThing;
                        // The bucket is scanned only by the call that first sets its visited flag.
                        if (ks.setVisitedAsImplIfNot())
                            foreachInListSet(ks, scanListEl, scanImplObj);
                    }
                }
                else {
                    // An unexpected element class stops the walk with an exception.
                    throw new RuntimeException("Unknown object in scala.collection.immutable.HashSet$HashTrieSet: " + elemClazz);
                }
            }
        }

        private void foreachInListSet(JObject listSetObj, Consumer<JHeapObject> scanListEl, Consumer<JLazyReadObject> scanImplObj) {
            JThing[] fields = listSetObj.readFields();
            // Unlike the map variant, the bucket's capacity is added here along with its
            // implementation size.
            CID listSetCID = scalaListSetCIDFactory.newCID(listSetObj, fields);
            ((CID.List)listSetCID).foreach(scanListEl, scanImplObj);
            implSizeValue += listSetCID.implSize();
            capacity += listSetCID.capacity();
        }
    }
}
