/*
 * Turns the accumulated object clusters into two lists of final clusters: reference chains and
 * expensive fields. getFinalClusters runs its steps in a fixed order on the shared clusters list,
 * which each step changes in place. First it splits large clusters, then merges clusters with
 * identical reference chains on a thread pool, then sorts by rank to find expensive fields. Last,
 * it converts each kept cluster, attaching for each non-live one its most similar live clusters.
 * Merger threads count finished clusters in mergedClusterIdx, which getProgressPercentage reads
 * from another thread.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.parser.SuperPowerInvoker;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.stats.objclusters.AccumulatingCluster;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;
import com.renvalor.heaphero.superpower.util.MiscUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

class FinalObjClusterBuilder{

	/**
	 * The caller's list itself: splitting replaces entries, merging clears and refills it, and
	 * detectExpensiveFields sorts it.
	 */
	final private List<AccumulatingCluster> clusters;
	final private MemNumbers memNums;
	final private HeapStats hs;
	final private JFormatter f;
	/**
	 * Denominator for getProgressPercentage, taken at construction, before splitting changes the
	 * list size.
	 */
	final private int numInitialClusters;
	/**
	 * Incremented by merger threads while they hold the clusters lock; volatile so that
	 * getProgressPercentage sees new values.
	 */
	private volatile int mergedClusterIdx;

	/**
	 * One static instance shared by every call with no clusters; both lists are the immutable
	 * empty list.
	 */
	private static final List[] EMPTY_LIST_ARRAY = new List[]{Collections.emptyList(), Collections.emptyList()};

	FinalObjClusterBuilder(List<AccumulatingCluster> clusters, MemNumbers memNums, HeapStats hs, JFormatter f) {
		this.clusters = clusters;
		this.memNums = memNums;
		this.hs = hs;
		this.f = f;
		numInitialClusters = clusters.size();
	}

	@SuppressWarnings("unchecked")
	List<FinalObjCluster>[] getFinalClusters() {
		if (clusters.isEmpty()) {
			return EMPTY_LIST_ARRAY;
		}

		List<FinalObjCluster> expensiveFields = Collections.emptyList();

		long startTime = System.currentTimeMillis();
		splitClustersWherePossible();
		SuperPowerInvoker.s_logger.info("Split Clusters took: " + (System.currentTimeMillis() - startTime));

		startTime = System.currentTimeMillis();	
		mergeLiveClusters();
		SuperPowerInvoker.s_logger.info("mergeLiveClusters took: " + (System.currentTimeMillis() - startTime));

		startTime = System.currentTimeMillis();

		expensiveFields = detectExpensiveFields();
		SuperPowerInvoker.s_logger.info("Detect Expensive Fields took: " + (System.currentTimeMillis() - startTime));

		// Matched live clusters are converted with their own MemNumbers instance, built from the
		// same total and minimum size, rather than the shared memNums.
		MemNumbers memNums1 = new MemNumbers(memNums.totalObjSize, memNums.minReportedSize);

		startTime = System.currentTimeMillis();
		AtomicInteger curElIdx = new AtomicInteger(0);

		// Sorted by descending rank; Long.signum turns the long difference into a valid int
		// comparator result.
		List<FinalObjCluster> refChains = clusters.stream()
				.sorted((c1,c2) -> Long.signum(c2.rank() - c1.rank()))
				.filter(c -> {
					// The stream is sequential and comes after the sort, so the counter follows
					// rank order and the three top-ranked clusters are always kept. Example with
					// minReportedSize 350 and sizes 500, 400, 300, 200 in rank order: the first
					// two pass on size, 300 passes as index 3, and 200 is dropped.
					int curIdx = curElIdx.incrementAndGet();
					return c.getTotalSizeOrOvhd() > memNums.minReportedSize  ||  curIdx <= 3;
				})
				.map(c -> {
					// Only garbage (non-live) clusters are matched to live ones; a null from
					// findMatchingClusters leaves mlcf null as well.
					List<AccumulatingCluster> mlca = !c.isLive() ? findMatchingClusters(c) : null;
					List<FinalObjCluster> mlcf = mlca != null  ? 
							mlca.stream()
							.map(c1 ->  c1.toFinalCluster(memNums1, null, hs, f))
							.collect(Collectors.toList())
							: null;
							return c.toFinalCluster(memNums, mlcf, hs, f);
				})
				.collect(Collectors.toList());

		SuperPowerInvoker.s_logger.info("Mass work took: " + (System.currentTimeMillis() - startTime));

		startTime = System.currentTimeMillis();
		if (!expensiveFields.isEmpty()  &&  !refChains.isEmpty()) {
			// refChains is ordered by rank, so its last entry is the lowest-ranked chain. Entries
			// are dropped from the tail of expensiveFields while their total is below that chain's
			// total, stopping at the first tail entry that is not smaller.
			long minOvhd = refChains.get(refChains.size() - 1).totalSizeOrOvhd;
			while (!expensiveFields.isEmpty()  &&  expensiveFields.get(expensiveFields.size() - 1).totalSizeOrOvhd < minOvhd) {
				expensiveFields.remove(expensiveFields.size() - 1);
			}
		}
		SuperPowerInvoker.s_logger.info("Expensive Fields took: " + (System.currentTimeMillis() - startTime));

		return new List[]{refChains, expensiveFields};
	}

	int getProgressPercentage() {
		synchronized (this) {
			// The product is formed in long so that mergedClusterIdx * 100 cannot overflow int;
			// e.g. 250 merged of 1000 initial gives 25.
			return (int) (((long)mergedClusterIdx * 100) / (long) numInitialClusters);
		}
	}

	private List<FinalObjCluster> detectExpensiveFields() {

		// Sorts the shared list in place, so it stays in rank order after this call.
		clusters.sort((c1,c2) -> Long.signum(c2.rank() - c1.rank()));
		return new ExpensiveFieldAggregator(clusters, memNums, hs, f).detectExpensiveFields();
	}

	/**
	 *  Merge clusters whose reference chains are identical. If the chains
	 *  are rooted in thread-stack locals, the locals' types and stack traces
	 *  must match as well.
	 */
	private void mergeLiveClusters() {
		MiscUtils.debug("Pre-merge clusters.size() = " + clusters.size());
		if (clusters.size() == 0) {
			return;
		}
		// Only the first cluster is checked; its answer stands for the whole list.
		if (!clusters.get(0).isMergeable()) {
			return;
		}

		// Surviving clusters are added back to the emptied list by the Merger jobs. Sorting by
		// chain hash makes equal-hash clusters adjacent, which both the scan and the job split
		// below depend on.
		AccumulatingCluster[] clArr = clusters.toArray(new AccumulatingCluster[clusters.size()]);
		clusters.clear();
		Arrays.sort(clArr, (c1,c2) -> {
			int h1 = c1.getRefChainHashCode();
			int h2 = c2.getRefChainHashCode();
			// An explicit three-way comparison, because subtracting two int hashes could overflow.
			return h1 > h2 ? 1 : h1 < h2 ? -1 : 0;
		});

		int nThreads = Runtime.getRuntime().availableProcessors();
		// At least 512 clusters per job. Example: 10000 clusters on 8 cores gives 10000/8+1 = 1251
		// per job and 10000/1251+1 = 8 threads; 1000 clusters gives 512 per job and 2 threads.
		int clustersPerThread = Math.max((clArr.length/nThreads) + 1, 512);
		
		nThreads = (clArr.length/clustersPerThread) + 1; 
		ExecutorService pool = Executors.newFixedThreadPool(nThreads);
		List<Future> results = new ArrayList<>(nThreads);
		// Works on the half-open range [startIdx, endIdx) of clArr, nulling each entry it consumes
		// so that later passes skip it.
		class Merger implements Runnable {
			private int startIdx;
			private int endIdx;
			Merger(int startIdx, int endIdx) {
				this.startIdx = startIdx;
				this.endIdx = endIdx;
			}
			@Override
			public void run() {
				int firstNonNullClusterIdx = startIdx;
				List<ObjTreeNode.GCRoot> mergedRoots = new ArrayList<>();
				while (firstNonNullClusterIdx != endIdx) {
					if (clArr[firstNonNullClusterIdx] != null) {
						AccumulatingCluster firstCluster = clArr[firstNonNullClusterIdx];
						clArr[firstNonNullClusterIdx] = null;
						// The first cluster's index is the scan start, and the outer index moves
						// past it for the next pass.
						int curClusterIdx = firstNonNullClusterIdx++;
						int firstClusterHash = firstCluster.getRefChainHashCode();
						while (++curClusterIdx < endIdx) {
							AccumulatingCluster curCluster = clArr[curClusterIdx];
							if (curCluster == null) {
								continue;
							}
							// Differing hashes mean differing chains, so the costly node walk runs
							// only on equal hashes.
							if (curCluster.getRefChainHashCode() != firstClusterHash) {
								continue;
							}
							// Non-null only when the chains match; it is the root of curCluster,
							// which joins the aggregated root.
							ObjTreeNode.GCRoot secondRoot = refChainsIdentical(firstCluster.aggrParent, curCluster.aggrParent);
							if (secondRoot != null) {
								clArr[curClusterIdx] = null;
								if (mergedRoots.isEmpty()) {
									mergedRoots.add(firstCluster.aggrParent.getGCRoot());
									// Merging adds counters up the whole chain, so it works on a
									// copy of the chain and its root; the scanned tree stays as it is.
									ObjTreeNode.GCRoot rootCopy = (ObjTreeNode.GCRoot) firstCluster.aggrParent.getGCRoot().clone();
									firstCluster.aggrParent = firstCluster.aggrParent.cloneReverseChainWithNewRoot(rootCopy);
								}
								mergedRoots.add(secondRoot);
								firstCluster.mergeWith(curCluster);
							}
						}
						// Each merged root contributes its heap roots to one aggregated root that
						// replaces the root of the merged chain. Example: three clusters merged
						// give three entries in mergedRoots.
						if (mergedRoots.isEmpty() == false) {
							ArrayList<HeapGCRoot> aggrRootList = new ArrayList<>(mergedRoots.size());
							for (ObjTreeNode.GCRoot root : mergedRoots) {
								root.addHeapRootsToList(aggrRootList);
							}
							ObjTreeNode.GCRoot aggrRoot = ObjTreeNode.GCRoot.create(aggrRootList, hs.heap);
							// Cleared so that the next first cluster starts with an empty list.
							mergedRoots.clear();
							firstCluster.aggrParent = firstCluster.aggrParent.cloneReverseChainWithNewRoot(aggrRoot);
						}
						// The list and the counter are shared by all Merger jobs; this lock keeps
						// both the add and the increment from losing updates.
						synchronized (clusters) {
							clusters.add(firstCluster);
							mergedClusterIdx++;
						}
					} else {
						++firstNonNullClusterIdx;
					}
				}
			}
		}

		if (nThreads == 1) {
			results.add(pool.submit(new Merger(0, clArr.length)));
		} else {
			// build jobs for the pool, such that all clusters starting with the same hashcode are passed to the same job
			int startIdx = 0, endIdx = clustersPerThread;
			while (true) {
				// A job's end is pushed past its nominal size until the hash changes, so no hash
				// group is split across two jobs that could not merge it. The length check comes
				// first so that clArr[endIdx] is never read past the end. Example: with 512 per
				// job and equal hashes at 511 and 512, endIdx grows to 513 or beyond.
				if (endIdx == clArr.length  ||  clArr[endIdx - 1].getRefChainHashCode() != clArr[endIdx].getRefChainHashCode()) {
					results.add(pool.submit(new Merger(startIdx, endIdx)));
					if (endIdx == clArr.length) {
						break;
					}
					startIdx = endIdx;
					endIdx = Math.min(startIdx + clustersPerThread, clArr.length);
				} else {
					endIdx++;
				}
			}
		}

		for (Future result : results) {
			try {
				// Waits up to 840000 ms for each job; a timeout or a failure inside a job is
				// rethrown as a RuntimeException.
				result.get(840000, TimeUnit.MILLISECONDS); // 14 minutes
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		MiscUtils.debug("After-merge clusters.size() = " + clusters.size());
		pool.shutdownNow();
	}

	/**
	 * Walks both chains upward from the leaf in lockstep, requiring equal nodes at each step. At
	 * two roots the result is the second root on a match, otherwise null.
	 */
	private ObjTreeNode.GCRoot refChainsIdentical(ObjTreeNode r0, ObjTreeNode r1) {
		boolean fieldFound = false;
		ObjTreeNode rv0 = r0, rv1 = r1;
		while (true) {
			if (rv0 instanceof ObjTreeNode.GCRoot  &&  rv1 instanceof ObjTreeNode.GCRoot) {
				// We've reached the end of both reference chains.
				// If both GC roots are JavaLocals, return the second root if the types and
				// stack traces of both java locals match, or null if they do not.
				// Otherwise (i.e if they aren't both JavaLocals), the chains count as identical
				// only if we've already encountered a field in the chain
				HeapGCRoot gcr0 = ((ObjTreeNode.GCRoot) rv0).getFirstHeapGCRoot();
				HeapGCRoot gcr1 = ((ObjTreeNode.GCRoot) rv1).getFirstHeapGCRoot();
				if (gcr0.rootType == HeapGCRoot.RootType.JAVA_LOCAL  &&  gcr1.rootType == HeapGCRoot.RootType.JAVA_LOCAL) {
					HeapGCRoot.JavaLocal gcrl0 = (HeapGCRoot.JavaLocal)gcr0, gcrl1 = (HeapGCRoot.JavaLocal)gcr1;
					if (gcrl0.typeEquals(hs.heap, gcrl1) == false) {
						return null;
					}
					if (gcrl0.stackTraceEquals(hs.heap, gcrl1) == false) {
						return null;
					}
					return (ObjTreeNode.GCRoot) rv1;
				} else if (fieldFound) {
					return (ObjTreeNode.GCRoot) rv1;
				}
				return null;
			}
			if (rv0.equals(rv1) == false) {
				return null;
			}
			// Checking rv0 alone is enough, since it equals rv1 at this point.
			if (rv0 instanceof ObjTreeNode.Field) {
				fieldFound = true;
			}
			rv0 = rv0.getParent();
			rv1 = rv1.getParent();
		}
	}		

	/**
	 * The clusters a split produces replace the original in place, and i skips them so that they
	 * are not split again. Example: three parts at index 5 fill 5 to 7, i becomes 7, and the loop
	 * continues at 8.
	 */
	private void splitClustersWherePossible() {
		for (int i = 0; i < clusters.size(); i++) {
			AccumulatingCluster cluster = clusters.get(i);
			if (cluster.getTotalSizeOrOvhd() > memNums.minReportedSize) {
				List<AccumulatingCluster> newClusters = cluster.split();
				if (newClusters != null) {
					clusters.remove(i);
					clusters.addAll(i, newClusters);
					i += newClusters.size() - 1;
				}
			}
		}
	}

	/**
	 * Scores every other live cluster against the garbage cluster, keeps positive scores in
	 * descending order, and prunes near-duplicate chains. It returns at most four clusters, or
	 * null when none score.
	 */
	private List<AccumulatingCluster> findMatchingClusters(AccumulatingCluster garbageC) {

		int nParentNodes = numNodesInRefChainExcludingRoot(garbageC.aggrParent);

		ArrayList<SimilarityAndCluster> sacs = new ArrayList<>();

		for (AccumulatingCluster c : clusters) {
			if (c == garbageC) {
				continue;
			}
			if (c.isLive() == false) {
				continue;
			}

			int similarity = calculateSimilarity(garbageC, c, nParentNodes);
			if ( similarity > 0) {
				sacs.add(new SimilarityAndCluster(similarity, c));
			}
		}

		if (sacs.isEmpty()) {
			return null;
		}

		Collections.sort(sacs, (e1,e2) -> e2.similarity - e1.similarity);

		pruneClustersWithSimilarRefChains(sacs);

		ArrayList<AccumulatingCluster> result = new ArrayList<>(4);
		for (int i = 0; i < Math.min(sacs.size(), 4); i++) {
			result.add(sacs.get(i).cluster);
		}

		return result;
	}

	/**
	 * When the garbage chain has n non-root nodes, the live chain must match all n nearest ones.
	 * With n of 2 or more the score is a flat 100; otherwise it is 20 times the matches plus the
	 * cluster's own score. Example: n = 1, one match and an own score of 30 give 50; n = 0 gives
	 * the own score alone.
	 */
	private int calculateSimilarity(AccumulatingCluster garbageC, AccumulatingCluster c, int nParentNodesOfGarbageCExcludingRoot) {

		int numSameParents = 0;
		// No reference chains are similar unless their match for the highest nParentNodesOfGarbageCExcludingRoot elements
		if (nParentNodesOfGarbageCExcludingRoot > 0) {
			numSameParents = numMatchingParentsUpTo(garbageC.aggrParent, c.aggrParent, nParentNodesOfGarbageCExcludingRoot);
			if (numSameParents < nParentNodesOfGarbageCExcludingRoot) {
				return 0;
			}

			if (numSameParents >= 2) {
				// if there's that much in common, we don't care about the rest of the reference chain
				return 100;
			}
		}

		// if the parents are all matching, check the rest of the reference chains to get the final similarity score
		int similarity = c.calculateSimilarity(garbageC);
		return similarity > 0 ? (20*numSameParents + similarity) : 0;
	}

	/**
	 * Runs only for entries whose chain has 8 or more non-root nodes. It removes later,
	 * lower-scored entries whose four nearest nodes match that chain. Example: a later entry
	 * matching 4 nodes is removed, while one matching 3 is kept.
	 */
	private void pruneClustersWithSimilarRefChains(ArrayList<SimilarityAndCluster> sacs) {
		for (int i = 0; i < sacs.size(); i++) {
			AccumulatingCluster cl = sacs.get(i).cluster;
			ObjTreeNode clParent = cl.aggrParent;
			int nParentNodes = numNodesInRefChainExcludingRoot(clParent);
			if (nParentNodes >= 8) {
				int maxMatch = 4;
				int j = i + 1;
				while (j < sacs.size()) {
					AccumulatingCluster nextCl = sacs.get(j).cluster;
					if (numMatchingParentsUpTo(clParent, nextCl.aggrParent, maxMatch) >= maxMatch) {
						// a very similar ref-chain is already in the list which would eventually include
						// object cluster of nextCl (because the next entries in the list would have
						// less similarity)
						sacs.remove(j);
					} else {
						++j;		
					}
				}
			}
		}
	}

	/**
	 * Counts equal nodes from the leaf upward, capped at maxMatching. It returns Integer.MAX_VALUE
	 * when both chains reach their roots together before the cap, and stops at the first
	 * difference or where only one chain reaches its root. Example: with a cap of 4 and chains
	 * differing at the third node, the result is 2.
	 */
	private int numMatchingParentsUpTo(ObjTreeNode r0, ObjTreeNode r1, int maxMatching) {
		int matchDepth = 0;
		ObjTreeNode rv0 = r0, rv1 = r1;
		while (true) {
			if (matchDepth >= maxMatching) {
				return matchDepth;
			}
			if (rv0 instanceof ObjTreeNode.GCRoot  &&  rv1 instanceof ObjTreeNode.GCRoot) {
				return Integer.MAX_VALUE;
			}
			if ((rv0 instanceof ObjTreeNode.GCRoot)  ||
					(rv1 instanceof ObjTreeNode.GCRoot)  ||
					(rv0.equals(rv1) == false)) {
				return matchDepth;
			}
			++matchDepth;
			rv0 = rv0.getParent();
			rv1 = rv1.getParent();
		}		
	}		

	/**
	 * The leaf is counted and the root is not; Field, Field, root gives 2.
	 */
	private int numNodesInRefChainExcludingRoot(ObjTreeNode r) {
		int depth = 0;
		while (r instanceof ObjTreeNode.GCRoot == false) {
			++depth;
			r = r.getParent();
		}
		return depth;
	}

	/**
	 * Pairs a score with its cluster so that findMatchingClusters can sort and prune them
	 * together.
	 */
	private static class SimilarityAndCluster {
		final int similarity;
		final AccumulatingCluster cluster;
		SimilarityAndCluster(int similarity, AccumulatingCluster cluster) {
			this.similarity = similarity;
			this.cluster = cluster;
		}
	}
}
