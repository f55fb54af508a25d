/*
 * Describes a TreeMap-shaped collection in a heap dump. The constructor resolves, once per map
 * class, the slots of the root and size fields and of the entry class's key, value, left and right
 * fields. For each map object, foreach reads the root and walks the entry tree depth-first. It
 * reports every entry node through scanImplObj and each key/value pair through scanMapEntry, so
 * the per-object work is only array lookups into readFields results.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Factory for {@code TreeMap} classes.
 */
class TreeMapCIDFactory extends WithSizeFieldCID.Factory {
    private final int rootFieldIdx;
    private final int keyFieldIdx;
    private final int valueFieldIdx;
    private final int entryLeftFieldIdx;
    private final int entryRightFieldIdx;
    
    TreeMapCIDFactory(JClass clazz, JClass entryClazz) {
        super(clazz, "size");
        // The entry class is passed to markCollImpl, which matches how scanEntry reports entry
        // nodes through scanImplObj.
        markCollImpl(entryClazz);
        this.rootFieldIdx = clazz.getLastDefinedFieldIdxForName("root");

        this.keyFieldIdx = entryClazz.getLastDefinedFieldIdxForName("key");
        this.valueFieldIdx = entryClazz.getLastDefinedFieldIdxForName("value");
        this.entryLeftFieldIdx = entryClazz.getLastDefinedFieldIdxForName("left");
        this.entryRightFieldIdx = entryClazz.getLastDefinedFieldIdxForName("right");
    }
    
    @Override
    public CID newCID(JObject coll, JThing[] fields) {
        return new TreeMapCID(coll, fields);
    }

    private class TreeMapCID extends AbstractCID implements CID.Map, WithSizeFieldCID {
        TreeMapCID(JObject obj, JThing[] fields) {
            super(obj, fields, TreeMapCIDFactory.this);
        }
        
        @Override
        public int capacity() {
            // A tree has no backing table whose size could be given, so -1 is returned in place of
            // a capacity.
            return -1;
        }

        @Override
        public void foreach(BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
            // Assigning rather than adding resets the running implementation size to the map
            // object's own size, so repeated foreach calls start from the same base.
            implSizeValue = obj.getSize();

            JThing[] objFields = obj.readFields();
            JThing r = objFields[rootFieldIdx];
            // A null root, as in an empty map, or any value that is not a JObject becomes null, so
            // scanEntry returns at once and nothing is reported.
            JObject root = (r instanceof JObject) ? (JObject) r : null;
            scanEntry(root, scanMapEntry, scanImplObj);
        }

        /**
         * Visits a node, then its left subtree, then its right one, so the recursion depth equals
         * the tree's height.
         */
        private void scanEntry(JObject entry, BiConsumer<JHeapObject, JHeapObject> scanMapEntry,
                Consumer<JLazyReadObject> scanImplObj) {
            if (entry == null) {
                return;
            }
            markObjAsImplAndUpdateImplSize(entry);
            scanImplObj.accept(entry);
            
            JThing[] entryFields = entry.readFields();
            JThing k = entryFields[keyFieldIdx];
            JHeapObject key = (k instanceof JHeapObject) ? (JHeapObject) k : null;

            JThing v = entryFields[valueFieldIdx];
            JHeapObject value = (v instanceof JHeapObject) ? (JHeapObject) v : null;
            
            // A pair is reported when at least one side is a heap object, and a missing side is
            // passed as null.
            if (key != null || value != null) {
                scanMapEntry.accept(key, value);
            }

            JThing c = entryFields[entryLeftFieldIdx];
            JObject child = (c instanceof JObject) ? (JObject) c : null;
            scanEntry(child, scanMapEntry, scanImplObj);
            
            c = entryFields[entryRightFieldIdx];
            child = (c instanceof JObject) ? (JObject) c : null;
            scanEntry(child, scanMapEntry, scanImplObj);
        }
    }
}
