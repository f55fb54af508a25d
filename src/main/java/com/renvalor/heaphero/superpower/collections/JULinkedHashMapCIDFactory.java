/*
 * Reads a linked hash map by reusing the array-based entry walk from ArrayBasedEntryMapCIDFactory,
 * with the size, table, next, key and value field names. The entry class is marked as collection
 * implementation. The factory also resolves the slot of the map's header, looked up as
 * header|head. foreach then counts the header object as implementation after the table entries.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

class JULinkedHashMapCIDFactory extends ArrayBasedEntryMapCIDFactory {
    private final int headerFieldIdx;

    JULinkedHashMapCIDFactory(JClass clazz, JClass entryClazz) {
        super(clazz, "size", "table", 16, entryClazz, "next", "key", "value");

        // Registers the entry class as collection implementation, so its instances belong to the
        // map rather than standing as separate objects.
        markCollImpl(entryClazz);

        headerFieldIdx = clazz.getLastDefinedFieldIdxForName("header|head");
    }

    @Override public CID newCID(JObject coll, JThing[] fields) {
        return new JULinkedHashMapCID(coll, fields);
    }

    private class JULinkedHashMapCID extends ArrayBasedEntryMapCID {
        JULinkedHashMapCID(JObject obj, JThing[] fields) {
            super(obj, fields);
        }
            
        @Override public void foreach(BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
            // The inherited walk runs first and sets up the implementation size. Adding the header
            // afterwards keeps it in that total instead of being overwritten.
            super.foreach(scanMapEntry, scanImplObj);
            JThing headerThing = fields[headerFieldIdx];
            // A null or non-object header field adds nothing; the table walk result stands as it
            // is.
            if (headerThing instanceof JObject) {
                JObject header = (JObject) headerThing;
                markObjAsImplAndUpdateImplSize(header);
                scanImplObj.accept(header);
            }
        }
    }
}
