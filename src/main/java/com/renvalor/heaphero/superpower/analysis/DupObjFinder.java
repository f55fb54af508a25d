/*
 * Finds instances whose raw field bytes are identical, among the classes whose total shallow size
 * exceeds 1/70 of the heap, spread round-robin over several finders. createIfNeeded picks those
 * classes and tags each ClassStats with a packed finder/class index. During the scan, isValidClass
 * routes an object to its owning finder, whose add groups objects by content and gives each
 * distinct value an id from a counter shared by all finders. Afterwards sumOfDupObjects merges
 * each finder's dupObjects report.
 */
package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.MiscUtils;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

class DupObjFinder {

    /**
     * The low 20 bits of checkForDupsIdx hold the class's slot in its finder and the upper bits
     * hold the finder index. For example, finder 2 and class 5 pack to (2 << 20) + 5 = 2097157; >>
     * 20 gives back 2 and & CLZ_IDX_MASK gives back 5. A finder can therefore hold at most 2^20
     * classes.
     */
    private static final int FINDER_IDX_SHIFT = 20;
    private static final int CLZ_IDX_MASK     = (1<<FINDER_IDX_SHIFT) - 1;

    private final JClass[] classesToCheckForDups;
    private final HeapStats hs;
    private final Heap heap;
    private final long threshold;
    private final Flags flags;

    private final int finderIdx;
    private final int numClasses;
    /**
     * Per class, keyed by content hash: chains of distinct values whose hash has been seen more
     * than once. A null slot means the class was dropped.
     */
    private final Int2ObjectOpenHashMap<UniqueObj>[] dupAndSuspiciousObjMaps;
    /**
     * Per class, maps each hash seen exactly once to the table index of that single object. The
     * map returns 0 for a missing key, and add reads 0 as "no candidate".
     */
    private final Int2IntOpenHashMap[] candidateObjMaps;
    private final int[] numTotalObjs, numUnprocessedObjs; // per class
    private final int[] numDupObjs; // per class
    private final long[] dupObjOvhd; // per class
    /**
     * Shared by every finder created in one createIfNeeded call, so internal ids stay distinct
     * across finders; incrementAndGet makes the first id 1.
     */
    private final AtomicInteger currentId;


    static DupObjFinder[] createIfNeeded(HeapStats hs, Flags flags) {
        long curTotalHeapSize = hs.totalObjSize();
        // A class's total shallow size is the most its duplicates could ever cost, so only classes
        // above 1/70 of the heap are scanned; a 700,000,000-byte heap gives a 10,000,000
        // threshold.
        long threshold = curTotalHeapSize / 70;

        ClassStats[] classStatsList = hs.classStatsList;
        JClass[] classesToCheck = Arrays.stream(classStatsList)
                .filter(c -> !c.clazz.isArray() && c.clazz.specialType != JClass.SpecialType.STRING &&
                        c.clazz.boxedNumberSize() == 0 && !c.clazz.isCollection && !c.clazz.isCollectionImpl &&
                        c.totalShallowInstanceSize > threshold)
                .map(c -> c.clazz)
                .toArray(JClass[]::new);
        // When no class qualifies, an empty array is returned rather than null.
        if (classesToCheck.length == 0) {
            return new DupObjFinder[0];
        }

        JClass[][] classesToCheckGroups = divideIntoGroups(classesToCheck, flags.maxObjGraphScanThreads,
                hs.heap.getHprofFileSize(), hs.heap.getHprofFileCacheSize());
        DupObjFinder[] finders = new DupObjFinder[classesToCheckGroups.length];
        AtomicInteger currentId = new AtomicInteger(0);
        for (int i = 0; i < classesToCheckGroups.length; i++) {
            finders[i] = new DupObjFinder(classesToCheckGroups[i], hs, threshold, flags, i, currentId);
        }
        return finders;
    }

