/*
 * Reads the node-table form of a concurrent hash map out of a heap dump. The factory looks up
 * field indexes once per class; helper classes may be null, and their indexes are then -1.
 * numElements computes baseCount plus every counter cell value, clamps it at zero and caches it.
 * foreach scans table, then nextTable, then counterCells. scanTable follows each bin's next chain
 * by calling scanNode. scanNode marks a node, reports its key and val, and uses the node's exact
 * class to decide which extra links to follow: a forwarding node's table, a tree node's children,
 * or a tree bin's root and first.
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

class ConcurrentHashMapJdk8CIDFactory extends CID.Factory{
  /**
   * Compared by identity in scanNode to pick which extra links of a node to follow.
   */
  private final JClass forwardingNodeClazz;
  private final JClass treeNodeClazz;
  private final JClass treeBinClazz;
  private final int tableFieldIdx;
  private final int nextTableFieldIdx;
  private final int entryNextFieldIdx;
  private final int keyFieldIdx;
  private final int valFieldIdx;
  private final int forwardingNodeNextTableFieldIdx;
  private final int treeNodeLeftFieldIdx;
  private final int treeNodeRightFieldIdx;
  private final int treeBinRootFieldIdx;
  private final int treeBinFirstFieldIdx;
  private final int baseCountFieldIdx;
  private final int counterCellsFieldIdx;
  private final int counterCellValueFieldIdx;

  ConcurrentHashMapJdk8CIDFactory(JClass clazz, JClass entryClazz, JClass forwardingNodeClazz, JClass treeNodeClazz, JClass treeBinClazz, JClass counterCellClazz){
    super(clazz,entryClazz,forwardingNodeClazz,treeNodeClazz,treeBinClazz,counterCellClazz);
    this.forwardingNodeClazz = forwardingNodeClazz;
    this.treeNodeClazz = treeNodeClazz;
    this.treeBinClazz = treeBinClazz;
    this.tableFieldIdx = clazz.getLastDefinedFieldIdxForName("table");
    this.nextTableFieldIdx = clazz.getLastDefinedFieldIdxForName("nextTable");
    this.entryNextFieldIdx = entryClazz.getLastDefinedFieldIdxForName("next");
    this.keyFieldIdx = entryClazz.getLastDefinedFieldIdxForName("key");
    this.valFieldIdx = entryClazz.getLastDefinedFieldIdxForName("val");
    // Set to -1 when the helper class is absent; each of these indexes is read only after a node's
    // class has matched the matching helper class.
    this.forwardingNodeNextTableFieldIdx = forwardingNodeClazz != null ? forwardingNodeClazz.getLastDefinedFieldIdxForName("nextTable") : -1;
    this.treeNodeLeftFieldIdx = treeNodeClazz != null ? treeNodeClazz.getLastDefinedFieldIdxForName("left") : -1;
    this.treeNodeRightFieldIdx = treeNodeClazz != null ? treeNodeClazz.getLastDefinedFieldIdxForName("right") : -1;
    this.treeBinRootFieldIdx = treeBinClazz != null ? treeBinClazz.getLastDefinedFieldIdxForName("root") : -1;
    this.treeBinFirstFieldIdx = treeBinClazz != null ? treeBinClazz.getLastDefinedFieldIdxForName("first") : -1;
    this.baseCountFieldIdx = clazz.getLastDefinedFieldIdxForName("baseCount");
    this.counterCellsFieldIdx = clazz.getLastDefinedFieldIdxForName("counterCells");
    // -1 without a counter cell class; numElements reads it only for objects found inside the
    // counterCells array.
    this.counterCellValueFieldIdx = counterCellClazz != null ? counterCellClazz.getLastDefinedFieldIdxForName("value") : -1;
  }

  @Override
  public CID newCID(JObject coll, JThing[] fields) {
    return this.new ConcurrentHashMapJdk8CID(coll,fields);
  }

  private class ConcurrentHashMapJdk8CID extends AbstractCID implements CID.Map {


    /**
     * Same -1 means not yet computed convention as the segmented map.
     */
    private int cachedNumElements = -1;
    private int capacity;

    ConcurrentHashMapJdk8CID(JObject obj, JThing[] fields) {
      super(obj, fields, ConcurrentHashMapJdk8CIDFactory.this);
    }

    @Override
    public int numElements(){
      if(cachedNumElements >= 0){
        return cachedNumElements;
      }
      JValue.JLong baseCountField = (JValue.JLong)fields[baseCountFieldIdx];
      // The long is truncated to int; e.g. baseCount 10 plus cells holding 3 and 4 gives 17.
      cachedNumElements = (int)baseCountField.value;
      JThing counterCellsThing = fields[counterCellsFieldIdx];
      // counterCells is only present under contention; otherwise baseCount alone is the size
      if(counterCellsThing instanceof JObjectArray){
        JHeapObject[] counterCells = ((JObjectArray) counterCellsThing).readElements();
        for(JHeapObject cs: counterCells){
          if(cs instanceof JObject){
            JObject counterCell = (JObject)cs;
            cachedNumElements += ((JValue.JLong)counterCell.readFields()[counterCellValueFieldIdx]).value;
          }
        }
      }
      // Clamping keeps a negative sum from being cached as -1, which would look uncomputed and
      // force a recount on each call.
      if(cachedNumElements < 0){
        cachedNumElements = 0;
      }
      return cachedNumElements;
    }

    @Override
    public int capacity(){
      return capacity;
    }

    @Override
    public void foreach(BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {

      // The implementation size starts from the map object's own size on every call.
      this.implSizeValue = obj.getSize();
      
      JThing tableThing = this.fields[tableFieldIdx];
      if(tableThing instanceof JObjectArray) {
        scanTable((JObjectArray)tableThing, scanMapEntry, scanImplObj);
      }
      // nextTable is present during a resize; nodes already reached through table are skipped by
      // the visited check in scanNode.
      JThing nextTableThing = this.fields[nextTableFieldIdx];
      if(nextTableThing instanceof JObjectArray) {
        scanTable((JObjectArray)nextTableThing, scanMapEntry, scanImplObj);
      }
      // Counter cells add only to the implementation size and hold no mappings.
      JThing counterCellsThing = fields[counterCellsFieldIdx];
      if(counterCellsThing instanceof JObjectArray){
        JObjectArray counterCellsAr = (JObjectArray)counterCellsThing;
        markObjAsImplAndUpdateImplSize(counterCellsAr);
        scanImplObj.accept(counterCellsAr);
        JHeapObject[] counterCells = counterCellsAr.readElements();
        for(JHeapObject cs: counterCells){
          if(cs instanceof JObject){
            JObject counterCell = (JObject)cs;
            markObjAsImplAndUpdateImplSize(counterCell);
            scanImplObj.accept(counterCell);
          }
        }
      }
    }


    private void scanTable(JObjectArray table, BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj){
      // Sums the lengths of every table scanned, including nextTable and any table reached through
      // a forwarding node.
      capacity += table.length;
      markObjAsImplAndUpdateImplSize(table);
      scanImplObj.accept(table);
      JHeapObject[] nodes = table.readElements();
      for(JHeapObject n: nodes){
        if(!(n instanceof JObject)){
          continue;
        }
        JObject node = (JObject)n;
        // Follows the bin's next chain, since scanNode returns the next node, or null when the
        // node was already visited.
        while(node != null && !node.isVisitedAsImpl()){
          JObject prevNode = node;
          node = scanNode(node, scanMapEntry, scanImplObj);
          if(node == prevNode){
            break;// avoids infinite loop in case referential integrity is broken
          }
        }
      }
    }

    private JObject scanNode(JObject node, BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj) {
      // This guard ends the recursion through tree links and forwarding nodes, and keeps a node
      // reached both from a tree root and from first from being reported twice.
      if(node.isVisitedAsImpl()){
        return null;
      }
      markObjAsImplAndUpdateImplSize(node);
      scanImplObj.accept(node);
      JThing[] nodeFields = node.readFields();
      JThing k = nodeFields[keyFieldIdx];
      JHeapObject key = k instanceof JHeapObject ? (JHeapObject)k : null;
      JThing v = nodeFields[valFieldIdx];
      JHeapObject value = v instanceof JHeapObject ? (JHeapObject)v : null;
      // Nodes with both key and val absent are treated as implementation only.
      if(key != null || value != null) {
        scanMapEntry.accept(key, value);
      }
      JClass nodeClazz = node.getClazz();
      // A forwarding node leads into another table, which is scanned recursively with its length
      // added to capacity.
      if(nodeClazz == ConcurrentHashMapJdk8CIDFactory.this.forwardingNodeClazz){
        JThing nextTableThing = nodeFields[forwardingNodeNextTableFieldIdx];
        if(nextTableThing instanceof JObjectArray){
          JObjectArray nextTable = (JObjectArray)nextTableThing;
          scanTable(nextTable, scanMapEntry, scanImplObj);
        }
      }else if(nodeClazz == ConcurrentHashMapJdk8CIDFactory.this.treeNodeClazz){
        // Children are scanned recursively and their returned next links are dropped; the caller
        // continues only along this node's own next chain.
        JThing leftNodeThing = nodeFields[treeNodeLeftFieldIdx];
        if(leftNodeThing instanceof JObject){
          JObject leftNode = (JObject)leftNodeThing;
          scanNode(leftNode, scanMapEntry, scanImplObj);
        }
        JThing rightNodeThing = nodeFields[treeNodeRightFieldIdx];
        if(rightNodeThing instanceof JObject){
          JObject rightNode = (JObject)rightNodeThing;
          scanNode(rightNode, scanMapEntry, scanImplObj);
        }
      }else if(nodeClazz == ConcurrentHashMapJdk8CIDFactory.this.treeBinClazz){
        // Scanning both root and first reaches the tree and its head list; any overlap stops at
        // the visited guard.
        JThing rootNodeThing = nodeFields[treeBinRootFieldIdx];
        if(rootNodeThing instanceof JObject){
          JObject rootNode = (JObject)rootNodeThing;
          scanNode(rootNode, scanMapEntry, scanImplObj);
        }
        JThing firstNodeThing = nodeFields[treeBinFirstFieldIdx];
        if(firstNodeThing instanceof JObject){
          JObject firstNode = (JObject)firstNodeThing;
          scanNode(firstNode, scanMapEntry, scanImplObj);
        }
      }
      JThing nextThing = nodeFields[entryNextFieldIdx];
      // Read at the entry class's next index for every node type; this is the value scanTable's
      // loop continues from.
      return nextThing instanceof JObject ? (JObject)nextThing : null;
    }

  }
}
