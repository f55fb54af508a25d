/*
 * Collects duplicate String objects under one aggregation parent, counting instances per
 * object-table index of a representative string, plus how many of them also had a duplicate
 * backing array. addDupString feeds it while stats are gathered. mergeWith combines clusters
 * chosen through calculateSimilarity, and toFinalCluster reads the top values back from the heap
 * to build a summary and a table. Its similarity weighs shared strings by their counts in the
 * other cluster.
 */
package com.renvalor.heaphero.superpower.stats.objclusters;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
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

/**
 * An object cluster that keeps the list of all duplicate String objects encountered during the stats generation phase
 * and what their total memory overhead is.
 */
public class DupStringCluster extends AccumulatingCluster {
  /**
   * Keys are object-table indices of representative strings and values are how many duplicates of
   * each were added.
   */
  private Int2IntOpenHashMap strObjTableIdxToNumInstances = new Int2IntOpenHashMap(5);

  /**
   * Counts added strings whose backing array was also a duplicate; it is reported in the summary
   * and summed on merge.
   */
  private int numDupBackingArrays;

  public DupStringCluster(ObjTreeNode aggrParent) {
    super(aggrParent);
  }

  public void addDupString(int idxInObjTable, long ovhd, boolean hasDupBackingArray) {
    strObjTableIdxToNumInstances.addTo(idxInObjTable, 1);
    nObjects++;
    totalSizeOrOvhd += ovhd;
    if (hasDupBackingArray) numDupBackingArrays++;
  }

  @Override
  public FinalObjCluster toFinalCluster(MemNumbers memNums,
                                        List<FinalObjCluster> matchingLiveClusters, HeapStats hs, JFormatter f) {
    final Heap heap = hs.heap;
    final StringReader stringReader = hs.heap.stringReader;

    // Truncated share of all objects under the parent, e.g. 30 of 120 gives 25.
    final int numObjPercent = (int) (nObjects * 100.0 / aggrParent.getNumObjsForAllGens());

    final String summary =
        f.k(totalSizeOrOvhd) + ", " + nObjects + " / " + numObjPercent + "% dup strings (" +
            strObjTableIdxToNumInstances.size() + " unique), " + numDupBackingArrays + " dup " +
            "backing arrays:\n";

    final Int2IntMap.Entry[] entries = strObjTableIdxToNumInstances.int2IntEntrySet().toArray(new Int2IntMap.Entry[1]);
    // sort the table by number of duplicate instances in descending order
    Arrays.sort(entries, (e1, e2) -> e2.getIntValue() - e1.getIntValue());
    ArrayList<String[]> table = null;
    // At most the ten most repeated strings get a row after the header, sorted by count first.
    final int nStrValuesToPrint = Math.min(entries.length, 10);
    if (nStrValuesToPrint > 0) {
      table = new ArrayList<>();
      table.add(new String[]{"Num strings", "String value"});

      for (int i = 0; i < nStrValuesToPrint; i++) {
        final String[] tableRow = new String[2];
        // Only the printed rows are decoded: each value is read through the heap's StringReader
        // using the stored index.
        final String strValue =
            stringReader.readString((JObject) heap.getObjectForObjTableIdx(entries[i]
                                                                               .getIntKey()));
        tableRow[0] = Integer.toString(entries[i].getIntValue());
        // escape \n and enclose in quotes
        tableRow[1] = f.strLit(MiscUtils.escapeSpecialsAndAddQuotes(strValue, 140));
        table.add(tableRow);
      }

      // Strings beyond the first ten collapse into one row, e.g. 13 entries leave 3 unique values
      // whose counts are added into nRemainingStrObjs.
      if (nStrValuesToPrint < entries.length) {
        final int nRemainingStrValues = entries.length - nStrValuesToPrint;
        int nRemainingStrObjs = 0;
        for (int i = nStrValuesToPrint; i < entries.length; i++)
          nRemainingStrObjs += entries[i].getIntValue();
        final String lastRow = "\n... and " + nRemainingStrObjs + " more strings, of which " +
            nRemainingStrValues + " are unique";
        table.add(new String[]{lastRow});
      }
    }

    return new FinalObjCluster(totalSizeOrOvhd, nObjects, summary, table, aggrParent, matchingLiveClusters, null);
  }

  @Override
  public boolean isMergeable() {
    return true;
  }

  @Override
  public void mergeWith(AccumulatingCluster o) {
    super.mergeWith(o);

    final DupStringCluster other = (DupStringCluster) o;
    doBaseMerge(other);
    // The backing-array count is kept separately from the base totals, so it is added here by
    // hand.
    numDupBackingArrays += other.numDupBackingArrays;
    // An empty map takes a copy instead of a merge, so a clone made through mergeWith owns its own
    // map.
    if (strObjTableIdxToNumInstances.isEmpty()) {
      strObjTableIdxToNumInstances = other.strObjTableIdxToNumInstances.clone();
    } else {
      strObjTableIdxToNumInstances = MiscUtils.fastMergeObject2IntMaps(strObjTableIdxToNumInstances,
                                                                       other.strObjTableIdxToNumInstances);
    }
  }

  @Override
  public int calculateSimilarity(AccumulatingCluster other) {
    final Int2IntOpenHashMap otherTable = ((DupStringCluster) other).strObjTableIdxToNumInstances;

    // e.g. a one-value cluster compared with a three-value cluster scores 0 whatever they share,
    // while the reverse call can still score high.
    if (strObjTableIdxToNumInstances.size() == 1 && otherTable.size() > 1) {
      // a cluster holding a single duplicate string value stays on its own instead of being merged into a cluster
      // with several values
      return 0;
    }

    int numMatchingObjects = 0;
    // For every shared key the other cluster's instance count is summed, not this one's.
    for (int strObjIdx : strObjTableIdxToNumInstances.keySet()) {
      if (otherTable.containsKey(strObjIdx)) {
        final int numDupsInOtherCluster = otherTable.get(strObjIdx);

        numMatchingObjects += numDupsInOtherCluster;
      }
    }

    // Divides by the other's object count, e.g. keys {7, 9} against other counts {7:5, 9:3, 11:2}
    // with 10 objects give (5 + 3) * 100 / 10 = 80.
    return (int) (numMatchingObjects * 100 / other.nObjects);
  }

  @Override
  public DupStringCluster clone() {
    // The fresh cluster has the same parent, so only the totals, the backing-array count and a
    // copy of the map carry over.
    final DupStringCluster result = new DupStringCluster(aggrParent);
    result.mergeWith(this);
    return result;
  }
}
