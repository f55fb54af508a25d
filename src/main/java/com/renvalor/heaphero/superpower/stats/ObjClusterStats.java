/*
 * Collects problem objects into accumulating clusters, one table per problem kind, keyed by the
 * aggregating parent node, and later turns one kind's clusters into final report clusters. Each
 * record method finds or creates the cluster for its parent through getOrAdd, then adds the object
 * while holding a lock on that cluster, so concurrent callers can feed the same cluster.
 * getBadObjectClusters picks the table for a problem kind, copies its clusters and runs a
 * FinalObjClusterBuilder over them. While that builder runs, getProgressPercentageInReportingPhase
 * reports its progress.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.stats.objclusters.AccumulatingCluster;
import com.renvalor.heaphero.superpower.stats.objclusters.BadContainerCluster;
import com.renvalor.heaphero.superpower.stats.objclusters.DupOtherObjCluster;
import com.renvalor.heaphero.superpower.stats.objclusters.DupPrimitiveArrayCluster;
import com.renvalor.heaphero.superpower.stats.objclusters.DupStringCluster;
import com.renvalor.heaphero.superpower.stats.objclusters.LongRefChainCluster;
import com.renvalor.heaphero.superpower.stats.objclusters.SelfMemCluster;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;
import com.renvalor.heaphero.superpower.util.MiscUtils;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Function;

/** Class-wise statistics about each reported problem */
public class ObjClusterStats {

  /**
   * Each table compares keys by node identity, not equals, so two distinct parent node instances
   * always get separate clusters; the initial capacities only size the tables.
   */
  private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToLongRefChainCluster = new IdentityHashMap<>(8);
  private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToHighSelfMemObjCluster = new IdentityHashMap<>(128);
  private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToDSCluster = new IdentityHashMap<>(1024);
  private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToBadCollectionCluster = new IdentityHashMap<>(1024);
  private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToBoxedNumCluster = new IdentityHashMap<>(1024);
  private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToBadObjArrayCluster = new IdentityHashMap<>(1024);
  private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToBadPrimitiveArrayCluster = new IdentityHashMap<>(512);
  private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToDPACluster = new IdentityHashMap<>(1024);
  private final IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToDOOCluster = new IdentityHashMap<>(64);

  /**
   * Volatile so a reader in another thread sees the builder that getFinalClusters sets and clears;
   * it is non-null only while a build runs.
   */
  private volatile FinalObjClusterBuilder curFinalClusterBuilder; // builder for final clusters

  public void recordLongRefChain(ObjTreeNode aggrParent, int refChainLen)
  {
    // Stores a new cluster with the parent's retained memory across all generations and the chain
    // length, replacing any cluster already held for this parent instead of merging into it.
    parentToLongRefChainCluster.put(aggrParent,
      new LongRefChainCluster(aggrParent, aggrParent.getRetainedMemForAllGens(), refChainLen));
  }

  public void recordRefChainWithHighSelfMemory(JClass clazz, long objSize, ObjTreeNode aggrParent) {
    // High self memory clusters pass false for both flags; boxed numbers use the same cluster
    // class with both flags true.
    SelfMemCluster smCluster = (SelfMemCluster) getOrAdd(parentToHighSelfMemObjCluster, aggrParent,
        ap -> new SelfMemCluster(ap, false, false));
    // The lock serializes additions to one cluster; getOrAdd guards only the table, not the
    // cluster's contents.
    synchronized(smCluster) {
      smCluster.addObject(clazz, objSize);
    }
  }

  public void recordDupString(int strIdxInObjTable, long ovhd, boolean hasDupBackingArray, ObjTreeNode aggrParent) {
    DupStringCluster dsCluster = (DupStringCluster) getOrAdd(parentToDSCluster, aggrParent, DupStringCluster::new);
    synchronized(dsCluster) {
      dsCluster.addDupString(strIdxInObjTable, ovhd, hasDupBackingArray);
    }
  }

  public void recordBadCollection(JClass clazz, ProblemKind.BadContainer problem, long ovhd, ObjTreeNode aggrParent)
  {
    BadContainerCluster bcCluster = (BadContainerCluster) getOrAdd(parentToBadCollectionCluster,
        aggrParent, BadContainerCluster::new);
    synchronized(bcCluster) {
      bcCluster.addBadContainer(clazz, problem, ovhd);
    }
  }

  public void recordBoxedNumberObj(JClass boxedNumClazz, int ovhd, ObjTreeNode aggrParent)
  {
    SelfMemCluster boxedNumCluster = (SelfMemCluster) getOrAdd(parentToBoxedNumCluster, aggrParent,
        ap -> new SelfMemCluster(ap, true, true));
    synchronized(boxedNumCluster) {
      boxedNumCluster.addObject(boxedNumClazz, ovhd);
    }
  }

  public void recordBadObjArray(JClass clazz, ProblemKind.BadContainer problem, long ovhd, ObjTreeNode aggrParent)
  {
    BadContainerCluster bcCluster = (BadContainerCluster) getOrAdd(parentToBadObjArrayCluster,
        aggrParent, BadContainerCluster::new);
    synchronized(bcCluster) {
      bcCluster.addBadContainer(clazz, problem, ovhd);
    }
  }

