/*
 * Reads a blocking linked queue through the generic linked-list walk, with count, head, item and
 * next as field names and no stop class. It overrides only numElements, because the count field
 * holds an object that wraps an int, not an int. The value slot on that wrapper's class is
 * resolved once in the constructor.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.dump.objects.JValue;

class LinkedBlockingQueueCIDFactory extends LinkedListCIDFactory {
    private int atomicIntValueFieldIdx;
    
    LinkedBlockingQueueCIDFactory(JClass clazz, JClass nodeClazz, JClass atomicIntClazz) {
        // A null stop class means the walk ends only at a non-object next link or at a node
        // already visited.
        super(clazz, "count", "head", nodeClazz, "item", "next", null);
        // Registers the node class as collection implementation.
        markCollImpl(nodeClazz);

        atomicIntValueFieldIdx = atomicIntClazz.getLastDefinedFieldIdxForName("value");
    }
    
    @Override public CID newCID(JObject coll, JThing[] fields) {
        return new LinkedBlockingQueueCID(coll, fields);
    }
    
    private class LinkedBlockingQueueCID extends LinkedListCID {
        LinkedBlockingQueueCID(JObject obj, JThing[] fields) {
            super(obj, fields, LinkedBlockingQueueCIDFactory.this);
        }
        
        @Override public int numElements() {
            JThing sizeField = fields[sizeFieldIdx];
            // The count is read from the wrapper object's value field; for a wrapper holding 7,
            // the result is 7. A count field that is not an object yields 0.
            if (sizeField instanceof JObject) {
                JObject countObj = (JObject) sizeField;
                JThing[] countObjFields = countObj.readFields();
                return ((JValue.JInt) countObjFields[atomicIntValueFieldIdx]).value;
            }
            
            return 0;
        }
    }
}
