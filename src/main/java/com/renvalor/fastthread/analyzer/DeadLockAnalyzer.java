/*
 * Finds pairs of threads that block each other, where each thread waits on a lock that the other
 * holds exclusively. doAnalyze compares every ordered pair of threads using the static helpers
 * isSame and contains. It records each deadlocked pair once as a BlockerBlocked.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;

import java.util.ArrayList;
import java.util.List;

public class DeadLockAnalyzer extends BaseFastThreadAnalyzer {

	/**
	 * @param threadDump
	 * @return deadLocks list of thread pairs that are deadlocked on each other.
	 */
	@Override
	public List<BlockerBlocked> doAnalyze(ThreadDump threadDump) {
		List<FThread> threads = threadDump.getThreads();
		if (threads == null) {
			return null;
		}

		List<BlockerBlocked> deadLocks = new ArrayList<BlockerBlocked>();

		for (FThread t1 : threads) {
			List<Lock> t1WaitingLocks = t1.getWaitingLocks();
			if (t1WaitingLocks == null) {
				continue;
			}

			// A thread is skipped when its waiting locks have the same size as its held locks and
			// every lock is found among them; two empty lists count as the same.
			if (isSame(t1.getWaitingLocks(), t1.getHeldLocks())) {
				continue;
			}

			for (FThread t2 : threads) {

				if (t2 == t1) {
					continue;
				}

				// Both directions are required: for example, A waits on L1, which B holds, and B
				// waits on L2, which A holds.
				if (contains(t2.getExclusiveHeldLocks(), t1.getWaitingLocks())
						&& contains(t1.getExclusiveHeldLocks(), t2.getWaitingLocks())) {
					
					// When the outer loop reaches B after A, the pair (A,B) is already stored, so
					// (B,A) is skipped; this depends on BlockerBlocked equality.
					if (deadLocks.contains(new BlockerBlocked(t2, t1))) {
						continue;
					}
					deadLocks.add(new BlockerBlocked(t1, t2));
				}

			}
		}
		return deadLocks;
	}

	/**
	 * True when any lock of lockList2 equals a lock in lockList1; false if either list is null or
	 * empty.
	 */
	public static boolean contains(List<Lock> lockList1, List<Lock> lockList2) {
		if (lockList1 == null || lockList2 == null) {
			return Boolean.FALSE;
		}
		for (Lock lock2 : lockList2) {
			if (lockList1.contains(lock2)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	public static boolean isSame(List<Lock> lockList1, List<Lock> lockList2) {
		if (lockList1 == null || lockList2 == null) {
			return Boolean.FALSE;
		}
		if (lockList1.size() != lockList2.size()) {
			return Boolean.FALSE;
		}
		for (Lock lock2 : lockList2) {
			if (!lockList1.contains(lock2)) {
				return Boolean.FALSE;
			}
		}

		return Boolean.TRUE;
	}
}
