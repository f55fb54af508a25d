/*
 * Reads a Scala singly linked list whose element and link field names are supplied by the caller.
 * That lets one factory serve several node classes. The chain ends at a null or non-object link,
 * or at a node of the stop element class. numElements counts the chain once and caches the result.
 * foreach walks it again, marking nodes as implementation, summing their sizes and reporting each
 * element that is an object.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.Consumer;

class ScalaSimpleListCIDFactory extends CID.Factory {

    private final JClass stopElementClazz;
    private final int  elemFieldIdx;
    private final int  nextFieldIdx;

    ScalaSimpleListCIDFactory(JClass clazz, String elemFieldName, String nextFieldName, JClass stopElementClazz) {
        super(clazz, stopElementClazz);

        this.stopElementClazz = stopElementClazz;
        // Indices come from the caller-supplied names, looked up once per factory.
        elemFieldIdx  = clazz.getLastDefinedFieldIdxForName(elemFieldName);
        nextFieldIdx  = clazz.getLastDefinedFieldIdxForName(nextFieldName);
    }

    @Override
    public CID newCID(JObject coll, JThing[] fields) {
        return new ScalaSimpleListCID(coll, fields);
    }

    private class ScalaSimpleListCID extends AbstractCID implements CID.List {
        /**
         * -1 marks the count as not yet computed.
         */
        private int cachedNumElements = -1;

        ScalaSimpleListCID(JObject obj, JThing[] fields) {
            super(obj, fields, ScalaSimpleListCIDFactory.this);
        }

        @Override
        public int numElements() {
            if (cachedNumElements >= 0) // For an empty list, size is correctly returned as 0 (=cachedNumElements)
                return cachedNumElements;
            cachedNumElements = 0;
            JObject node = obj;
            // Stop class is matched by identity; a head, one more node and then the stop node give
            // a count of 2.
            while (node != null && node.getClazz() != stopElementClazz) {
                cachedNumElements++;
                JThing nextThing = node.readFields()[nextFieldIdx];
                if (nextThing instanceof  JObject) {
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
            // Always -1 for these linked lists.
            return -1;
        }

        @Override
        public void foreach(Consumer<JHeapObject> scanListEl, Consumer<JLazyReadObject> scanImplObj) {
            // Starts at 0; the head's size is added by the first loop pass.
            implSizeValue = 0;
            JObject node = obj;
            // The walk ends at the stop class, a missing link, or a node already visited as
            // implementation, so shared tails are not counted twice.
            for ( boolean firstNode = true; node != null && node.getClazz() != stopElementClazz && !node.isVisitedAsImpl(); firstNode = false) {
                if (firstNode) {
                    // The head's size counts only when this call sets its visited flag.
                    if (obj.setVisitedAsImplIfNot())
                        implSizeValue += obj.getSize();
                }
                else {
                    markObjAsImplAndUpdateImplSize(node);
                }
                scanImplObj.accept(node);

                JThing[] nodeFields = node.readFields();
                JThing e = nodeFields[elemFieldIdx];
                JHeapObject elem = (e instanceof JHeapObject) ? (JHeapObject) e : null;
                // Null or non-object elements are not reported.
                if (elem != null)
                    scanListEl.accept(elem);

                JThing nextThing = nodeFields[nextFieldIdx];
                if (nextThing instanceof  JObject) {
                    node = (JObject)nextThing;
                }
                else {
                    node = null;
                }
            }
        }
    }
}
