package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.dump.objects.ObjIteratorByIdx;
import com.renvalor.heaphero.superpower.support.ChunkedArrayList;
import com.renvalor.heaphero.superpower.support.JTypes;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.MiscUtils;

import it.unimi.dsi.fastutil.ints.AbstractIntSet;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashBigSet;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Selects GC roots in several rounds from various kinds of "root" objects.
 * The order in which roots are selected affects how objects referenced by multiple roots are associated
 * with a specific root. This order is:
 *   . static fields of top-level classes
 *   . other static fields
 *   . local vars in stacks whose root method is 'main'
 *   . aggregated roots
 *   . all remaining primary roots
 *   . roots deferred to a secondary pass (Finalizer's unfinalized list, collection root objects)
 *   . artificial grouping of unreachable (garbage) objects
 * Local vars with the same stack trace and object class are grouped into one aggregated root.
 */
class GCRootSelector {
  private final Heap heap;
  private final ArrayList<ObjTreeNode.GCRoot> aggrRoots = new ArrayList<>();
  private final ArrayList<HeapGCRoot> secondaryRoots = new ArrayList<>();  // Finalizer's unfinalized list or collection roots
  private final ObjTreeNode.GCRoot unreachableRoot = new ObjTreeNode.GCRootUnreachable();
  private final ObjGraphScanner objGraphScanner;
  /**
   * Read as the number of objects visited so far. It is compared with heap.totalNumObjects to tell
   * whether unvisited objects remain, and passed to detectGarbageRoots as the visited count.
   */
  private final AtomicLong curObjIdx;  // maintained while scanning objs
  private ChunkedArrayList<FrontierEntry> secondaryFrontier;  // objects to be scanned from secondary roots later

  GCRootSelector(Heap heap, ObjGraphScanner objGraphScanner, AtomicLong curObjIdx) {
    this.heap = heap;
    this.objGraphScanner = objGraphScanner;
    secondaryFrontier = new ChunkedArrayList<>();
    this.curObjIdx = curObjIdx;
  }

  /**
   * Returns a copy of aggrRoots with the unreachable-objects root always appended last.
   */
  ArrayList<ObjTreeNode.GCRoot> getAllAggrRoots() {
    ArrayList<ObjTreeNode.GCRoot> result = new ArrayList<>(aggrRoots);
    result.add(unreachableRoot);
    return result;
  }

  /**
   * Primary roots go first. Objects reachable from both a primary and a deferred root are
   * therefore attributed to the primary root.
   */
  void scanLiveObjects() {
    ChunkedArrayList<FrontierEntry> nextFrontier = populateFrontierFromRoots(heap.gcRoots, true);
    scanLiveObjsFromPrimaryThenSecondaryFrontier(nextFrontier);
    if (secondaryRoots.isEmpty()) {
      return;
    }

    // Passing false makes the deferred roots become frontier entries. With true they would be
    // moved back into secondaryRoots and never scanned.
    nextFrontier = populateFrontierFromRoots(
            secondaryRoots.toArray(new HeapGCRoot[secondaryRoots.size()]), false);
    scanLiveObjsFromPrimaryThenSecondaryFrontier(nextFrontier);
  }

  void scanGarbageObjects() {
    // the first round: unvisited objects that aren't referenced from any other unvisited object
    IntArrayList topGarbageObjs = detectGarbageRoots(curObjIdx.get());
    // All top garbage objects share one frontier entry under unreachableRoot.
    ChunkedArrayList<FrontierEntry> nextFrontier = populateFrontierFromObjOfsList(unreachableRoot, topGarbageObjs);
    scanObjsFromPrimaryThenSecondaryFrontier(nextFrontier);

    // the second round: remaining unvisited objects that aren't strings, arrays, collections,
    // boxed numbers or objects that can be wrapped by other collections
    if (curObjIdx.get() < heap.totalNumObjects) {
      // Strings, arrays, collections, boxed numbers and wrappable objects are held back here. They
      // can then be reached from a holder object before the third round takes whatever is left.
      nextFrontier = populateFrontierFromUnvisitedObjs(unreachableRoot, obj -> {
        JClass clazz = obj.getClazz();
        return clazz.specialType != JClass.SpecialType.STRING &&
                !clazz.isArray() && !clazz.isCollectionImpl &&
                clazz.boxedNumberSize() <= 0 &&
                !clazz.canBeWrappedByOtherCollection;
      });
      objGraphScanner.scanObjects(false, nextFrontier, null);
    }

    // the third round: all objects still unvisited
    if (curObjIdx.get() < heap.totalNumObjects) {
      nextFrontier = populateFrontierFromUnvisitedObjs(unreachableRoot, obj -> {
        JClass clazz = obj.getClazz();
        // Only logs. The predicate returns true for every object, so all remaining unvisited
        // objects are scanned.
        if (clazz.specialType == JClass.SpecialType.STRING ||
                clazz.isSingleDimPrimitiveArray() ||
                clazz.boxedNumberSize() > 0) {
          MiscUtils.debug("scanGarbageObjs loop 3: detected unaccounted garbage obj: idx = " +
                  obj.idxInObjTable + ", obj = " + obj + ", val = " + obj.valueAsString());
        }
        return true;
      });
      objGraphScanner.scanObjects(false, nextFrontier, null);
    }
  }


  // --------------------  private parts --------------------

  private void scanLiveObjsFromPrimaryThenSecondaryFrontier(ChunkedArrayList<FrontierEntry> nextFrontier) {
    ChunkedArrayList<FrontierEntry> frBuf = new ChunkedArrayList<>();
    frBuf.addAll(nextFrontier);
    // Each round scans the entries that match and returns the rest in their original order. Moving
    // rounds changes which root gets objects that are shared. Only the first HeapGCRoot of an
    // aggregated root is tested.
    frBuf = selectAndScanRoots(fe -> {
      HeapGCRoot heapGCRoot = ((ObjTreeNode.GCRoot) fe.aggrParent).getFirstHeapGCRoot();
      if (heapGCRoot.rootType == HeapGCRoot.RootType.JAVA_STATIC) {
        HeapGCRoot.JavaStatic jsRoot = (HeapGCRoot.JavaStatic) heapGCRoot;
        return JTypes.topLevelClassName(jsRoot.className);
      } else {
        return false;
      }
    }, frBuf);

    // Top-level statics are already gone, so this round catches statics of non-top-level classes.
    frBuf = selectAndScanRoots(fe -> {
      HeapGCRoot heapGCRoot = ((ObjTreeNode.GCRoot) fe.aggrParent).getFirstHeapGCRoot();
      return (heapGCRoot.rootType == HeapGCRoot.RootType.JAVA_STATIC);
    }, frBuf);

    frBuf = selectAndScanRoots(fe -> {
      HeapGCRoot heapGCRoot = ((ObjTreeNode.GCRoot) fe.aggrParent).getFirstHeapGCRoot();
      if (heapGCRoot.rootType == HeapGCRoot.RootType.JAVA_LOCAL) {
        HeapGCRoot.JavaLocal jlRoot = (HeapGCRoot.JavaLocal) heapGCRoot;
        // Constant-first equals keeps a null root method name from throwing.
        if ("main".equals(jlRoot.getStackTraceRootMethodName(heap))) {
          return true;
        }
      }
      return false;
    }, frBuf);

    // now aggregated roots
    frBuf = selectAndScanRoots(fe -> {
      return fe.aggrParent instanceof ObjTreeNode.GCRootAggregated;
    }, frBuf);

    // Everything not matched above is scanned together, then the secondary frontier is drained.
    scanObjsFromPrimaryThenSecondaryFrontier(frBuf);
  }

  /**
   * Matching entries are scanned with primary=true, which may defer objects into
   * secondaryFrontier. With no matches, no scan happens.
   */
  private ChunkedArrayList<FrontierEntry> selectAndScanRoots(Predicate<FrontierEntry> rootFilter,
                                                      ChunkedArrayList<FrontierEntry> frBuf) {
    ChunkedArrayList<FrontierEntry> nextFrontier = new ChunkedArrayList<>();
    ChunkedArrayList<FrontierEntry> frBuf1 = new ChunkedArrayList<>();
    for (FrontierEntry fe : frBuf) {
      if (rootFilter.test(fe)) {
        nextFrontier.add(fe);
      } else {
        frBuf1.add(fe);
      }
    }
    if (!nextFrontier.isEmpty()) {
      objGraphScanner.scanObjects(true, nextFrontier, secondaryFrontier);
    }
    return frBuf1;
  }

  /**
   * The secondary frontier is scanned with false and a null frontier, so nothing is deferred
   * again.
   */
  private void scanObjsFromPrimaryThenSecondaryFrontier(ChunkedArrayList<FrontierEntry> nextFrontier) {
    if (!nextFrontier.isEmpty()) {
      objGraphScanner.scanObjects(true, nextFrontier, secondaryFrontier);
    }
    if (!secondaryFrontier.isEmpty()) {
      objGraphScanner.scanObjects(false, secondaryFrontier, null);
      // Replaced rather than reused so later calls do not rescan these entries.
      secondaryFrontier = new ChunkedArrayList<>();
    }
  }

  /**
   * Turns GC roots from heap into {@link com.renvalor.heaphero.superpower.analysis.FrontierEntry} objects.
   * Roots referencing the same object id are grouped into one aggregated root, which is added to {@link #aggrRoots}.
   * When {@code primaryRoots} is true, roots that should be scanned later are moved to {@link #secondaryRoots}.
   * @param heapGcRoots
   * @param primaryRoots
   * @return
   */
  private ChunkedArrayList<FrontierEntry> populateFrontierFromRoots(HeapGCRoot[] heapGcRoots, boolean primaryRoots) {
    ChunkedArrayList<FrontierEntry> nextFrontier = new ChunkedArrayList<>();
    // A map from a root object ID to one or more roots referencing it. In most cases each map value is a list with only 1 root
    Long2ObjectOpenHashMap<ArrayList<HeapGCRoot>> objIdToAggrRoot = new Long2ObjectOpenHashMap<>(heapGcRoots.length);
    // special treatment for a group of local vars with same stack trace
    Object2LongOpenHashMap<LocalVar> localVarToFirstObjId = new Object2LongOpenHashMap<>(100);
    // 0 marks "no group yet", so a root object id of 0 cannot start a group.
    localVarToFirstObjId.defaultReturnValue(0);
    LongOpenHashSet checkedLocalVarRootIds = new LongOpenHashSet(100);

    // collect roots and group them
    for (HeapGCRoot heapGcRoot : heapGcRoots) {
      long rootObjId = heapGcRoot.id;
      if (heapGcRoot instanceof HeapGCRoot.JavaLocal) {
        // a local var root whose object id was already seen is skipped
        if (checkedLocalVarRootIds.contains(rootObjId)) {
          continue;
        }
        checkedLocalVarRootIds.add(rootObjId);
        LocalVar lv = new LocalVar((HeapGCRoot.JavaLocal) heapGcRoot);
        // local vars with the same stack trace and object class are grouped under the first one's obj id
        long firstObjId = localVarToFirstObjId.getLong(lv);
        if (firstObjId == 0) {
          localVarToFirstObjId.put(lv, rootObjId);
        } else {
          // Later members go under the first member's id, so they land in one objIdToAggrRoot
          // list.
          rootObjId = firstObjId;
        }
      }

      if (primaryRoots && shouldBeScannedSecondary(heapGcRoot)) {
        secondaryRoots.add(heapGcRoot);
      } else {
        ArrayList<HeapGCRoot> roots = objIdToAggrRoot.get(rootObjId);
        if (roots == null) {
          roots = new ArrayList<>(3);
          objIdToAggrRoot.put(rootObjId, roots);
        }
        // Stops the same root from being listed twice for one object.
        if (!roots.contains(heapGcRoot)) {
          roots.add(heapGcRoot);
        }
      }
    }

    // create frontier entries using singular roots or grouped roots, and add them to next frontier
    for (Map.Entry<Long, ArrayList<HeapGCRoot>> entry : objIdToAggrRoot.entrySet()) {
      ArrayList<HeapGCRoot> roots = entry.getValue();
      ObjTreeNode.GCRoot objTreeNodeRoot = ObjTreeNode.GCRoot.create(roots, heap);
      // Every created root is recorded, single ones included.
      aggrRoots.add(objTreeNodeRoot);
      if (roots.size() == 1) {
        // Each root's own object id is used, not the map key. Grouped local vars therefore still
        // contribute their own objects.
        JLazyReadObject obj = (JLazyReadObject) heap.getObjectForId(roots.get(0).id);
        nextFrontier.add(FrontierEntry.create(objTreeNodeRoot, obj));
      } else {  // multiple roots share one frontier entry
        IntArrayList rootObjOffsets = new IntArrayList(roots.size());
        for (HeapGCRoot root : roots) {
          JLazyReadObject obj = (JLazyReadObject) heap.getObjectForId(root.id);
          rootObjOffsets.add(obj.idxInObjTable);
        }
        nextFrontier.add(FrontierEntry.create(objTreeNodeRoot, rootObjOffsets));
      }
    }

    return nextFrontier;
  }

  /**
   * Builds a frontier of all unvisited objects that pass the given filter {@code objFiltered},
   * placed under the given root.
   * @param objFiltered
   */
  private ChunkedArrayList<FrontierEntry> populateFrontierFromUnvisitedObjs(ObjTreeNode.GCRoot rootUnreachable,
                                                                            Predicate<JLazyReadObject> objFiltered) {
    Iterable<JLazyReadObject> unvisitedObjs = heap.unvisitedObjects();
    // Capacity is the unvisited count, cast to int.
    IntArrayList objBuf = new IntArrayList((int)(heap.totalNumObjects - curObjIdx.get()));
    unvisitedObjs.forEach(obj -> {
      if (objFiltered.test(obj)) {
        objBuf.add(obj.idxInObjTable);
      }
    });
    if (!objBuf.isEmpty()) {
      return populateFrontierFromObjOfsList(rootUnreachable, objBuf);
    } else {
      return new ChunkedArrayList<>();
    }
  }

  private ChunkedArrayList<FrontierEntry> populateFrontierFromObjOfsList(ObjTreeNode.GCRoot rootUnreachable,
                                                                       IntArrayList objList) {
    ChunkedArrayList<FrontierEntry> nextFrontier = new ChunkedArrayList<>();
    if (!objList.isEmpty()) {   // an empty entry has no first index to sort by
      nextFrontier.add(FrontierEntry.create(rootUnreachable, objList));
    }
    return nextFrontier;
  }

  /**
   * Returns the indices of unvisited objects that aren't referenced from any other unvisited object.
   * @param nVisitedObjs
   */
  private IntArrayList detectGarbageRoots(long nVisitedObjs) {
    long nUnvisitedObjs = heap.totalNumObjects - nVisitedObjs;
    // A plain IntOpenHashSet is used when the count fits one hash array; otherwise the big-set
    // variant takes a long size.
    AbstractIntSet referencedIdxs = MiscUtils.numFitsSingleHashArray(nUnvisitedObjs) ?
            new IntOpenHashSet((int) nUnvisitedObjs) :
            new IntOpenHashBigSet(nUnvisitedObjs);
    for (JLazyReadObject obj : heap.unvisitedObjects()) {
      JClass clazz = obj.getClazz();
      // Only object arrays and instances with reference fields can reference other objects;
      // primitive arrays are skipped.
      if (obj instanceof JObjectArray) {
        JObjectArray objArray = (JObjectArray) obj;
        JThing[] elements = objArray.readElements();
        addObjOffsets(elements, referencedIdxs);
      } else if (obj instanceof JObject && clazz.hasReferenceFields) {
        JThing[] fields = ((JObject) obj).readFields();
        addObjOffsets(fields, referencedIdxs);
      }
    }
    // result = unvisited objects that aren't referenced
    IntArrayList result = new IntArrayList((int)(nUnvisitedObjs - referencedIdxs.size()));
    // Instances are collected first, then arrays, so the result keeps that order.
    ObjIteratorByIdx objIdxIter = heap.allInstancesAsIndices();
    while (objIdxIter.hasNext()) {
      int objIdx = objIdxIter.nextObjIdx();
      if (heap.isVisitedObjAtIdx(objIdx) || referencedIdxs.contains(objIdx)) {
        continue;
      }
      result.add(objIdx);
    }
    objIdxIter = heap.allArraysAsIndices();
    while (objIdxIter.hasNext()) {
      int objIdx = objIdxIter.nextObjIdx();
      if (heap.isVisitedObjAtIdx(objIdx) || referencedIdxs.contains(objIdx)) {
        continue;
      }
      result.add(objIdx);
    }
    return result;
  }

  /**
   * Two kinds of root are deferred: the static Finalizer.unfinalized, and non-static roots whose
   * object class is a collection implementation. Static roots of other classes are never deferred.
   */
  private boolean shouldBeScannedSecondary(HeapGCRoot heapGcRoot) {
    if (heapGcRoot instanceof HeapGCRoot.JavaStatic) {
      HeapGCRoot.JavaStatic staticRoot = (HeapGCRoot.JavaStatic) heapGcRoot;
      if (staticRoot.className.equals("java.lang.ref.Finalizer") &&
              staticRoot.staticFieldName.equals("unfinalized")) {
        return true;
      }
    } else if (heapGcRoot.getRootObjClazz(heap).isCollectionImpl){
      return true;
    }
    return false;
  }

  private void addObjOffsets(JThing[] elements, AbstractIntSet referencedObjIdxs) {
    for (JThing element : elements) {
      if (element instanceof JLazyReadObject) {
        JLazyReadObject jObj = (JLazyReadObject) element;
        // Visited objects are left out, so the set holds only references between unvisited
        // objects.
        if (!jObj.isVisited()) {
          referencedObjIdxs.add(jObj.idxInObjTable);
        }
      }
    }
  }

  /**
   * Grouping key for local-var roots. The hash is cached lazily; a computed hash of 0 is
   * recomputed on every call.
   */
  private class LocalVar {
    private final HeapGCRoot.JavaLocal localVarRoot;
    private int hashCode;

    LocalVar(HeapGCRoot.JavaLocal lvr) {
      localVarRoot = lvr;
    }

    @Override
    public int hashCode() {
      if (hashCode == 0) {
        hashCode = localVarRoot.getStackTraceHashCode(heap) +
                heap.getObjectForId(localVarRoot.id).getClazz().name.hashCode();
      }
      return hashCode;
    }

    @Override
    public boolean equals(Object other) {
      if (getClass() != other.getClass()) {
        return false;
      }
      LocalVar otherLV = (LocalVar) other;
      // same class?
      String thisClazzName = heap.getObjectForId(localVarRoot.id).getClazz().name;
      String otherClazzName = heap.getObjectForId(otherLV.localVarRoot.id).getClazz().name;
      if (!thisClazzName.equals(otherClazzName)) {
        return false;
      }
      // same stack trace?
      return localVarRoot.stackTraceEquals(heap, otherLV.localVarRoot);
    }
  }

}
