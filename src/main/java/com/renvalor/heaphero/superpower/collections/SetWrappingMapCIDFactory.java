/*
 * Describes a set that stores its elements as the keys of a map held in one field. The constructor
 * reads that field and obtains the map's descriptor from the shared collection descriptors.
 * Counts, capacity and iteration are then delegated to it. Iteration reports only the keys and
 * adds the map's implementation size to the set's own size.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.Consumer;

class SetWrappingMapCIDFactory extends CID.Factory {

    private final int wrappedMapFieldIdx;
    private final CollDescriptors collDescs;

    SetWrappingMapCIDFactory(JClass clazz, String wrappedMapFieldName, CollDescriptors collDescs) {
        super(clazz);
        wrappedMapFieldIdx = clazz.getLastDefinedFieldIdxForName(wrappedMapFieldName);
        this.collDescs = collDescs;
    }

    @Override
    public CID newCID(JObject coll, JThing[] fields) {
        return new SetWrappingMapCID(coll, fields);
    }

    private class SetWrappingMapCID extends AbstractCID implements CID.List {
        private final JObject wrappedMap;
        private final CID.Map wrappedMapCID;

        /**
         * The wrapped map's descriptor is fetched eagerly here, so numElements and capacity can
         * use it without re-reading fields.
         */
        SetWrappingMapCID(JObject obj, JThing[] fields) {
            super(obj, fields, SetWrappingMapCIDFactory.this);
            JThing wrappedMapThing = fields[wrappedMapFieldIdx];
            // A null or non-object field leaves the wrapped map absent, and every query then
            // reports zero.
            wrappedMap = (wrappedMapThing instanceof JObject) ? (JObject)wrappedMapThing : null;
            wrappedMapCID = getWrappedMapCID();
        }

        private CID.Map getWrappedMapCID() {
            if (wrappedMap == null)
                return null;
            JThing[] wrappedMapFields = wrappedMap.readFields();
            // The descriptor returned for the map is cast to a map descriptor; the wrapped object
            // is assumed to be recognised as a map.
            return (CID.Map) collDescs.getCollInstanceDesc(wrappedMap, wrappedMapFields);
        }

        @Override
        public int numElements() {
            if (wrappedMapCID == null)
                return 0;
            return wrappedMapCID.numElements();
        }

        @Override
        public int capacity() {
            if (wrappedMapCID == null)
                return 0;
            return wrappedMapCID.capacity();
        }

        @Override
        public void foreach(Consumer<JHeapObject> scanListEl, Consumer<JLazyReadObject> scanImplObj) {
            // The set's own size is counted even when there is no wrapped map.
            implSizeValue = obj.getSize();

            if (wrappedMapCID == null)
                return;

            // The map is walked only by the call that first marks it as implementation, so its
            // keys and size are not reported twice through another path.
            if (wrappedMap.setVisitedAsImplIfNot()) {
                scanImplObj.accept(wrappedMap);
                // Values are dropped; each key becomes one set element.
                wrappedMapCID.foreach((key, value) -> scanListEl.accept(key), scanImplObj::accept);
                implSizeValue += wrappedMapCID.implSize();
            }
        }

        @Override
        public JObject getWrappedCollObj() {
            return wrappedMap;
        }
    }

}
