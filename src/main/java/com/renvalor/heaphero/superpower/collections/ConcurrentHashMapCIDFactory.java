/*
 * Reads a segmented concurrent hash map out of a heap dump. The factory looks up field indexes by
 * name once, from the map, segment and entry classes, and each CID it creates uses those indexes
 * to read one map instance. numElements adds up the per-segment count fields and caches the total.
 * foreach walks the segments array, then each segment, its sync object, its bucket table and every
 * bucket chain: structural objects go to scanImplObj and key/value pairs go to scanMapEntry.
 * capacity() returns zero until foreach has added up the table lengths.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.dump.objects.JValue;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

class ConcurrentHashMapCIDFactory extends CID.Factory{
  /**
   * Positions within field arrays: segmentsFieldIdx indexes the map's fields, the next three index
   * a segment's readFields result, and the last three index an entry's readFields result.
   */
  private final int segmentsFieldIdx;
  private final int segTableFieldIdx;
  private final int segLengthFieldIdx;
  private final int segSyncFieldIdx;
  private final int entryNextFieldIdx;
  private final int keyFieldIdx;
  private final int valueFieldIdx;

  ConcurrentHashMapCIDFactory(JClass clazz, JClass segmentClazz, JClass entryClazz){
    super(clazz,segmentClazz,entryClazz);
    this.segmentsFieldIdx = clazz.getLastDefinedFieldIdxForName("segments");
    this.segTableFieldIdx = segmentClazz.getLastDefinedFieldIdxForName("table");
    this.segLengthFieldIdx = segmentClazz.getLastDefinedFieldIdxForName("count");
    this.segSyncFieldIdx = segmentClazz.getLastDefinedFieldIdxForName("sync");
    this.entryNextFieldIdx = entryClazz.getLastDefinedFieldIdxForName("next");
    this.keyFieldIdx = entryClazz.getLastDefinedFieldIdxForName("key");
    this.valueFieldIdx = entryClazz.getLastDefinedFieldIdxForName("value");
  }

  @Override
  public CID newCID(JObject coll, JThing[] fields) {
    return this.new ConcurrentHashMapCID(coll,fields);
  }

  class ConcurrentHashMapCID extends AbstractCID implements CID.Map {
    /**
     * -1 means not computed yet; 0 is a valid cached size, which is why the check is >= 0 rather
     * than > 0.
     */
    private int cachedNumElements = -1;
    private int capacity;

    ConcurrentHashMapCID(JObject obj, JThing[] fields) {
      super(obj, fields, ConcurrentHashMapCIDFactory.this);
    }

    @Override
    public int numElements(){
      if(cachedNumElements >= 0){
        return cachedNumElements;
      }
      // Zeroed before the early return, so a map whose segments field is not an array caches 0 and
      // is not examined again.
      cachedNumElements = 0;
      JThing segmentsThing = fields[segmentsFieldIdx];
      if(!(segmentsThing instanceof JObjectArray)){
        return 0;
      }
      JHeapObject[] segs = ((JObjectArray) segmentsThing).readElements();
      for(JHeapObject sg: segs){
        if(sg instanceof JObject) {
          JObject seg = (JObject)sg;
          // Null and non-object segment slots are skipped; the cast expects count to be an int
          // field.
          cachedNumElements += ((JValue.JInt)seg.readFields()[segLengthFieldIdx]).value;
        }
      }
      return cachedNumElements;
    }

    @Override
    public int capacity(){
      return capacity;
    }

    @Override
    public void foreach(BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {

      // The implementation size starts from the map object's own size and is reassigned on every
      // call.
      this.implSizeValue = obj.getSize();

      JThing segmentsThing = fields[segmentsFieldIdx];
      if(!(segmentsThing instanceof JObjectArray)){
        return;
      }
      JObjectArray segsArr = (JObjectArray)segmentsThing;
      // The segments array counts as part of the map's implementation, not as an element.
      markObjAsImplAndUpdateImplSize(segsArr);
      scanImplObj.accept(segsArr);
      JHeapObject[] segs = segsArr.readElements();
      for(JHeapObject sg: segs){
        if(sg instanceof JObject) {
          JObject seg = (JObject)sg;
          markObjAsImplAndUpdateImplSize(seg);
          scanImplObj.accept(seg);
          JThing[] segFields = seg.readFields();
          JThing segSyncField = segFields[segSyncFieldIdx];
          if(segSyncField instanceof JObject){
            JObject segSync = (JObject)segSyncField;
            markObjAsImplAndUpdateImplSize(segSync);
            scanImplObj.accept(segSync);
          }
          JThing segTableField = segFields[segTableFieldIdx];
          if(segTableField instanceof JObjectArray) {
            JObjectArray segTable = (JObjectArray)segTableField;
            // Each segment adds its bucket table length, e.g. 16 segments with 2-slot tables give
            // a capacity of 32.
            capacity += segTable.length;
            markObjAsImplAndUpdateImplSize(segTable);
            scanImplObj.accept(segTable);
            JHeapObject[] entries = segTable.readElements();
            scanEntries(entries, scanMapEntry, scanImplObj);
          }

        }
      }

    }

    private void scanEntries(JHeapObject[] entries, BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
      int nextFldIdx = entryNextFieldIdx;
      int keyFldIdx = keyFieldIdx;
      int valueFldIdx = valueFieldIdx;
      for(JHeapObject e: entries){
        // Empty buckets and slots holding anything other than an object are skipped.
        if(e == null || !(e instanceof JObject)){
          continue;
        }
        JObject entry = (JObject)e;
        // Stops at an entry already visited as implementation, so a chain tail reachable from two
        // buckets is walked only once.
        while(entry != null && !entry.isVisitedAsImpl()){
          markObjAsImplAndUpdateImplSize(entry);
          scanImplObj.accept(entry);
          JThing[] entryFields = entry.readFields();
          JThing k = entryFields[keyFldIdx];
          JHeapObject key = k instanceof JHeapObject ? (JHeapObject)k : null;
          JThing v = entryFields[valueFldIdx];
          JHeapObject value = v instanceof JHeapObject ? (JHeapObject)v : null;
          // An entry whose key and value are both absent is still counted as implementation but is
          // not reported as a mapping.
          if(key != null || value != null) {
            scanMapEntry.accept(key, value);
          }
          JObject prevEntry = entry;
          JThing nextObj = entryFields[nextFldIdx];
          entry = nextObj instanceof JObject ? (JObject)nextObj : null;
          if(entry == prevEntry){
            break;// avoids infinite loop in case referential integrity is broken
          }
        }
      }
    }

  }
}