    private DupObjFinder(JClass[] classesToCheckForDups, HeapStats hs, long threshold, Flags flags, int finderIdx,
                        AtomicInteger currentId) {
        this.classesToCheckForDups = classesToCheckForDups;
        this.hs = hs;
        this.heap = hs.heap;
        this.threshold = threshold;
        this.flags = flags;
        this.finderIdx = finderIdx;
        this.currentId = currentId;

        numClasses = classesToCheckForDups.length;
        dupAndSuspiciousObjMaps = new Int2ObjectOpenHashMap[numClasses];
        candidateObjMaps = new Int2IntOpenHashMap[numClasses];
        numTotalObjs = new int[numClasses];
        numUnprocessedObjs = new int[numClasses];
        numDupObjs = new int[numClasses];
        dupObjOvhd = new long[numClasses];
        for (int i = 0; i < numClasses; i++) {
            ClassStats clazzStats = classesToCheckForDups[i].getClassStats();
            // Packing the index marks the class as selected and tells isValidClass which finder
            // owns it.
            clazzStats.checkForDupsIdx = (finderIdx << FINDER_IDX_SHIFT) + i;
            dupAndSuspiciousObjMaps[i] = new Int2ObjectOpenHashMap<>();
            candidateObjMaps[i] = new Int2IntOpenHashMap();
            numTotalObjs[i] = clazzStats.numInstances;
            // Counted down in add; the early-exit test needs it to start at the full instance
            // count.
            numUnprocessedObjs[i] = numTotalObjs[i];
        }
    }

    /**
     * Arrays, strings and collections are rejected. A negative index is also rejected, which is
     * what add sets once a class is dropped. Otherwise the upper bits must equal this finder's
     * number.
     */
    boolean isValidClass(JClass clazz) {
        if (clazz.isArray() || clazz.specialType == JClass.SpecialType.STRING || clazz.isCollection) {
            return false;
        }
        int clzIdx = clazz.getClassStats().checkForDupsIdx;
        if (clzIdx < 0) {
            return false;
        }
        int clzFinderIdx = clzIdx >> FINDER_IDX_SHIFT;
        if (clzFinderIdx != finderIdx) {
            return false;
        }
        return true;
    }

