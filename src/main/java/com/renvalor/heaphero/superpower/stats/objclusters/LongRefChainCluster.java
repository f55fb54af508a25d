/*
 * Represents one long reference chain and the memory it retains, ranked by the chain's length
 * rather than by memory. It never merges: isMergeable is false, mergeWith throws and similarity is
 * always 0, so each chain stays its own cluster.
 */
package com.renvalor.heaphero.superpower.stats.objclusters;

import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.List;

/**
 * An object cluster for a long reference chain and the memory it retains; ranked by the chain length.
 */
public class LongRefChainCluster extends AccumulatingCluster {
  private final int refChainLen;

  public LongRefChainCluster(ObjTreeNode aggrParent, long retainedMem, int refChainLen) {
    super(aggrParent);
    this.refChainLen = refChainLen;
    // The retained memory fills the shared total, so the final cluster shows it, while rank uses
    // the length instead.
    totalSizeOrOvhd = retainedMem;
  }

  @Override
  public long rank() {
    return refChainLen;
  }

  @Override
  public FinalObjCluster toFinalCluster(MemNumbers memNums,
                                        List<FinalObjCluster> matchingLiveClusters, HeapStats hs, JFormatter f) {
    final String summary = f.k(totalSizeOrOvhd) + ", ref chain length: " + refChainLen;
    // nObjects is never set in this class, so the final cluster receives 0 objects.
    return new FinalObjCluster(totalSizeOrOvhd, nObjects, summary, null, aggrParent, matchingLiveClusters, null);
  }

  @Override
  public boolean isMergeable() {
    return false;
  }

  @Override
  public void mergeWith(AccumulatingCluster other) {
    throw new RuntimeException("mergeWith operation is not supported");
  }

  @Override
  public int calculateSimilarity(AccumulatingCluster other) {
    return 0;
  }
}