  public void recordBadPrimitiveArray(JClass clazz, ProblemKind.BadContainer problem, long ovhd, ObjTreeNode aggrParent)
  {
    BadContainerCluster bcCluster = (BadContainerCluster) getOrAdd(parentToBadPrimitiveArrayCluster,
        aggrParent, BadContainerCluster::new);
    synchronized(bcCluster) {
      bcCluster.addBadContainer(clazz, problem, ovhd);
    }
  }

  public void recordDupPrimitiveArray(int objIdxInObjTable, long ovhd, ObjTreeNode aggrParent)
  {
    DupPrimitiveArrayCluster dpaCluster = (DupPrimitiveArrayCluster) getOrAdd(parentToDPACluster,
        aggrParent, DupPrimitiveArrayCluster::new);
    synchronized(dpaCluster) {
      dpaCluster.addDupObject(objIdxInObjTable, ovhd);
    }
  }

  public void recordDupOtherObject(int objIdxInObjTable, long ovhd, ObjTreeNode aggrParent)
  {
    DupOtherObjCluster dooCluster = (DupOtherObjCluster) getOrAdd(parentToDOOCluster,
        aggrParent, DupOtherObjCluster::new);
    synchronized(dooCluster) {
      dooCluster.addDupObject(objIdxInObjTable, ovhd);
    }
  }

  List<FinalObjCluster>[] getBadObjectClusters(ProblemKind problemKind, MemNumbers memNums, HeapStats hs,
      JFormatter f) {
    // The log message shows the kind's description, because ProblemKind.toString returns it.
    IdentityHashMap<ObjTreeNode, AccumulatingCluster> problemClusterMap = getMapForProblemKind(problemKind);
    MiscUtils.debug("Processing clusters for " + problemKind);
    return getFinalClusters(problemClusterMap, memNums, hs, f);
  }

  /** Progress of the final cluster builder currently running, or 0 if none. */
  int getProgressPercentageInReportingPhase() {
    // Reads the field once, so a builder cleared by getFinalClusters between the null check and
    // the call cannot be dereferenced as null.
    FinalObjClusterBuilder cur = curFinalClusterBuilder;
    if (cur == null) return 0;
    return cur.getProgressPercentage();
  }

  private IdentityHashMap<ObjTreeNode, AccumulatingCluster> getMapForProblemKind(ProblemKind pk) {
    switch(pk) {
    case HIGH_SELF_MEM:
      return parentToHighSelfMemObjCluster;
    case LONG_REF_CHAIN:
      return parentToLongRefChainCluster;
    case DUP_STRINGS:
      return parentToDSCluster;
    case DUP_PRIMITIVE_ARRAYS:
      return parentToDPACluster;
    case DUP_OTHER_OBJECTS:
      return parentToDOOCluster;
    case BOXED_NUMBERS:
      return parentToBoxedNumCluster;
    case BAD_COLLECTIONS:
      return parentToBadCollectionCluster;
    case BAD_OBJ_ARRAYS:
      return parentToBadObjArrayCluster;
    case BAD_PRIMITIVE_ARRAYS:
      return parentToBadPrimitiveArrayCluster;
    }
    return null;
  }

  private List<FinalObjCluster>[] getFinalClusters(IdentityHashMap<ObjTreeNode, AccumulatingCluster> parentToAccCluster,
      MemNumbers memNums, HeapStats hs, JFormatter f) {
    // Copies the values into a list so the builder works on a snapshot rather than on the live
    // table.
    ArrayList<AccumulatingCluster> clusterList = new ArrayList<AccumulatingCluster>(parentToAccCluster.values());
    curFinalClusterBuilder = new FinalObjClusterBuilder(clusterList, memNums, hs, f);
    List<FinalObjCluster>[] result = curFinalClusterBuilder.getFinalClusters();
    // Cleared after the build so progress reads 0 between reporting phases.
    curFinalClusterBuilder = null;
    return result;
  }

  private AccumulatingCluster getOrAdd(IdentityHashMap<ObjTreeNode,AccumulatingCluster> parentToCluster,
      ObjTreeNode aggrParent, Function<ObjTreeNode,AccumulatingCluster> constructor) {
    AccumulatingCluster cluster;
    // The first lookup holds the table lock because IdentityHashMap is not thread-safe; when a
    // cluster already exists, it returns without creating anything.
    synchronized(parentToCluster) {
      cluster = parentToCluster.get(aggrParent);
    }
    if (cluster != null) return cluster;
    synchronized(parentToCluster) {
      // Checked again because another thread may have added a cluster for this parent after the
      // first lookup released the lock; without this check that cluster, and the objects already
      // added to it, would be replaced.
      cluster = parentToCluster.get(aggrParent);
      if (cluster != null) return cluster;
      cluster = constructor.apply(aggrParent);
      parentToCluster.put(aggrParent, cluster);
      return cluster;
    }
  }

}
