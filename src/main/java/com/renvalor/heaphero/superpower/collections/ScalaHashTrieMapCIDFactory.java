/*
 * Walks a heap-dump image of a Scala immutable hash trie map, reporting every key/value pair it
 * finds and marking the trie's internal objects as implementation so their sizes are summed. The
 * factory looks up field positions once from the trie, single-entry and collision classes. Each
 * descriptor made by newCID then recurses through the elems array. It descends into nested tries,
 * reads key and value from single-entry nodes, and hands collision buckets to the list-map
 * descriptor factory given to the constructor. Visited-as-implementation flags on heap objects
 * stop a shared node from being counted or reported twice.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

class ScalaHashTrieMapCIDFactory extends WithSizeFieldCID.Factory {

    private final JClass hashMap1Clazz;
    private final JClass hashCollsion1Clazz;
    private final CID.Factory scalaListMapCIDFactory;

    private final int  elemsFieldIdx;
    private final int  keyFieldIdx;
    private final int  valueFieldIdx;
    private final int  tupleFieldIdx;
    private final int  collisionKvsIdx;

    ScalaHashTrieMapCIDFactory(JClass clazz, JClass hashMap1Clazz, JClass hashCollsion1Clazz, CID.Factory scalaListMapCIDFactory) {
        // The field name "size0" is passed to the superclass as this collection's size field.
        super(clazz, "size0");
        markCollImpl(hashMap1Clazz, hashCollsion1Clazz);

        this.hashMap1Clazz = hashMap1Clazz;
        this.hashCollsion1Clazz = hashCollsion1Clazz;
        this.scalaListMapCIDFactory = scalaListMapCIDFactory;

        // Field positions are resolved once per factory, so each descriptor can index the fields
        // arrays directly instead of searching by name per object.
        elemsFieldIdx  = clazz.getLastDefinedFieldIdxForName("elems");
        keyFieldIdx  = hashMap1Clazz.getLastDefinedFieldIdxForName("key");
        valueFieldIdx  = hashMap1Clazz.getLastDefinedFieldIdxForName("value");
        tupleFieldIdx  = hashMap1Clazz.getLastDefinedFieldIdxForName("kv");
        // When no collision class is supplied, the kvs index is set to -1.
        collisionKvsIdx  = (hashCollsion1Clazz != null) ? hashCollsion1Clazz.getLastDefinedFieldIdxForName("kvs") : -1;
    }

    @Override
    public CID newCID(JObject coll, JThing[] fields) {
        return new ScalaHashTrieMapCID(coll, fields);
    }

    //Structure of HashMap$HashTrieMap - elems -> Array<OneOf{HashTrieMap, Array<HashCollsion1><HashMap1>}>
    class ScalaHashTrieMapCID extends AbstractCID implements CID.Map, WithSizeFieldCID {
        /**
         * Sum of the elems array lengths over the root and every nested trie visited; for example,
         * a root array of length 4 holding one nested trie with an array of length 2 gives 6.
         */
        private int capacity;

        ScalaHashTrieMapCID(JObject obj, JThing[] fields) {
            super(obj, fields, ScalaHashTrieMapCIDFactory.this);
        }

        @Override
        public int capacity() {
            return capacity;
        }

        @Override
        public void foreach(BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
            // The implementation size starts from the root object's own size; arrays, nodes and
            // collision buckets are added during the walk.
            implSizeValue = obj.getSize();
            foreachInTrieMapObj(obj, fields, scanMapEntry, scanImplObj);
        }

        private void foreachInTrieMapObj(JObject obj, JThing[] fields, BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
            JThing elemsThing = fields[elemsFieldIdx];
            // A missing or non-array elems field means this level contributes no entries, capacity
            // or size.
            if (!(elemsThing instanceof JObjectArray))
                return;
            JObjectArray elemsArr = (JObjectArray)elemsThing;
            capacity += elemsArr.length;

            // The array itself is part of the map's internal structure, so it is counted and
            // reported before its slots are read.
            markObjAsImplAndUpdateImplSize(elemsArr);
            scanImplObj.accept(elemsArr);

            JHeapObject[] elems = elemsArr.readElements();
            for (JHeapObject el : elems) {
                if (el == null)
                    continue;
                JObject elem = (JObject)el;
                // An element already visited as implementation is skipped, so a subtree reachable
                // twice is neither counted nor reported again.
                if(elem.isVisitedAsImpl())
                    continue;

                markObjAsImplAndUpdateImplSize(elem);
                scanImplObj.accept(elem);

                JClass elemClazz = elem.getClazz();
                // Classes are compared modulo class loader, so the same Scala classes loaded by
                // different loaders still match; nested tries recurse with their own fields.
                if (clazz.equalsModuloLoader(elemClazz)) {
                    foreachInTrieMapObj(elem, elem.readFields(), scanMapEntry, scanImplObj);
                }
                else if (hashMap1Clazz.equalsModuloLoader(elemClazz)) {
                    JThing[] hm1Fields = elem.readFields();
                    JThing tupleThing = hm1Fields[tupleFieldIdx];
                    // The cached key/value tuple is counted only when present as an object.
                    if (tupleThing instanceof JObject) {
                        JObject tuple = (JObject)tupleThing;
                        markObjAsImplAndUpdateImplSize(tuple);
                        scanImplObj.accept(tuple);
                    }

                    JThing k = hm1Fields[keyFieldIdx];
                    JHeapObject key = (k instanceof JHeapObject) ? (JHeapObject) k : null;
                    JThing v = hm1Fields[valueFieldIdx];
                    JHeapObject value = (v instanceof JHeapObject) ? (JHeapObject) v : null;
                    // An entry is reported when at least one of key or value is an object; a node
                    // where both are null or non-objects yields nothing.
                    if (key != null || value != null)
                        scanMapEntry.accept(key, value);
                }
                else if (hashCollsion1Clazz.equalsModuloLoader(elemClazz)) {
                    JThing[] hc1Fields = elem.readFields();
                    JThing kvsThing = hc1Fields[collisionKvsIdx];
                    if (kvsThing instanceof JObject) {
                        JObject kvs = (JObject)kvsThing;
                        // The bucket is walked only if this call is the one that sets its visited
                        // flag, which keeps a shared bucket from being scanned twice.
                        if (kvs.setVisitedAsImplIfNot())
                            foreachInListMap(kvs, scanMapEntry, scanImplObj);
                    }
                }
                else {
                    // Any other class in the elems array aborts the whole walk with an exception
                    // rather than skipping the slot.
                    throw new RuntimeException("Unknown object in scala.collection.immutable.HashMap$HashTrieMap: " + elemClazz);
                }
            }
        }

        private void foreachInListMap(JObject listMapObj, BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
            JThing[] fields = listMapObj.readFields();
            // The bucket is scanned with its own list-map descriptor, and that descriptor's
            // implementation size is added to this map's total.
            CID listMapCID = scalaListMapCIDFactory.newCID(listMapObj, fields);
            ((CID.Map)listMapCID).foreach(scanMapEntry, scanImplObj);
            implSizeValue += listMapCID.implSize();
        }
    }
}
