/*
 * Walks the heap's object graph breadth-first with a pool of scan threads, charging each object's
 * shallow size once to its class statistics and to a node of an aggregated reference tree. A
 * caller hands scanObjects a starting frontier. Threads pull entries from the current frontier,
 * claim each object, analyze it and queue its unvisited referents in a thread-local next frontier,
 * tagged with child tree nodes. When every thread has run dry, the last one promotes the merged
 * next frontier, with a sort order that alternates by depth, and the scan ends once there is
 * nothing left to promote. scanObjGraph runs the live pass, then the garbage pass, then
 * retained-memory analysis.
 */
package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.collections.CID;
import com.renvalor.heaphero.superpower.collections.CollDescriptors;
import com.renvalor.heaphero.superpower.dump.objects.FinalizerHandler;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JPrimitiveArray;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ChunkedArrayList;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.MiscUtils;
import com.renvalor.util.ExceptionUtil;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ObjGraphScanner {
  public static final Logger s_logger = LogManager.getLogger(ObjGraphScanner.class);

  private final Heap heap;
  private final HeapStats heapStats;
  private final CollDescriptors collDescriptors;
  private final SingleObjAnalyzer objAnalyzer;

  private final long totalNumObjects;

  /**
   * The frontier being drained; it and curFrontierIter are read under curFrontierLock, while
   * nextFrontier collects the following level under nextFrontierLock until it is promoted.
   */
  private ChunkedArrayList<FrontierEntry> curFrontier;
  private ChunkedArrayList<FrontierEntry> nextFrontier;
  /**
   * Receives objects deferred during a primary scan; it is supplied by the caller of scanObjects
   * and appended to under its own monitor.
   */
  private ChunkedArrayList<FrontierEntry> secondaryFrontier;
  private Iterator<FrontierEntry> curFrontierIter;

  private final int nScanThreads;
  private final Object curFrontierLock = new Object();
  private final Object nextFrontierLock = new Object();
  /**
   * Set once a promotion finds nothing to promote, which ends every thread's loop in
   * getNextFrontierEntry; nThreadsWaitingForNewFrontier is read and written only under
   * curFrontierLock.
   */
  private volatile boolean treeScannedFully;
  private int nThreadsWaitingForNewFrontier;

  /**
   * Chooses whether accountForObjMemory tallies into the live or the garbage counters;
   * scanObjGraph clears it after the live pass.
   */
  private boolean processingLiveObjs = true;

  /**
   * Running totals across all threads; they are not reset between passes, so after the garbage
   * pass they cover both passes.
   */
  private AtomicLong curObjIdx = new AtomicLong(0);
  private AtomicLong curUsedMemory = new AtomicLong(0);

  private volatile int curFrontierDepth;       // root: 0, 1st mark: 1, etc.

  ObjGraphScanner(Heap heap, HeapStats heapStats, Flags flags) {
    this.heap = heap;
    this.heapStats = heapStats;

    collDescriptors = heapStats.collDescriptors;
    objAnalyzer = new SingleObjAnalyzer(heap, heapStats, flags);
    objAnalyzer.finishInitialization(this);

    totalNumObjects = heap.totalNumObjects;

    // A positive flag value fixes the thread count; zero or less derives it from the CPU count and
    // then adjusts it using the hprof file size and its cache size.
    int nThreads = flags.maxObjGraphScanThreads;
    if (nThreads <= 0) {
      nThreads = MiscUtils.getOptNumThreadsBasedOnNumCPUs();
      nThreads = MiscUtils.adjustNumScanThreadsForHprofCacheSize(nThreads, heap.getHprofFileSize(), heap.getHprofFileCacheSize());
    }
    nScanThreads = nThreads;
    MiscUtils.debug("Obj graph scanner: nScanThreads = " + nScanThreads);
  }

  public void scanObjGraph() {
    long time = System.currentTimeMillis();

    // The selector is given the same counter that accountForObjMemory increments.
    GCRootSelector gcRootSelector = new GCRootSelector(heap, this, curObjIdx);
    gcRootSelector.scanLiveObjects();
    // Read before the garbage pass starts, so these hold the live totals only.
    heapStats.numLiveObjs = curObjIdx.get();
    heapStats.totalLiveObjSize = curUsedMemory.get();
    System.err.println("\nFinished with live objects, now processing garbage...");

    // From here on accountForObjMemory books into the garbage counters.
    processingLiveObjs = false;
    gcRootSelector.scanGarbageObjects();
    verifyObjAccountingConsistency();

    System.err.println("\nAnalyzing reference chains...");
    List<ObjTreeNode.GCRoot> aggrRoots = gcRootSelector.getAllAggrRoots();
    // The returned value is the deepest level reached in the aggregated tree; a depth above 1000
    // triggers the long reference chain analysis.
    int maxTreeDepth = new RetainedMemAnalyzer(heapStats, aggrRoots).analyze();

    if (maxTreeDepth > 1000) {
      new LongRefChainAnalyzer(heapStats).analyze();
    }

    time = (System.currentTimeMillis() - time)/1000;
    MiscUtils.debug("Obj graph scan time: " + time + " sec");
  }

  /**
   * Books one object's shallow size: it bumps the global object index and byte total, adds to its
   * class's per-generation live or garbage counters, and charges the parent tree node.
   * Implementation objects (isImplObj true) add memory to the parent without raising its direct
   * object count. Nothing here stops an object from being counted twice, so every shown caller
   * first wins setVisitedIfNot. Returns the shallow size.
   */
  public long accountForObjMemory(JLazyReadObject obj, boolean isImplObj, ObjTreeNode curFrontierEntryParent, int genCode) {
    curObjIdx.incrementAndGet();
    long shallowSize = obj.getSize();

    ClassStats clazzStats = obj.getClazz().getClassStats();
    // The live-count array serves as the lock for all four per-generation arrays of the class,
    // because several scan threads may account instances of one class at the same time.
    synchronized (clazzStats.numLiveInstancesByGen) {
      if (processingLiveObjs) {
        clazzStats.numLiveInstancesByGen[genCode]++;
        clazzStats.liveShallowSizeByGen[genCode] += shallowSize;
      } else {
        clazzStats.numGarbageInstancesByGen[genCode]++;
        clazzStats.garbageShallowSizeByGen[genCode] += shallowSize;
      }
    }

    if (isImplObj) {
      curFrontierEntryParent.incrementMemOnly(shallowSize, genCode);
    } else {
      curFrontierEntryParent.incrementMemAndDirectObjCount(shallowSize, genCode);
    }

    curUsedMemory.addAndGet(shallowSize);
    return shallowSize;
  }

  long getCurObjIdx() { return curObjIdx.get(); }
  long getCurUsedMemory() { return curUsedMemory.get(); }

  /**
   * Runs one multithreaded scan that starts from the given nextFrontier, which becomes the first
   * current frontier, and returns after every scan thread has finished. When
   * scanningPrimaryFrontier is true, collection implementation objects and objects whose class has
   * specialType WEAK_REF_OR_COLL are diverted into secondaryFrontier instead of being visited.
   */
  void scanObjects(boolean scanningPrimaryFrontier, ChunkedArrayList<FrontierEntry> nextFrontier,
                   ChunkedArrayList<FrontierEntry> secondaryFrontier)
  {
    this.nextFrontier = nextFrontier;
    this.secondaryFrontier = secondaryFrontier;
    // If the starting frontier is empty, curFrontier becomes null and the last thread to ask for
    // work finds nothing to promote, which ends the scan.
    setNewCurFrontier(null);            // this will set curFrontier
    // The reset comes after setNewCurFrontier, which has already raised the depth, so the starting
    // frontier scans as depth 0 and the frontier built from it becomes depth 1.
    curFrontierDepth = 0;
    treeScannedFully = false;
    nThreadsWaitingForNewFrontier = 0;

    // Each thread keeps its own local next frontier; join waits for all of them, and an interrupt
    // during one join just moves on to the next thread.
    Thread[] scanThreads = new ScanThread[nScanThreads];
    for (int i = 0; i < nScanThreads; i++) {
      scanThreads[i] = new ScanThread(scanningPrimaryFrontier);
      scanThreads[i].start();
    }

    for (Thread scanThread : scanThreads) {
      try {
        scanThread.join();
      }
      catch (InterruptedException ignored) {}			// TODO: wrap IE in exception, log error
    }
  }

  private class ScanThread extends Thread {
    private final boolean scanningPrimaryFrontier;

    ScanThread(boolean scanningPrimaryFrontier) { this.scanningPrimaryFrontier = scanningPrimaryFrontier; }

    @Override
    public void run() {
      ChunkedArrayList<FrontierEntry> localNF = new ChunkedArrayList<>();
      FrontierEntry curFrontierEntry = getNextFrontierEntry(localNF);
      // aggrParent is the tree node that every object from this entry is charged to, and under
      // which the child nodes for its referents are made.
      ObjTreeNode curFrontierEntryParent = curFrontierEntry != null ? curFrontierEntry.aggrParent : null;
      while (curFrontierEntry != null) {
        try {
          JLazyReadObject obj = curFrontierEntry.next(heap);
          if (obj == null) {
            // an exhausted or empty entry must still advance, or this thread spins forever
            if (curFrontierEntry.done()) {
              curFrontierEntry = getNextFrontierEntry(localNF);
              curFrontierEntryParent = curFrontierEntry != null ? curFrontierEntry.aggrParent : null;
            }
            continue;
          }

          JClass clazz = obj.getClazz();
          // Deferred objects are not marked visited here; addToSecondaryFrontier drops only those
          // that are already visited.
          if (scanningPrimaryFrontier && (clazz.isCollectionImpl || clazz.specialType == JClass.SpecialType.WEAK_REF_OR_COLL)) {
            addToSecondaryFrontier(obj, curFrontierEntryParent);
          } else if (obj.setVisitedIfNot()) {
            int genCode = obj.getHeapGenCode();
            accountForObjMemory(obj, false, curFrontierEntryParent, genCode);
            // The leaf child for the object's class receives the memory the analyzer reports for
            // this instance, apart from the shallow size already charged to the parent.
            ObjTreeNode leafNode = curFrontierEntryParent.getLeafChild(clazz);

            long usedMemory = 0;
            if (clazz.specialType == JClass.SpecialType.STRING) {
              usedMemory = objAnalyzer.analyzeString((JObject) obj, curFrontierEntryParent);
              leafNode.incrementMemAndDirectObjCount(usedMemory, genCode);
            } else if (clazz.specialType == JClass.SpecialType.STRING_BUILDER_OR_BUFFER) {
              usedMemory = objAnalyzer.analyzeStringBuilderOrBuffer((JObject) obj, curFrontierEntryParent);
              leafNode.incrementMemAndDirectObjCount(usedMemory, genCode);
            } else if (obj instanceof JObject) {
              JObject jObj = (JObject) obj;
              JThing[] fields = jObj.readFields();

              if (clazz.isCollection) {
                // adds this collection's elements to the thread-local next frontier
                CID cid = collDescriptors.getCollInstanceDesc(jObj, fields);
                // Elements are queued before the collection's fields; this marks its
                // implementation objects visited, so any field pointing at one of them is skipped
                // later by addObjFieldsToNextFrontier.
                addCollectionElementsToNextFrontier(cid, curFrontierEntryParent, localNF);
                usedMemory = objAnalyzer.analyzeCollection(cid, curFrontierEntryParent);
                leafNode.incrementMemAndDirectObjCount(usedMemory, genCode);

                // the fields of a wrapped collection go into the next frontier as well
                JObject wrappedColl = cid.getWrappedCollObj();
                if (wrappedColl != null) {
                  JThing[] wrappedCollFields = wrappedColl.readFields();
                  addObjFieldsToNextFrontier(wrappedColl, wrappedCollFields, curFrontierEntryParent, localNF);
                }
              } else {
                usedMemory = objAnalyzer.analyzeOrdinaryInstance(jObj, curFrontierEntryParent);
                leafNode.incrementMemAndDirectObjCount(usedMemory, genCode);
              }

              // don't follow the finalizer chain's back link
              FinalizerHandler fh = jObj.getClazz().finalizerHandler;
              // Nulling the slot in the local fields array makes addObjFieldsToNextFrontier skip
              // it, just as it skips any null field.
              if (fh != null) fields[fh.prevFieldIdx] = null;
              addObjFieldsToNextFrontier(jObj, fields, curFrontierEntryParent, localNF);
            } else if (obj instanceof JObjectArray) {
              JObjectArray objArray = (JObjectArray) obj;
              // The elements are read once and then shared by the analyzer and the queueing step.
              JHeapObject[] elements = objArray.readElements();
              usedMemory = objAnalyzer.analyzeObjectArray(objArray, elements, curFrontierEntryParent);
              leafNode.incrementMemAndDirectObjCount(usedMemory, genCode);
              addArrayElementsToNextFrontier(objArray, elements, curFrontierEntryParent, localNF);
            } else if (obj instanceof JPrimitiveArray) {
              JPrimitiveArray arr = (JPrimitiveArray) obj;
              usedMemory = objAnalyzer.analyzePrimitiveArray(arr, curFrontierEntryParent);
              leafNode.incrementMemAndDirectObjCount(usedMemory, genCode);
            }
          }

          // One entry may yield several objects; a new entry is fetched only once done() reports
          // this one exhausted.
          if (curFrontierEntry.done()) {
            curFrontierEntry = getNextFrontierEntry(localNF);
            curFrontierEntryParent = curFrontierEntry != null ? curFrontierEntry.aggrParent : null;
          }
        } catch (Exception e) {
          s_logger.error("Failed in looping: " + ExceptionUtil.getDetails(e));
        }
      }
    }
  }

  /**
   * Hands out the next entry of the current frontier, or null when the scan is over. A thread that
   * finds the frontier drained flushes its local next frontier and waits. The thread that brings
   * the waiting count up to nScanThreads flushes its own list and promotes, so a promotion happens
   * only when no thread is still producing referents for the current level. Example with 4
   * threads: three wait with the count at 3, the fourth raises it to 4 and promotes, and each
   * thread decrements the count after it wakes or promotes.
   */
  private FrontierEntry getNextFrontierEntry(ChunkedArrayList<FrontierEntry> localNF) {
    synchronized (curFrontierLock) {
      while (!treeScannedFully) {
        if (curFrontier != null && curFrontierIter.hasNext()) {
          FrontierEntry result = curFrontierIter.next();
          return result;
        } else {
          nThreadsWaitingForNewFrontier++;
          if (nThreadsWaitingForNewFrontier == nScanThreads) {
            // last thread to run out of work switches to the next frontier
            setNewCurFrontier(localNF);
            // An empty next frontier ends the scan: once notified, waiting threads see the flag,
            // their loops end and they return null.
            if (curFrontier == null) {
              treeScannedFully = true;
              curFrontierLock.notifyAll();
              return null;
            } else {
              curFrontierLock.notifyAll();
            }
          } else {
            addThreadLocalNFToGlobalNF(localNF);
            try {
              // The enclosing loop rechecks after every wakeup, so an early wakeup just counts the
              // thread as waiting again.
              curFrontierLock.wait();
            } catch (InterruptedException e) {
            }
          }
          nThreadsWaitingForNewFrontier--;
        }
      }

      return null;              // terminating
    }
  }

  /**
   * Merges a thread's local entries into nextFrontier and clears the local list for reuse. The
   * element lists of multi-element entries are first sorted in the direction the next level will
   * use: entries built during depth 1 sort ascending (1 % 2 == 1), and setNewCurFrontier then
   * sorts depth 2 ascending as well (2 % 2 == 0).
   */
  private void addThreadLocalNFToGlobalNF(ChunkedArrayList<FrontierEntry> localNF) {
    if (localNF == null || localNF.isEmpty()) return;

    boolean ascending = (curFrontierDepth % 2 == 1);
    for (FrontierEntry fe : localNF.nonDestructiveIterable()) {
      if (fe instanceof FrontierEntry.MultiElement) {
        ((FrontierEntry.MultiElement) fe).sort(ascending);
      }
    }

    synchronized (nextFrontierLock) {
      nextFrontier.addAll(localNF);
    }

    localNF.reset();
  }

  /**
   * Merges the caller's local entries, then promotes nextFrontier to curFrontier with a raised
   * depth, a fresh nextFrontier and a new iterator. When there is nothing to promote, curFrontier
   * becomes null and nextFrontier is left in place.
   */
  private void setNewCurFrontier(ChunkedArrayList<FrontierEntry> localNF) {
    synchronized (nextFrontierLock) {
      addThreadLocalNFToGlobalNF(localNF);

      if (nextFrontier.isEmpty()) {
        curFrontier = null;
        return;
      }

      curFrontierDepth++;
      curFrontier = nextFrontier;
      if (curFrontierDepth > 1) {   // the first frontier is left unsorted; later ones alternate the sort direction
        boolean ascending = (curFrontierDepth % 2 == 0);
        // Entries are ordered by their first object-table index, ascending on even depths and
        // descending on odd ones; Long.signum keeps the result in int range whatever the gap
        // between the indices.
        curFrontier.sort((fe1, fe2) -> {
          int res = Long.signum(fe1.firstIdxInObjTableAsLong() - fe2.firstIdxInObjTableAsLong());
          return ascending ? res : -res;
        });
      }

      nextFrontier = new ChunkedArrayList<>();
      curFrontierIter = curFrontier.iterator();
    }
  }

  /**
   * Queues every still-unvisited object element of an array as one multi-element entry of
   * object-table indices. Null slots and elements that are not a JLazyReadObject are skipped, and
   * when nothing remains no entry and no array child node are created. For example, [a, null, b]
   * with a already visited yields an entry holding only b's index.
   */
  private void addArrayElementsToNextFrontier(JObjectArray arr, JHeapObject[] elements, ObjTreeNode curFrontierEntryParent, ChunkedArrayList<FrontierEntry> localNF) {
    if (elements.length == 0) return;
    IntArrayList elementBuf = new IntArrayList(elements.length);
    for (JHeapObject elem : elements) {                     // element can be null
      if (elem == null) continue;
      if (elem instanceof JLazyReadObject) {
        if (!((JLazyReadObject) elem).isVisited()) elementBuf.add(((JLazyReadObject) elem).idxInObjTable);
      }
    }

    if (elementBuf.isEmpty()) {
      return;
    }

    // the child node is keyed by the class of the array itself, not of its elements
    ObjTreeNode thisArrAsParent = curFrontierEntryParent.getArrayChild(arr.getClazz());
    localNF.add(FrontierEntry.create(thisArrAsParent, elementBuf));
  }

  // this will not add the collection itself into the next frontier, but all its children
  private void addCollectionElementsToNextFrontier(CID cid, ObjTreeNode curFrontierEntryParent, ChunkedArrayList<FrontierEntry> localNF) {
    // Any CID that is not a list is handled as a map.
    if (cid.isList()) addListElementsToNextFrontier((CID.List) cid, curFrontierEntryParent, localNF);
    else addMapElementsToNextFrontier((CID.Map) cid, curFrontierEntryParent, localNF);
  }

  /**
   * Queues a list's unvisited elements as one entry under a list child node. Its implementation
   * objects are claimed here and booked as memory only on the current parent, so they are marked
   * visited and are not analyzed again when met as fields.
   */
  private void addListElementsToNextFrontier(CID.List cid, ObjTreeNode curFrontierEntryParent, ChunkedArrayList<FrontierEntry> localNF) {
    IntArrayList elementBuf = new IntArrayList(cid.numElements());

    cid.foreach(
        elem -> {
          if (elem instanceof JLazyReadObject && !((JLazyReadObject) elem).isVisited()) {
            elementBuf.add(((JLazyReadObject) elem).idxInObjTable);
          }
        },
        implObj -> {
          if (implObj.setVisitedIfNot()) accountForObjMemory(implObj, true, curFrontierEntryParent, implObj.getHeapGenCode());
        }
    );

    if (elementBuf.isEmpty()) {
      return;
    }

    // the child node is keyed by the class of the list itself, not of its elements
    ObjTreeNode thisListAsParent = curFrontierEntryParent.getListChild(cid.obj().getClazz());
    localNF.add(FrontierEntry.create(thisListAsParent, elementBuf));
  }

  /**
   * Works like the list case but makes separate entries for keys and values, each under its own
   * map child node (true selects the keys node); a side with no unvisited objects adds no entry.
   * Any exception is logged and not rethrown.
   */
  private void addMapElementsToNextFrontier(CID.Map cid, ObjTreeNode curFrontierEntryParent, ChunkedArrayList<FrontierEntry> localNF) {
    try {
      int numEls = cid.numElements();

      IntArrayList keyBuf = new IntArrayList(numEls);
      IntArrayList valueBuf = new IntArrayList(numEls);

      cid.foreach(
          (key, value) -> {
            if (key instanceof JLazyReadObject && !((JLazyReadObject) key).isVisited()) {
              keyBuf.add(((JLazyReadObject) key).idxInObjTable);
            }
            if (value instanceof JLazyReadObject && !((JLazyReadObject) value).isVisited()) {
              valueBuf.add(((JLazyReadObject) value).idxInObjTable);
            }
          },
          implObj -> {
            if (implObj.setVisitedIfNot()) accountForObjMemory(implObj, true, curFrontierEntryParent, implObj.getHeapGenCode());
          }
      );

      if (!keyBuf.isEmpty()) {
        // the child node is keyed by the class of the map itself, not of its elements
        ObjTreeNode thisMapKeysAsParent = curFrontierEntryParent.getMapChild(cid.obj().getClazz(), true);
        localNF.add(FrontierEntry.create(thisMapKeysAsParent, keyBuf));
      }

      if (!valueBuf.isEmpty()) {
        // the child node is keyed by the class of the map itself, not of its elements
        ObjTreeNode thisMapValuesAsParent = curFrontierEntryParent.getMapChild(cid.obj().getClazz(), false);
        localNF.add(FrontierEntry.create(thisMapValuesAsParent, valueBuf));
      }
    } catch (Exception e) {
      s_logger.error("Failed in addMapElementsToNextFrontier: " + ExceptionUtil.getDetails(e));
    }
  }

  /**
   * Queues each unvisited object-valued field as its own single-object entry, under a child node
   * keyed by the holding object's class and the field's index; null fields and fields that are not
   * a JLazyReadObject are skipped.
   */
  private void addObjFieldsToNextFrontier(JObject jObj, JThing[] fields, ObjTreeNode curFrontierEntryParent, ChunkedArrayList<FrontierEntry> localNF) {
    if (fields.length == 0) return;
    for (int fieldIdx = 0; fieldIdx < fields.length; fieldIdx++) {
      JThing field = fields[fieldIdx];
      if (field == null || !(field instanceof JLazyReadObject)) continue;
      JLazyReadObject fieldObj = (JLazyReadObject) field;
      if (fieldObj.isVisited()) continue;

      // the child node is keyed by the class of the object itself and the field index
      ObjTreeNode thisFieldAsParent = curFrontierEntryParent.getFieldChild(jObj.getClazz(), fieldIdx);
      localNF.add(FrontierEntry.create(thisFieldAsParent, fieldObj));
    }
  }

  // locked since several scan threads add to the secondary frontier
  private void addToSecondaryFrontier(JLazyReadObject jObj, ObjTreeNode curFrontierEntryParent) {
    // Already visited objects are dropped; others are queued without being marked, so the same
    // object can be queued here more than once.
    if (jObj.isVisited()) return;
    FrontierEntry entry = FrontierEntry.create(curFrontierEntryParent, jObj);
    synchronized (secondaryFrontier) {
      secondaryFrontier.add(entry);
    }
  }

  /**
   * Only prints warnings to stderr; by now both counters span the live and garbage passes, and the
   * scan result is kept either way.
   */
  private void verifyObjAccountingConsistency() {
    if (curObjIdx.get() != heapStats.numAllObjs()) {
      System.err.println("\rWARNING: scanned " + curObjIdx + " objects, when heap stats says the total number of objects is " + heapStats.numAllObjs());
    }
    if (curUsedMemory.get() != heapStats.totalObjSize()) {
      System.err.println("\rWARNING: scanned " + curUsedMemory + " bytes, when heap stats says the total number of bytes is " + heapStats.totalObjSize());
    }
  }

  /**
   * Adds 1 before scaling: with 999 of 1000 objects accounted it reports (1000 * 100) / 1000 =
   * 100.
   */
  public int getProgressPercentage() {
    synchronized (this) {
      return (int) ((curObjIdx.get() + 1) * 100 / totalNumObjects);
    }
  }
}
