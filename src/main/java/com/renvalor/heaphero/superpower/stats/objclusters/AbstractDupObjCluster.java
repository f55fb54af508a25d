/*
 * Collects duplicate objects of one kind under one aggregation parent, counting instances per
 * object-table index so that each distinct value is one key. Subclasses call addDupObject while
 * stats are gathered. Clusters whose key sets overlap can then be combined through
 * calculateSimilarity and mergeWith. Finally getObjCluster looks the stored indices up in the heap
 * and turns the counts into a summary line and a table of the most repeated values.
 */
package com.renvalor.heaphero.superpower.stats.objclusters;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;
import com.renvalor.heaphero.superpower.util.MiscUtils;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Base class for {@link DupOtherObjCluster} and {@link DupPrimitiveArrayCluster} */
abstract class AbstractDupObjCluster extends AccumulatingCluster {
  /**
   * Keys are object-table indices of representative objects and values are how many duplicates of
   * each were added; the key set is what similarity compares.
   */
  protected Int2IntOpenHashMap objTableIdxToNumInstances = new Int2IntOpenHashMap(5);

  protected AbstractDupObjCluster(ObjTreeNode aggrParent) {
    super(aggrParent);
  }

  /**
   * Each call counts one more duplicate: addTo treats an absent key as 0, so the first call for an
   * index stores 1, and the overhead joins the running total.
   */
  public void addDupObject(int objIdxInObjTable, long ovhd) {
    objTableIdxToNumInstances.addTo(objIdxInObjTable, 1);
    nObjects++;
    totalSizeOrOvhd += ovhd;
  }

  @Override
  public boolean isMergeable() {
    return true;
  }

  @Override
  public void mergeWith(AccumulatingCluster o) {
    // The parents' memory and object counts are merged first, and only when the two clusters hang
    // off different parents; doBaseMerge then adds the totals.
    super.mergeWith(o);

    final AbstractDupObjCluster other = (AbstractDupObjCluster) o;
    doBaseMerge(other);

    // An empty map takes a copy of the other map instead of a merge; clone() relies on this path,
    // because a fresh cluster merging its source must not share the source's map.
    if (objTableIdxToNumInstances.isEmpty()) {
      objTableIdxToNumInstances = other.objTableIdxToNumInstances.clone();
    } else {
      objTableIdxToNumInstances =
          MiscUtils.fastMergeObject2IntMaps(objTableIdxToNumInstances, other.objTableIdxToNumInstances);
    }
  }

  @Override
  public int calculateSimilarity(AccumulatingCluster other) {
    final Int2IntOpenHashMap otherTable = ((AbstractDupObjCluster) other).objTableIdxToNumInstances;

    int numSameArrs = 0;
    for (int objIdxInObjTable : objTableIdxToNumInstances.keySet()) {
      if (otherTable.containsKey(objIdxInObjTable)) {
        numSameArrs++;
      }
    }

    // Percentage of this cluster's distinct keys also present in the other, e.g. 4 keys with 2
    // shared give 2 * 100 / 4 = 50; it is relative to this side, so swapping the clusters can
    // change the score.
    return numSameArrs * 100 / objTableIdxToNumInstances.size();
  }

  protected FinalObjCluster getObjCluster(HeapStats hs, MemNumbers memNums, JFormatter f,
                                         List<FinalObjCluster> matchingLiveClusters, String objType) {
    final Heap heap = hs.heap;
    String type;
    ArrayList<String[]> table;

    // Truncated share of all objects under the parent, e.g. 30 of 120 gives 25.
    final int numObjPercent = (int) (nObjects * 100.0 / aggrParent.getNumObjsForAllGens());

    final Int2IntMap.Entry[] entries =
        objTableIdxToNumInstances.int2IntEntrySet().toArray(new Int2IntMap.Entry[1]);
    // The type name comes from the first entry only, taken before the sort below.
    type = heap.getObjectForObjTableIdx(entries[0].getIntKey()).getClazz().humanFriendlyName;
    type = f.clsName(type);

    String summary =
        f.k(totalSizeOrOvhd) + ": " + type + ": " + nObjects + " / " + numObjPercent + "% dup " + objType
            + " (" + objTableIdxToNumInstances.size() + " unique)\n";
    // sort the table by number of duplicate instances in descending order
    Arrays.sort(entries, (e1, e2) -> e2.getIntValue() - e1.getIntValue());
    table = null;
    // At most the ten most repeated values get their own row, after the header row.
    final int nObjValuesToPrint = Math.min(entries.length, 10);
    if (nObjValuesToPrint > 0) {
      table = new ArrayList<>();
      table.add(new String[]{"Num objects", "Object value"});
      for (int i = 0; i < nObjValuesToPrint; i++) {
        final String[] tableRow = new String[2];
        tableRow[0] = Integer.toString(entries[i].getIntValue());
        tableRow[1] = f.objectAsString(heap.getObjectForObjTableIdx(entries[i]
                                                                        .getIntKey()).valueAsString());
        table.add(tableRow);
      }

      // With more distinct values than rows, one trailing row sums the rest, e.g. 14 entries leave
      // 4 unique values whose counts add up to nRemainingObjs.
      if (nObjValuesToPrint < entries.length) {
        final int nRemainingObjValues = entries.length - nObjValuesToPrint;
        int nRemainingObjs = 0;
        for (int i = nObjValuesToPrint; i < entries.length; i++)
          nRemainingObjs += entries[i].getIntValue();
        final String lastRow =
            "\n... and " + nRemainingObjs + " more " + objType + ", of which " + nRemainingObjValues +
                " are unique";
        table.add(new String[]{lastRow});
      }
    }

    return new FinalObjCluster(totalSizeOrOvhd, nObjects, summary, table, aggrParent, matchingLiveClusters, null);
  }
}