    void add(JObject jObj) {
        JClass clazz = jObj.getClazz();
        // Masking strips the finder bits to get the slot in this finder's per-class arrays.
        int clzIdx = clazz.getClassStats().checkForDupsIdx & CLZ_IDX_MASK;

        Int2ObjectOpenHashMap<UniqueObj> dupAndSuspiciousObjs = dupAndSuspiciousObjMaps[clzIdx];
        Int2IntOpenHashMap candidateObjs = candidateObjMaps[clzIdx];

        // Values are compared as raw instance bytes; an equal hash is always confirmed by a byte
        // comparison.
        byte[] value = jObj.readBytes();
        int hash = Arrays.hashCode(value);
        int idxInObjTable = candidateObjs.get(hash);
        UniqueObj uniqObj;
        // The first sighting of a hash leaves only a candidate with a fresh id. A second object at
        // that hash moves it into dupAndSuspiciousObjs, and later objects walk that chain.
        if (idxInObjTable == 0) {
            // there was nothing at this hash yet
            uniqObj = dupAndSuspiciousObjs.get(hash);
            if (uniqObj == null) {
                jObj.setInternalId(currentId.incrementAndGet());
                candidateObjs.put(hash, jObj.idxInObjTable);
            }
            else {
                UniqueObj prevEntry = null;
                // Looks for a chained value with equal bytes. If none matches, prevEntry is the
                // tail, and the new distinct value is appended there with its own id.
                while (uniqObj != null) {
                    if (objectsEqual(uniqObj, value)) {
                        break;
                    }
                    prevEntry = uniqObj;
                    uniqObj = uniqObj.next;
                }
                if (uniqObj == null) {
                    uniqObj = new UniqueObj(jObj, currentId.incrementAndGet());
                    prevEntry.next = uniqObj;
                }
                uniqObj.nInstances++;
                jObj.setInternalId(uniqObj.uniqueId);
            }
        }
        else {
            // there was some other value at this hash
            candidateObjs.remove(hash);
            // Loads the single earlier object from its table index so its bytes can be compared.
            JObject oldObj = (JObject) heap.getObjectForObjTableIdx(idxInObjTable);
            if (objectsEqual(oldObj, value)) {
                // dup obj
                int internalId = oldObj.getInternalId();
                jObj.setInternalId(internalId);
                // Both objects share the earlier id, and the entry starts at 2 instances.
                uniqObj = new UniqueObj(jObj, internalId);
                uniqObj.nInstances = 2;
                dupAndSuspiciousObjs.put(hash, uniqObj);
            }
            else {
                // suspicious obj with a collision
                uniqObj = new UniqueObj(oldObj, oldObj.getInternalId());
                uniqObj.nInstances++;
                dupAndSuspiciousObjs.put(hash, uniqObj);
                UniqueObj uniqObj2 = new UniqueObj(jObj, currentId.incrementAndGet());
                jObj.setInternalId(uniqObj2.uniqueId);
                uniqObj2.nInstances++;
                uniqObj.next = uniqObj2;
            }
        }
        // Each copy after the first adds one instance size; a third copy of a 24-byte object
        // brings the overhead to 48.
        if (uniqObj != null && uniqObj.nInstances > 1) {
            numDupObjs[clzIdx]++;
            dupObjOvhd[clzIdx] += clazz.instanceSize;
        }

        numUnprocessedObjs[clzIdx]--;
        // The class is abandoned once even counting every unscanned object as a duplicate cannot
        // reach the threshold. For example, with 24-byte instances, a 10,000,000 threshold,
        // 2,400,000 overhead so far and 300,000 objects left, 2,400,000 + 7,200,000 < 10,000,000.
        // Nulling the maps frees them and makes dupObjects skip the class.
        if (dupObjOvhd[clzIdx] + (long) numUnprocessedObjs[clzIdx] * clazz.instanceSize < threshold) {
            // nothing more to gain from scanning more
            dupAndSuspiciousObjMaps[clzIdx] = null;
            candidateObjMaps[clzIdx] = null;
            // The -1 makes isValidClass reject further objects of this class.
            synchronized (clazz) {
                clazz.getClassStats().checkForDupsIdx = -1; // stop checking because we are done
            }
        }
    }

    /**
     * Reports only the classes still tracked whose overhead reaches minReportedPercent of the
     * heap. Returns null when those classes add up to no overhead.
     */
    DupObjStats dupObjects() {
        ArrayList<DupObjStats.DupObjType> dupObjTypes = new ArrayList<>(numClasses);
        ArrayList<DupObject> dupObjs = new ArrayList<>(100);
        int totalObjs = 0;
        long totalOvhd = 0;
        int totalNUniqObjs = 0;
        // For example, a 1,000,000,000-byte heap with minReportedPercent 1 gives 10,000,000.
        long minOvhd = (long) (hs.totalObjSize() * flags.minReportedPercent / 100.0);

        for (int classIdx = 0; classIdx < numClasses; classIdx++) {
            Int2ObjectOpenHashMap<UniqueObj> dupAndSuspiciousObjs = dupAndSuspiciousObjMaps[classIdx];
            if (dupAndSuspiciousObjs == null) {
                continue;
            }
            long ovhd = dupObjOvhd[classIdx];
            int instSize = classesToCheckForDups[classIdx].instanceSize;
            if (ovhd >= minOvhd) {
                totalObjs += numTotalObjs[classIdx];
                totalOvhd += ovhd;
                // Unique values are the single-sighting candidates plus every chain entry counted
                // below.
                int nUniqObjs = candidateObjMaps[classIdx].size();
                totalNUniqObjs += nUniqObjs;
                for (ObjectIterator iterator = dupAndSuspiciousObjs.values().iterator(); iterator.hasNext(); ) {
                    UniqueObj uniqObj = (UniqueObj) iterator.next();
                    while (uniqObj != null) {
                        nUniqObjs++;
                        totalNUniqObjs++;
                        if (uniqObj.nInstances > 1) {
                            // Counts every copy but one: 5 instances of a 32-byte class give 32 *
                            // 4 = 128.
                            long thisObjValOvhd = instSize * (uniqObj.nInstances-1);
                            dupObjs.add(new DupObject(uniqObj.jObj.idxInObjTable, uniqObj.nInstances,
                                    thisObjValOvhd, uniqObj.uniqueId));
                        }
                        uniqObj = uniqObj.next;
                    }
                }
                dupObjTypes.add(new DupObjStats.DupObjType(classesToCheckForDups[classIdx],
                        numTotalObjs[classIdx], nUniqObjs, ovhd));
            }
        }
        if (totalOvhd == 0) {
            return null;
        }
        return new DupObjStats(totalObjs, totalNUniqObjs, totalOvhd, dupObjTypes, dupObjs);
    }

