/*
 * Reads a Scala immutable list map stored as a chain of nodes, each holding a key, a value and a
 * link in the "$outer" field. The chain ends at a null or non-object link, or at a node whose
 * class is the stop element class given to the constructor. numElements counts nodes along that
 * chain once and caches the count. foreach walks the same chain, marking each node as
 * implementation, summing their sizes and reporting key/value pairs.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

class ScalaListMapCIDFactory extends CID.Factory {

    private final JClass stopElementClazz;
    private final int  keyFieldIdx;
    private final int  valueFieldIdx;
    private final int  nextFieldIdx;

    ScalaListMapCIDFactory(JClass clazz, JClass stopElementClazz) {
        super(clazz, stopElementClazz);

        this.stopElementClazz = stopElementClazz;
        keyFieldIdx  = clazz.getLastDefinedFieldIdxForName("key");
        valueFieldIdx = clazz.getLastDefinedFieldIdxForName("value");
        // The "$outer" field is used as the link to the next node.
        nextFieldIdx  = clazz.getLastDefinedFieldIdxForName("$outer");
    }

    @Override
    public CID newCID(JObject coll, JThing[] fields) {
        return new ScalaListMapCID(coll, fields);
    }

    private class ScalaListMapCID extends AbstractCID implements CID.Map {
        /**
         * A value of -1 means not yet counted; any value of zero or more is reused.
         */
        private int cachedNumElements = -1;

        ScalaListMapCID(JObject obj, JThing[] fields) {
            super(obj, fields, ScalaListMapCIDFactory.this);
        }

        @Override
        public int numElements() {
            if (cachedNumElements >= 0) // For empty ListMap, size is correctly returned as 0 (=cachedNumElements)
                return cachedNumElements;
            cachedNumElements = 0;
            JObject node = obj;
            // The stop class is compared by identity, not modulo loader; for a chain head, then a
            // second node, then a stop node, the count is 2.
            while (node != null && node.getClazz() != stopElementClazz) {
                cachedNumElements++;
                JThing nextThing = node.readFields()[nextFieldIdx];
                if (nextThing instanceof JObject) {
                    node = (JObject)nextThing;
                }
                else {
                    node = null;
                }
            }
            return cachedNumElements;
        }

        @Override
        public int capacity() {
            // Always 0, since the chain has no backing array.
            return 0;
        }

        @Override
        public void foreach(BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
            // Starts at 0 because the head node's size is added inside the loop.
            implSizeValue = 0;
            JObject node = obj;
            // The walk also stops at a node already visited as implementation, so a tail shared
            // with another list map is not counted or reported again.
            for ( boolean firstNode = true; node != null && node.getClazz() != stopElementClazz && !node.isVisitedAsImpl(); firstNode = false) {
                if (firstNode) {
                    // The head's size is added only if this call sets its visited flag; later
                    // nodes go through markObjAsImplAndUpdateImplSize.
                    if (obj.setVisitedAsImplIfNot())
                        implSizeValue += obj.getSize();
                }
                else {
                    markObjAsImplAndUpdateImplSize(node);
                }
                scanImplObj.accept(node);

                JThing[] nodeFields = node.readFields();
                JThing k = nodeFields[keyFieldIdx];
                JHeapObject key = (k instanceof JHeapObject) ? (JHeapObject) k : null;
                JThing v = nodeFields[valueFieldIdx];
                JHeapObject value = (v instanceof JHeapObject) ? (JHeapObject) v : null;
                // A pair is reported when key or value is an object; nodes with neither yield
                // nothing.
                if (key != null || value != null)
                    scanMapEntry.accept(key, value);

                JThing nextThing = nodeFields[nextFieldIdx];
                if (nextThing instanceof JObject) {
                    node = (JObject)nextThing;
                }
                else {
                    node = null;
                }
            }
        }
    }
}
