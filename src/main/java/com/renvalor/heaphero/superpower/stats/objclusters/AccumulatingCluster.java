package com.renvalor.heaphero.superpower.stats.objclusters;

import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.List;

/**
 * Base for clusters that sum a size or overhead and an object count under aggrParent. Subclasses
 * say whether and how clusters merge.
 */
public abstract class AccumulatingCluster {
  public ObjTreeNode aggrParent;

  protected long totalSizeOrOvhd;

  protected long nObjects;

  private int refChainHashCode;

  AccumulatingCluster(ObjTreeNode aggrParent) {
    this.aggrParent = aggrParent;
  }

  public final long getTotalSizeOrOvhd() {
    return totalSizeOrOvhd;
  }

  /** Measures the "importance" of this cluster (for ranking purposes) */
  public long rank() {
    return totalSizeOrOvhd;
  }

  public boolean isLive() {
    // Live only when the chain hash code is positive. Zero or negative counts as not live.
    return getRefChainHashCode() > 0;
  }

  public int getRefChainHashCode() {
    // Zero marks "not yet calculated", so a chain whose hash code is 0 is recomputed on every
    // call.
    if (refChainHashCode == 0L) // if it isn't yet calculated
      refChainHashCode = aggrParent.calculateChainHashCode();
    return refChainHashCode;
  }

  public abstract FinalObjCluster toFinalCluster(MemNumbers memNums,
                                                 List<FinalObjCluster> matchingLiveClusters, HeapStats hs, JFormatter f);

  public abstract boolean isMergeable();

  public void mergeWith(AccumulatingCluster other) {
    // Parents are merged only when they are different objects, so a shared parent is not merged
    // with itself.
    if (aggrParent != other.aggrParent) aggrParent.mergeMemAndObjCount(other.aggrParent);
  }

  /**
   * Adds only the base totals. Subclasses call this from mergeWith and then combine their own
   * data.
   */
  protected void doBaseMerge(AccumulatingCluster other) {
    totalSizeOrOvhd += other.totalSizeOrOvhd;
    nObjects += other.nObjects;
  }

  /**
   * Value between 0 .. 100; 100 means identical clusters, 0 means completely different
   */
  public abstract int calculateSimilarity(AccumulatingCluster other);

  /**
   * Splits this cluster into multiple clusters, if applicable. If splitting is not possible or not appropriate, this
   * shall return {@code null}
   */
  public List<AccumulatingCluster> split() {
    return null;
  }

  @Override
  public AccumulatingCluster clone() {
    // Subclasses that support copying override this; the base always throws.
    throw new RuntimeException("clone() should be implemented in a concrete subclass");
  }
}
