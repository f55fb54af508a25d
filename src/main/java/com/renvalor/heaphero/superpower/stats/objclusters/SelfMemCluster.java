/*
 * Accumulates objects under one aggregation parent into per-class totals, kept in a short list
 * searched linearly by class name. addObject bumps both the cluster-wide totals from
 * AccumulatingCluster and the matching class entry, while mergeWith, split and clone rebuild
 * entries through the same update path. toFinalCluster renders the entries largest first into a
 * summary string, giving each one's count and its share of the parent's objects.
 */
package com.renvalor.heaphero.superpower.stats.objclusters;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.ArrayList;
import java.util.List;

/**
 * An object cluster that sums, per class, the number of objects under one aggregation parent and
 * their memory: the objects' own size (high self memory) or their overhead (boxed numbers).
 * The final cluster's {@link FinalObjCluster#extra} is the human-friendly name of the class with
 * the most memory.
 */
public class SelfMemCluster extends AccumulatingCluster {
  /** The amounts added are overhead rather than the objects' own size. */
  private final boolean ovhdNotSize;
  /** The classes stay in one cluster and are never split into one cluster per class. */
  private final boolean keepClassesTogether;
  /**
   * Unordered, in the order classes were first seen; sortedBySize() returns sorted copies and
   * leaves this list as it is.
   */
  private final List<ClassTotal> classTotals = new ArrayList<>(2);

  public SelfMemCluster(ObjTreeNode aggrParent, boolean ovhdNotSize, boolean keepClassesTogether) {
    super(aggrParent);
    this.ovhdNotSize = ovhdNotSize;
    this.keepClassesTogether = keepClassesTogether;
  }

  /**
   * Adds one object of the given class with its size or overhead.
   */
  public void addObject(JClass clazz, long sizeOrOvhd) {
    // The cluster totals are updated together with the per-class entry, so they stay equal to the
    // sums over the entries.
    totalSizeOrOvhd += sizeOrOvhd;
    nObjects++;
    update(clazz, sizeOrOvhd, 1);
  }

  @Override
  public FinalObjCluster toFinalCluster(MemNumbers memNums,
                                        List<FinalObjCluster> matchingLiveClusters, HeapStats hs, JFormatter f) {
    final List<ClassTotal> sorted = sortedBySize();
    final long nObjsUnderParent = aggrParent.getNumObjsForAllGens();
    final StringBuilder buf = new StringBuilder(100);
    buf.append(f.k(totalSizeOrOvhd));
    String sep = ": ";
    for (ClassTotal ct : sorted) {
      // The share is truncated: 250 of 1,000 objects under the parent gives 25, and a parent with
      // no objects gives 0.
      final int numObjPercent = nObjsUnderParent > 0 ? (int) (ct.nObjects * 100.0 / nObjsUnderParent) : 0;
      buf.append(sep).append(f.clsName(ct.clazz.humanFriendlyName)).append(": ");
      buf.append(ct.nObjects).append(" / ").append(numObjPercent).append("% of ");
      buf.append(ovhdNotSize ? "overhead " : "objects ").append(f.k(ct.sizeOrOvhd));
      sep = ", ";
    }
    // Null when there are no entries; otherwise the name of the first entry after sorting by size.
    final String topClassName = sorted.isEmpty() ? null : sorted.get(0).clazz.humanFriendlyName;
    return new FinalObjCluster(totalSizeOrOvhd, nObjects, buf.toString(), null,
                               aggrParent, matchingLiveClusters, topClassName);
  }

  @Override
  public boolean isMergeable() {
    return true;
  }

  @Override
  public void mergeWith(AccumulatingCluster o) {
    super.mergeWith(o);

    // Both clusters must be SelfMemClusters, since the cast fails otherwise.
    final SelfMemCluster other = (SelfMemCluster) o;
    doBaseMerge(other);
    // Entries of the other cluster add onto entries here with the same class name, and new classes
    // are appended.
    for (ClassTotal ct : new ArrayList<>(other.classTotals)) {
      update(ct.clazz, ct.sizeOrOvhd, ct.nObjects);
    }
  }

  /**
   * Share (0..100) of this cluster's classes that the other cluster also holds.
   */
  @Override
  public int calculateSimilarity(AccumulatingCluster other) {
    // An empty cluster reports 0, which also keeps the division below from dividing by zero.
    if (classTotals.isEmpty()) return 0;
    final SelfMemCluster otherCluster = (SelfMemCluster) other;
    int numSameClasses = 0;
    for (ClassTotal ct : classTotals) {
      if (otherCluster.find(ct.clazz) != null) {
        numSameClasses++;
      }
    }
    // Integer division truncates: 3 of 4 classes give 75, 2 of 3 give 66.
    return numSameClasses * 100 / classTotals.size();
  }

  /**
   * One cluster per class on the same parent, unless the classes are kept together or there is
   * only one class.
   */
  @Override
  public List<AccumulatingCluster> split() {
    // Null means no split.
    if (keepClassesTogether || classTotals.size() <= 1) return null;
    final List<AccumulatingCluster> result = new ArrayList<>(classTotals.size());
    for (ClassTotal ct : sortedBySize()) {
      final SelfMemCluster newCluster = new SelfMemCluster(aggrParent, ovhdNotSize, keepClassesTogether);
      newCluster.update(ct.clazz, ct.sizeOrOvhd, ct.nObjects);
      // Each piece's totals equal its single class entry, so the pieces add up to this cluster's
      // totals.
      newCluster.totalSizeOrOvhd = ct.sizeOrOvhd;
      newCluster.nObjects = ct.nObjects;
      result.add(newCluster);
    }
    return result;
  }

  @Override
  public SelfMemCluster clone() {
    final SelfMemCluster result = new SelfMemCluster(aggrParent, ovhdNotSize, keepClassesTogether);
    // same parent, so only the totals and the per-class entries are copied
    result.mergeWith(this);
    return result;
  }

  private void update(JClass clazz, long sizeOrOvhd, long nObjs) {
    // Adds to the entry with the same class name, or appends a new entry when there is none.
    ClassTotal ct = find(clazz);
    if (ct == null) {
      classTotals.add(new ClassTotal(clazz, sizeOrOvhd, nObjs));
    } else {
      ct.sizeOrOvhd += sizeOrOvhd;
      ct.nObjects += nObjs;
    }
  }

  /** Classes match by name, so versions of a class from different loaders share an entry. */
  private ClassTotal find(JClass clazz) {
    for (ClassTotal ct : classTotals) {
      if (ct.clazz.name.equals(clazz.name)) return ct;
    }
    return null;
  }

  private List<ClassTotal> sortedBySize() {
    final List<ClassTotal> result = new ArrayList<>(classTotals);
    // Sorted in descending order of size or overhead, so the largest class comes first.
    result.sort((ct1, ct2) -> Long.signum(ct2.sizeOrOvhd - ct1.sizeOrOvhd));
    return result;
  }

  private static class ClassTotal {
    final JClass clazz;
    long sizeOrOvhd;
    long nObjects;

    ClassTotal(JClass clazz, long sizeOrOvhd, long nObjects) {
      this.clazz = clazz;
      this.sizeOrOvhd = sizeOrOvhd;
      this.nObjects = nObjects;
    }
  }
}
