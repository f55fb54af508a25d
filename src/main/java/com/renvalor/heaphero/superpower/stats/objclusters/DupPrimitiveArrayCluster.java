package com.renvalor.heaphero.superpower.stats.objclusters;

import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.List;

/**
 * An object cluster that keeps the list of all duplicate primitive arrays encountered during the
 * stats generation phase and what their total memory overhead is.
 */
public class DupPrimitiveArrayCluster extends AbstractDupObjCluster {
  public DupPrimitiveArrayCluster(ObjTreeNode aggrParent) {
    super(aggrParent);
  }

  @Override
  public FinalObjCluster toFinalCluster(MemNumbers memNums,
                                        List<FinalObjCluster> matchingLiveClusters, HeapStats hs, JFormatter f) {
    // "arrays" is the noun used in the summary line and in the trailing table row.
    return getObjCluster(hs, memNums, f, matchingLiveClusters, "arrays");
  }

  @Override
  public DupPrimitiveArrayCluster clone() {
    // A new cluster on the same parent, filled by merging this one in. The merge clones the map,
    // so the copy and this cluster change independently.
    final DupPrimitiveArrayCluster result = new DupPrimitiveArrayCluster(aggrParent);
    result.mergeWith(this);
    return result;
  }
}
