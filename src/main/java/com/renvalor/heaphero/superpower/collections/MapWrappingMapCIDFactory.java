/*
 * Reads a map object that only wraps another map. The factory resolves the wrapping field by the
 * name it is given. Each CID looks up a descriptor for the wrapped map through CollDescriptors
 * when it is built, and delegates the element count, capacity and entry walk to it. The wrapped
 * map's entries are reported once across all wrappers that share it, and its implementation size
 * is added to the wrapper's.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class MapWrappingMapCIDFactory extends CID.Factory {
    private final int wrappedMapFieldIdx;
    private final CollDescriptors collDescs;

    MapWrappingMapCIDFactory(JClass clazz, String wrappedMapFieldName, CollDescriptors collDescs) {
        super(clazz);

        wrappedMapFieldIdx = clazz.getLastDefinedFieldIdxForName(wrappedMapFieldName);
        this.collDescs = collDescs;
    }

    @Override public CID newCID(JObject coll, JThing[] fields) {
        return new MapWrappingMapCID(coll, fields);
    }

    private class MapWrappingMapCID extends AbstractCID implements CID.Map {
        private final JObject wrappedMap;
        private final CID.Map wrappedMapCID;

        MapWrappingMapCID(JObject obj, JThing[] fields) {
            super(obj, fields, MapWrappingMapCIDFactory.this);

            // The wrapped map is read and its descriptor looked up at construction, so later calls
            // reuse the same descriptor rather than looking it up again.
            JThing wrappedMapThing = fields[wrappedMapFieldIdx];
            wrappedMap = wrappedMapThing instanceof JObject ? (JObject) wrappedMapThing : null;
            wrappedMapCID = getWrappedMapCID();
        }

        private CID.Map getWrappedMapCID() {
            if (wrappedMap == null) return null;

            JThing[] wrappedMapFields = wrappedMap.readFields();
            // The descriptor returned for the wrapped object is cast to a map descriptor; the
            // wrapped field is expected to hold a map.
            return (CID.Map) collDescs.getCollInstanceDesc(wrappedMap, wrappedMapFields);
        }

        @Override public int numElements() {
            // A wrapper with no wrapped map reports zero elements.
            if (wrappedMapCID == null) return 0;
            return wrappedMapCID.numElements();
        }

        @Override public int capacity() {
            // -1 reports no capacity when the wrapped field is not an object.
            if (wrappedMap == null) return -1;
            return wrappedMapCID.capacity();
        }

        @Override public void foreach(BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
            implSizeValue = obj.getSize();

            if (wrappedMapCID == null) return;

            // Only the first wrapper to claim the wrapped map walks it. A second wrapper of the
            // same map reports no entries and keeps only its own size, so the shared map's entries
            // and size are not counted twice.
            if (wrappedMap.setVisitedAsImplIfNot()) {
                scanImplObj.accept(wrappedMap);
                wrappedMapCID.foreach(scanMapEntry, scanImplObj);

                // Added after the wrapped walk, because the wrapped descriptor's implementation
                // size is computed during its foreach.
                implSizeValue += wrappedMapCID.implSize();
            }            
        }

        @Override public JObject getWrappedCollObj() {
            return wrappedMap;
        }
    }
}
