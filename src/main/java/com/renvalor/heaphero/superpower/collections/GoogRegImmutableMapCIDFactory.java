/*
 * Describes a hash-based immutable map stored as an entries array plus a lookup table array. The
 * factory resolves the entries and table field slots on the map class, and the key and value slots
 * on the entry class. Each CID counts elements from the length of the entries array. Its foreach
 * passes both arrays and every entry object to scanImplObj, and reports each key and value pair to
 * scanMapEntry.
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

public class GoogRegImmutableMapCIDFactory extends CID.Factory {
    private final int entriesFieldIdx;
    private final int tableFieldIdx;
    private final int keyFieldIdx;
    private final int valueFieldIdx;

    GoogRegImmutableMapCIDFactory(JClass clazz, JClass entryClazz) {
        super(clazz, entryClazz);

        entriesFieldIdx = clazz.getLastDefinedFieldIdxForName("entries");
        tableFieldIdx = clazz.getLastDefinedFieldIdxForName("table");

        keyFieldIdx = entryClazz.getLastDefinedFieldIdxForName("key");
        valueFieldIdx = entryClazz.getLastDefinedFieldIdxForName("value");
    }

    @Override public CID newCID(JObject coll, JThing[] fields) {
        return new GoogRegImmutableMapCID(coll, fields);
    }

    class GoogRegImmutableMapCID extends AbstractCID implements CID.Map {
        /**
         * Set only by foreach, to the length of the entries array; it stays 0 until foreach has
         * run on an object with an entries array.
         */
        private int capacity;

        GoogRegImmutableMapCID(JObject obj, JThing[] fields) {
            super(obj, fields, GoogRegImmutableMapCIDFactory.this);
        }

        @Override public int numElements() {
            JThing entriesThing = fields[entriesFieldIdx];
            // A missing or non-array entries field means an empty map. Otherwise every slot of the
            // array counts as an element, including slots that hold no entry object.
            if (!(entriesThing instanceof JObjectArray)) return 0;
            return ((JObjectArray) entriesThing).length;
        }

        @Override public int capacity() {
            return capacity;
        }

        @Override public void foreach(BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
            implSizeValue = obj.getSize();

            JThing tableThing = fields[tableFieldIdx];
            // The table array is counted as implementation even when entries is absent, since it
            // is handled before the early return below.
            if (tableThing instanceof JObjectArray) {
                JObjectArray tableArr = (JObjectArray) tableThing;
                markObjAsImplAndUpdateImplSize(tableArr);
                scanImplObj.accept(tableArr);
            }                

            JThing entriesThing = fields[entriesFieldIdx];
            if (!(entriesThing instanceof JObjectArray)) return;
            JObjectArray entriesArr = (JObjectArray) entriesThing;
            // Capacity equals the entries length, the same value numElements returns: for 5
            // entries both report 5.
            capacity = entriesArr.length;
            markObjAsImplAndUpdateImplSize(entriesArr);
            scanImplObj.accept(entriesArr);

            JHeapObject[] entries = entriesArr.readElements();
            for (JHeapObject entryJHO : entries) {
                // Slots that do not hold an object are skipped and neither counted as
                // implementation nor reported.
                if (!(entryJHO instanceof JObject)) continue;
                JObject entry = (JObject) entryJHO;
                markObjAsImplAndUpdateImplSize(entry);
                scanImplObj.accept(entry);
                JThing[] entryFields = entry.readFields();
                JThing k = entryFields[keyFieldIdx];
                JHeapObject key = k instanceof JHeapObject ? (JHeapObject)k : null;
                JThing v = entryFields[valueFieldIdx];
                JHeapObject value = v instanceof JHeapObject ? (JHeapObject)v : null;

                // An entry whose key and value are both non-heap values is still counted as
                // implementation but is not reported to scanMapEntry; an entry with only one of
                // them is reported with the other as null.
                if (key == null && value == null)
                    continue;

                scanMapEntry.accept(key, value);
            }
        }
    }
}
