package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups blocked threads by the lock they wait on, pairing each lock with the thread that holds it
 * exclusively. Map keys rely on Lock equals and hashCode.
 */
public class BlockedThreadsAnalyzer extends BaseFastThreadAnalyzer
{
	private List<SameTypeThreads> threadStates;
	
	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		//Get list of all blocked threads from the thread dump
		if(threadDump == null){
			return null;
		}

		// Blocked threads come from threadStates, so setThreadStates must be called before
		// analyze. The dump is only searched for lock holders.
		List<FThread> blockedThreads = ThreadUtil.getAllBlockedThreads(threadStates);
		if( blockedThreads == null){
			return null;
		}
		//Get list of all the threads that owns the lock because of which the threads are blocked from the thread dump
		Map<Lock, BlockerBlocked> blockerMap = new HashMap<Lock, BlockerBlocked>();
		// Build a new map for Blocked lock Ids & it's corresponding Blocker Threads and blocked threads
		for(FThread blockedThread : blockedThreads){
			List<Lock> lockIds = blockedThread.getWaitingLocks();
			if(lockIds == null){
				continue;
			}
			// Filter out the deadlocks because we will handle them in deadlock analyzer
			if(DeadLockAnalyzer.isSame(blockedThread.getWaitingLocks(),blockedThread.getHeldLocks())){
				continue; // we will handle this in deadlock analyzer
			}
				
			for (Lock lock : lockIds) {
				// Get the thread which holds the lock from the threaddump
				FThread blockerThread = whoIsHoldingLock(threadDump, lock);
				if(blockerThread == null){
					continue;
				}else if(blockerThread == blockedThread){
					continue;
				}
				
				BlockerBlocked blockerBlocked = blockerMap.get(lock);
				if(blockerBlocked == null){
					blockerMap.put(lock, new BlockerBlocked(blockerThread, blockedThread));
				}else{
					blockerBlocked.addBlockedThread(blockedThread);
					blockerMap.put(lock, blockerBlocked);
				}
			}
		}
		
		return blockerMap;
	}
	
	/**
	 * Returns the first thread, in dump order, whose exclusive held locks contain the lock, or
	 * null if none does.
	 */
	private FThread whoIsHoldingLock(ThreadDump threadDump, Lock lock) {
		List<FThread> threads = threadDump.getThreads();
		for(FThread thread : threads){
			if(thread.getExclusiveHeldLocks() == null){
				continue;
			}
			
			if(thread.getExclusiveHeldLocks().contains(lock)){
				return thread;
			}
		}
		
		return null;
	}

	
	// Getters & Setters //
	public List<SameTypeThreads> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}
}
