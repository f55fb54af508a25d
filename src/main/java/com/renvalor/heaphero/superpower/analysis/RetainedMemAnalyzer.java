/*
 * Turns the aggregated reference tree into retained memory per node by adding, depth-first from
 * each GC root, every non-leaf child's per-generation memory into its parent. Along the way it
 * records the deepest level reached, which analyze returns, and totals the memory held by roots
 * that are the static queue field of java.lang.ref.Finalizer. HeapStats receives all roots and the
 * finalizer roots, each sorted largest retained memory first.
 */
package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class RetainedMemAnalyzer {
  private final HeapStats heapStats;
  private final int numGensWithObjs;

  private final List<ObjTreeNode.GCRoot> aggrRoots;           // contains only aggr nodes - each GC root
  /**
   * The root counts as depth 1, and each child's call runs at its parent's depth plus one.
   */
  private int treeDepth = 1;
  private int maxTreeDepth = 0;                               // long ref chain detection
  private long finalizerRetainedMemory;

  RetainedMemAnalyzer(HeapStats heapStats, List<ObjTreeNode.GCRoot> aggrRoots) {
    this.heapStats = heapStats;
    // Generations 0 through maxGenWithObjs are summed; a maximum of 2 gives three generations.
    numGensWithObjs = heapStats.heap.maxGenWithObjs + 1;

    this.aggrRoots = aggrRoots;
  }

  int analyze() {
    List<ObjTreeNode.GCRoot> unfinalizedObjRoots = new ArrayList<>();
    for (ObjTreeNode.GCRoot root : aggrRoots) {
      scanAndCalcRetainedMemory(root);          // this modifies the rootNode itself

      if (rootIsFinalizerQueue(root)) {
        unfinalizedObjRoots.add(root);
        finalizerRetainedMemory += root.getRetainedMemForAllGens();
      }
    }

    heapStats.unfinalizedObjsRetainedMemory = finalizerRetainedMemory;
    ArrayList<ObjTreeNode.GCRoot> sortedAggrRoots = new ArrayList<>(aggrRoots);
    // Long.signum of r2 minus r1 puts the largest retained memory first without truncating the
    // long difference to an int.
    Collections.sort(sortedAggrRoots, (r1, r2) -> Long.signum(r2.getRetainedMemForAllGens() - r1.getRetainedMemForAllGens()));
    heapStats.sortedAggrRoots = sortedAggrRoots;
    Collections.sort(unfinalizedObjRoots, (r1, r2) -> Long.signum(r2.getRetainedMemForAllGens() - r1.getRetainedMemForAllGens()));
    heapStats.unfinalizedObjRoots = unfinalizedObjRoots;

    return maxTreeDepth;
  }

  // depth-first: adds each non-leaf child's retained memory to its parent
  private void scanAndCalcRetainedMemory(ObjTreeNode objTreeNode) {
    ObjTreeNode[] children = objTreeNode.getChildren();
    long maxSingleChildMem = 0, maxSingleChildOldGenMem = 0;
    for (int i = 0; i < children.length; i++) {                 // children can return null entries
      // The first null entry ends the children; leaves are skipped, so their memory is not added
      // to the parent here.
      if (children[i] == null) break;
      ObjTreeNode child = children[i];
      if (child instanceof ObjTreeNode.Leaf) continue;

      treeDepth++;
      // Recursing first makes a child's totals complete before they are added here, so a
      // grandchild's memory reaches the root by way of the child.
      scanAndCalcRetainedMemory(child);
      treeDepth--;

      long childMemAllGens = 0;
      for (int gen = 0; gen < numGensWithObjs; gen++) {
        long childMemForOneGen = child.getRetainedMemInGen(gen);
        objTreeNode.incrementMemOnly(childMemForOneGen, gen);
        childMemAllGens += childMemForOneGen;
      }

      if (childMemAllGens > maxSingleChildMem) maxSingleChildMem = childMemAllGens;
      if (numGensWithObjs > 2 && child.getRetainedMemInGen(2) > maxSingleChildOldGenMem) maxSingleChildOldGenMem = child.getRetainedMemInGen(2);
    }

    if (treeDepth > maxTreeDepth) {
      maxTreeDepth = treeDepth;
    }
  }

  private boolean rootIsFinalizerQueue(ObjTreeNode.GCRoot refRoot) {
    HeapGCRoot gcRoot = refRoot.getFirstHeapGCRoot();
    // Only a JAVA_STATIC root can match, and other types return false before the cast.
    if (gcRoot.rootType != HeapGCRoot.RootType.JAVA_STATIC) return false;
    HeapGCRoot.JavaStatic root = (HeapGCRoot.JavaStatic) gcRoot;
    return root.className.equals("java.lang.ref.Finalizer") && root.staticFieldName.equals("queue");
  }
}
