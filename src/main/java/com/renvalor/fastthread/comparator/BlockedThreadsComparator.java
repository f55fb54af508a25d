/*
 * Supplies the thread selection for a same-state comparator: from an analysis result's thread
 * states it picks the blocked threads through a utility.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;

import java.util.List;

public class BlockedThreadsComparator extends SameStateThreadsComparator {
	@Override
	public List<FThread> getThreadsByState(AnalysisResult analysisResult) {
		return ThreadUtil.getBlockedThreads(analysisResult.getThreadStates());
	}
}
