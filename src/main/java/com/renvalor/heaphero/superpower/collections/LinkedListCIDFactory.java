/*
 * Walks a singly linked list in a heap dump, starting from a start field on the collection and
 * following each node's next field. The factory resolves the size, start, element and next slots
 * by name once. Subclasses supply their own names, an optional stop class, or a different
 * numElements. foreach passes each node to scanImplObj and each non-null element to scanListEl.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.dump.objects.JValue;

import java.util.function.Consumer;

class LinkedListCIDFactory extends CID.Factory {
    protected final JClass stopElemClazz; // to stop iteration when a node of this class is encountered
    protected final int sizeFieldIdx;
    protected final int startFieldIdx;
    protected final int elemFieldIdx; //node.[next|item]
    protected final int nextFieldIdx; //node.[next|item]

    /**
     * stopElemClazz may be null, which turns off the class-based stop and leaves only the
     * null-next and already-visited stops.
     */
    LinkedListCIDFactory(JClass clazz, 
                         String sizeFieldName, String startFieldName,
                         JClass nodeClazz, String elemFieldName, String nextFieldName,
                         JClass stopElemClazz) {
        super(clazz, nodeClazz);

        this.stopElemClazz = stopElemClazz;
        sizeFieldIdx = clazz.getLastDefinedFieldIdxForName(sizeFieldName);
        startFieldIdx = clazz.getLastDefinedFieldIdxForName(startFieldName);

        elemFieldIdx = nodeClazz.getLastDefinedFieldIdxForName(elemFieldName);
        nextFieldIdx = nodeClazz.getLastDefinedFieldIdxForName(nextFieldName);
    }

    @Override public CID newCID(JObject coll, JThing[] fields) {
        return new LinkedListCID(coll, fields);
    }

    protected class LinkedListCID extends AbstractCID implements CID.List {
        LinkedListCID(JObject obj, JThing[] fields) {
            super(obj, fields, LinkedListCIDFactory.this);
        }

        /**
         * Lets subclass factories build their own CID subclasses while still keying the CID to the
         * subclass factory.
         */
        LinkedListCID(JObject obj, JThing[] fields, CID.Factory factory) {
            super(obj, fields, factory);
        }

        @Override public int numElements() {
            JThing sizeField = fields[sizeFieldIdx];
            // The size slot must hold an int; the result is the stored count, not a count of the
            // nodes walked.
            return ((JValue.JInt) sizeField).value;
        }

        @Override public int capacity() {
            return -1;
        }

        @Override public void foreach(Consumer<JHeapObject> scanListEl, Consumer<JLazyReadObject> scanImplObj) {
            // Starts the implementation size from the collection object's own size before adding
            // nodes.
            implSizeValue = obj.getSize();

            JThing startNodeThing = fields[startFieldIdx];
            if (! (startNodeThing instanceof JObject)) {
                return;
            }

            JObject node = (JObject) startNodeThing;

            while (node != null
                   && (stopElemClazz == null || !stopElemClazz.equalsModuloLoader(node.getClazz()))) {
                if (node.isVisitedAsImpl()) // to avoid an infinite loop when a node's next references an already visited node
                    break;
                markObjAsImplAndUpdateImplSize(node);
                scanImplObj.accept(node);

                JThing[] fields = node.readFields();
                JThing e = fields[elemFieldIdx];
                // Element slots holding no heap object are skipped, so a list with values (x,
                // null, y) reports only x and y while still visiting all three nodes.
                JHeapObject elem = e instanceof JHeapObject ? (JHeapObject)e : null;
                if (elem != null) {
                    scanListEl.accept(elem);
                }

                JThing nextThing = fields[nextFieldIdx];
                // A non-object next link ends the loop through the null check above.
                node = nextThing instanceof JObject ? (JObject) nextThing : null;
            }
        }
    }
}