    /**
     * Skips null reports; returns null when there are no finders or every report is null.
     */
    static DupObjStats sumOfDupObjects(DupObjFinder[] finders) {
        DupObjStats sumStats = null;
        for (DupObjFinder finder : finders) {
            DupObjStats stats = finder.dupObjects();
            if (sumStats == null) {
                sumStats = stats;
            }
            else {
                if (stats != null) {
                    sumStats = sumStats.add(stats);
                }
            }
        }
        return sumStats;
    }

    /**
     * Deals classes round-robin into min(classes, threads) groups, one group per finder; 5 classes
     * over 2 groups give {0, 2, 4} and {1, 3}. A non-positive maxScanThreads takes the thread
     * count from the CPU count, adjusted for the hprof file and cache sizes.
     */
    private static JClass[][] divideIntoGroups(JClass[] classes, int maxScanThreads, long hprofFileSize,
                                               long hprofFileCacheSize) {
        if (classes.length == 1) {
            return new JClass[][] { classes };
        }
        int nThreads;
        if (maxScanThreads <= 0) {
            nThreads = MiscUtils.getOptNumThreadsBasedOnNumCPUs();
            nThreads = MiscUtils.adjustNumScanThreadsForHprofCacheSize(nThreads, hprofFileSize, hprofFileCacheSize);
        }
        else {
            nThreads = maxScanThreads;
        }
        int nClasses = classes.length;
        int nGroups = Math.min(nClasses, nThreads);
        MiscUtils.debug("Finding dup objs: nClasses = " + nClasses + ", nThreads = " + nThreads +
            ", nGroups = " + nGroups);
        @SuppressWarnings("unchecked")
        ArrayList<JClass>[] groups = new ArrayList[nGroups];
        for (int i = 0; i < nGroups; i++) {
            groups[i] = new ArrayList<>();
        }
        for (int i = 0; i < nClasses; i++) {
            groups[i % nGroups].add(classes[i]);
        }
        JClass[][] result = new JClass[nGroups][];
        for (int i = 0; i < nGroups; i++) {
            result[i] = groups[i].toArray(new JClass[groups[i].size()]);
        }
        return result;
    }

    /**
     * Re-reads the stored object's bytes on every comparison.
     */
    private boolean objectsEqual(UniqueObj uniqObj, byte[] value) {
        return Arrays.equals(uniqObj.jObj.readBytes(), value);
    }

    private boolean objectsEqual(JObject jObj1, byte[] value) {
        return Arrays.equals(jObj1.readBytes(), value);
    }

    /**
     * One distinct value in a hash chain: its id, how many scanned objects hold it, the object
     * kept as its sample, and the next value sharing the hash.
     */
    static class UniqueObj {

        final int uniqueId;
        int nInstances;
        final JObject jObj;
        UniqueObj next;

        UniqueObj(JObject jObj, int uniqueId) {
            this.jObj = jObj;
            this.uniqueId = uniqueId;
        }

    }

}
