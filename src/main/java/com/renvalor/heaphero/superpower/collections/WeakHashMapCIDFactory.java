/*
 * Scans a WeakHashMap-like map. The inherited array-of-chained-entries walk visits the table and
 * takes each entry's key from its referent field, and then the map's reference queue is added as
 * implementation. The queue object, its lock when the queue class has one, and the references
 * linked from the queue head are each marked and passed to scanImplObj. Field slots for the map,
 * entry and queue classes are resolved once in the constructor, and names such as
 * "size|elementCount" give alternative field names for one slot.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class WeakHashMapCIDFactory extends ArrayBasedEntryMapCIDFactory {
    private final int refQueueFieldIdx;
    private final int headInRefQueueFieldIdx;
    private final int lockInRefQueueFieldIdx;
    private final int nextInReferenceFieldIdx;
    
    WeakHashMapCIDFactory(JClass clazz, JClass entryClazz, JClass refQueueClazz) {
        // The key of an entry is held in its "referent" field.
        super(clazz, "size|elementCount", "table|elementData", 
                16, 
                entryClazz, "next", "referent", "value");
        markCollImpl(entryClazz);
       
        this.refQueueFieldIdx = clazz.getLastDefinedFieldIdxForName("queue|referenceQueue");
        this.headInRefQueueFieldIdx = refQueueClazz.getLastDefinedFieldIdxForName("head");
        // The lock field is optional, so -1 records its absence and is checked before that slot is
        // read.
        this.lockInRefQueueFieldIdx = refQueueClazz.getLastDefinedFieldIdxForNameAsOption("lock")
                .orElse(-1);
        // The entry's class hierarchy declares "next" twice. The first-defined one links
        // references inside the queue, separate from the bucket-chain "next" given to the base
        // class.
        this.nextInReferenceFieldIdx = entryClazz.getFirstDefinedFieldIdxForName("next");
    }

    @Override
    public CID newCID(JObject coll, JThing[] fields) {
        return new WeakHashMapCID(coll, fields);
    }
    
    private class WeakHashMapCID extends ArrayBasedEntryMapCID {
        WeakHashMapCID(JObject obj, JThing[] fields) {
            super(obj, fields);
        }

        @Override
        public void foreach(BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
            super.foreach(scanMapEntry, scanImplObj);
            
            // The refQueue is considered part of the implementation.
            JThing refQueueThing = fields[refQueueFieldIdx];
            // A null queue reference, or any value that is not a JObject, ends the scan after the
            // table.
            if (!(refQueueThing instanceof JObject)) {
                return;
            }
            JObject refQueue = (JObject) refQueueThing;
            scanRefQueueAsImpl(refQueue, scanImplObj);
        }
        
        private void scanRefQueueAsImpl(JObject refQueue, Consumer<JLazyReadObject> scanImplObj) {
            markObjAsImplAndUpdateImplSize(refQueue);
            scanImplObj.accept(refQueue);

            // visit refQueue fields
            JThing[] refQueueFields = refQueue.readFields();
            
            if (lockInRefQueueFieldIdx >= 0) {
                JThing lockThing = refQueueFields[lockInRefQueueFieldIdx];
                if (lockThing instanceof JObject) {
                    JObject lock = (JObject) lockThing;
                    markObjAsImplAndUpdateImplSize(lock);
                    scanImplObj.accept(lock);
                }
            }

            // An empty queue has no head object, so only the queue and its lock are reported.
            JThing nextThing = refQueueFields[headInRefQueueFieldIdx];
            if (!(nextThing instanceof JObject)) {
                return;
            }
            JObject next = (JObject) nextThing;
            while (next != null) {
                markObjAsImplAndUpdateImplSize(next);
                scanImplObj.accept(next);
                
                JThing[] nextFields = next.readFields();
                nextThing = nextFields[nextInReferenceFieldIdx];
                if (!(nextThing instanceof JObject)) {
                    return;
                }
                next = (JObject) nextThing;
                
                // The check runs after a node is reported but before its successor is marked, so a
                // node that was already visited stops the walk. With head A whose next is A
                // itself, A is reported once, next resolves to A again, A is already visited, and
                // the loop breaks.
                if (next.isVisitedAsImpl()) {
                    // avoid an infinite loop
                    break;
                }
            }
        }
    }
}
