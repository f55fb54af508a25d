package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * How we understand this type of collection: it has an array of map entries, each entry keeps a key, a value, and an optional reference to a <code>next</code> entry.
 * All non-<code>null</code> keys and values constitute map contents. For corrupted collections is it possible that the same entry is reachable from its <code>next</code> fields (see
 * {@link #foreach(BiConsumer, Consumer)}: each entry chain will be traversed only once).
 */
class ArrayBasedEntryMapCIDFactory extends ArrayBasedCID.Factory {
  private final int entryNextFieldIdx;
  private final int keyFieldIdx;
  private final int valueFieldIdx;

  ArrayBasedEntryMapCIDFactory(final JClass clazz, final String sizeFieldName, final String elsFieldName, final int defaultNumEls, 
      final JClass entryClazz, final String entryNextFieldName, final String keyFieldName, final String valueFieldName) {
    super(clazz, sizeFieldName, elsFieldName, defaultNumEls);

    // The entry class is flagged as an implementation class, just like the classes passed to the
    // base factory.
    markCollImpl(entryClazz);
    // These indices refer to the entry class's fields, not the collection's, and are applied to
    // entry.readFields().
    this.entryNextFieldIdx = entryClazz.getLastDefinedFieldIdxForName(entryNextFieldName);
    this.keyFieldIdx = entryClazz.getLastDefinedFieldIdxForName(keyFieldName);
    this.valueFieldIdx = entryClazz.getLastDefinedFieldIdxForName(valueFieldName);
  }

  @Override
  public CID newCID(final JObject coll, final JThing[] fields) {
    return new ArrayBasedEntryMapCID(coll, fields);
  }

  class ArrayBasedEntryMapCID extends AbstractCID implements CID.Map, ArrayBasedCID {
    private int capacity;

    ArrayBasedEntryMapCID(final JObject obj, final JThing[] fields) {
      super(obj, fields, ArrayBasedEntryMapCIDFactory.this);
    }

    @Override
    public int capacity() {
      return capacity;
    }

    @Override
    public void foreach(final BiConsumer<JHeapObject, JHeapObject> scanMapEntry, final Consumer<JLazyReadObject> scanImplObj) {
      // Each traversal starts from the collection object's own size, and the array and entries are
      // added on top. The reset happens even when the array is missing, so implSize() will not
      // throw after this call.
      implSizeValue = obj.getSize();
      JObjectArray entriesArr = elementsArray();
      if (entriesArr == null) {
        return;
      }

      // If no array is found, capacity keeps its previous value, which is 0 before any traversal.
      capacity = entriesArr.length;
      markObjAsImplAndUpdateImplSize(entriesArr);
      // the actual array is internal implementation detail of the collection
      scanImplObj.accept(entriesArr);

      // The array is counted as an implementation object even when the size field says the map is
      // empty. Its entries are not read in that case.
      int numEls = numElements();
      if (numEls == 0) {
        return;
      }

      JHeapObject entries[] = entriesArr.readElements();
      for (JHeapObject entryJHO : entries) {
        // skip slots that don't hold an entry object
        if (!(entryJHO instanceof JObject)) {
          continue;
        }

        JObject entry = (JObject) entryJHO;

        // This walks one bucket's chain through the next field, counting and scanning each entry
        // as an implementation object.
        while (entry != null) {
          // If an entry was already visited, the rest of its chain was already handled. Stopping
          // here also ends cycles longer than one entry.
          if (entry.isVisitedAsImpl()) {
            // It may happen when the same entry object is reachable by (nested) Entry.next field of itself or several other entries.
            // Ignore problematic, including loop, entries silently.
            break;
          } else {
            markObjAsImplAndUpdateImplSize(entry);
            scanImplObj.accept(entry);
          }

          JThing[] entryFields = entry.readFields();

          // get entry key and value
          // NOTE: either key or value can be null
          JThing k = entryFields[keyFieldIdx];
          JHeapObject key = k instanceof JHeapObject ? (JHeapObject) k : null;
          JThing v = entryFields[valueFieldIdx];
          JHeapObject value = v instanceof JHeapObject ? (JHeapObject) v : null;

          // An entry whose key and value are both absent adds to implSize but is not reported as
          // map content.
          if (key != null || value != null) {
            scanMapEntry.accept(key, value);
          }

          // get next
          JObject prevEntry = entry;
          JThing nextObj = entryFields[entryNextFieldIdx];
          entry = nextObj instanceof JObject ? (JObject) nextObj : null;
          // loop guard for an entry referencing itself
          if (entry == prevEntry) {
            break;
          }
        }
      }
    }
  }
}
