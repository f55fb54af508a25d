/*
 * Fetches the high self memory clusters from HeapStats and regroups each returned list by the
 * class name held in each cluster's extra field, so clusters can later be looked up per class.
 * calculateRefChains must run before getClustersForClass, which reads the two maps that it fills.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Groups high self memory clusters by class name */
public class SelfMemObjClusterBuilder {

  private final HeapStats hs;
  // First kind refer ref chains, while second refer to costly fields
  private final Map<String,List<FinalObjCluster>>[] result = new Map[2];

  public SelfMemObjClusterBuilder(HeapStats hs)
  {
    this.hs = hs;
  }

  public void calculateRefChains(MemNumbers memNums, JFormatter f)
  {
    // Passes a new MemNumbers built from the same total size and threshold, not memNums itself.
    MemNumbers mn = new MemNumbers(memNums.totalObjSize, memNums.minReportedSize);
    List<FinalObjCluster>[] highSelfMemClusters=hs.getBadObjectClusters(ProblemKind.HIGH_SELF_MEM, mn, f);
    int clusterKindIdx=-1;
    for (List<FinalObjCluster> origClusters : highSelfMemClusters)
    {
      clusterKindIdx++;
      Map<String,List<FinalObjCluster>> clsNameToClusters=new HashMap<String,List<FinalObjCluster>>();
      result[clusterKindIdx]=clsNameToClusters;
      for(FinalObjCluster origCluster : origClusters)
      {
        String clsName=(String)origCluster.extra;
        List<FinalObjCluster> resultClusters = clsNameToClusters.get(clsName);
        // The list is created even when the cluster is then dropped, so a class seen only below
        // the threshold maps to an empty list rather than to null.
        if (resultClusters==null)
        {
          resultClusters=new ArrayList<FinalObjCluster>();
          clsNameToClusters.put(clsName,resultClusters);
        }
        // Below the reporting threshold: drop clusters of the second kind, keep at most 3 of the first kind per class
        if(origCluster.totalSizeOrOvhd<memNums.minReportedSize &&
            (clusterKindIdx==1 || (clusterKindIdx==0 && resultClusters.size()>=3))
          ) continue;
        // For the first kind, a class already holding 3 clusters drops a fourth below
        // minReportedSize but still keeps one at or above it, so a list can exceed 3.
        resultClusters.add(origCluster);
      }
    }
  }

  public List<FinalObjCluster>[] getClustersForClass(JClass clazz)
  {
    List<FinalObjCluster> fullRefChains=result[0].get(clazz.humanFriendlyName);
    List<FinalObjCluster> expensiveFields=result[1].get(clazz.humanFriendlyName);
    // Returns null only when the class name is in neither map; otherwise a missing side becomes an
    // empty list, so callers get both lists.
    if (fullRefChains==null && expensiveFields==null) return null;
    if(fullRefChains==null) fullRefChains=Collections.emptyList();
    if(expensiveFields==null) expensiveFields=Collections.emptyList();
    return new List[] {fullRefChains,expensiveFields};
  }
}
