/*
 * Finds the threads that are transitively blocked on the finalizer thread. setTransitiveLocks must
 * be called before doAnalyze, which otherwise returns null. doAnalyze also records the finalizer
 * whenever ThreadUtilFinalize reports it as nomad.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.fastthread.util.ThreadUtilFinalize;
import com.renvalor.framework.tree.Node;

import java.util.List;

public class LeprechaunTrapAnalyzer extends BaseFastThreadAnalyzer {

	
	private List<Node<FThread>> transitiveLocks;
	
	private FThread nomadFinalizer;
	
	/**
	 * @param threadDump
	 * @return finalizerBlocks all threads for which there are transitive dependency to the finalizer thread.
	 */
	@Override
	public List<Node<FThread>> doAnalyze(ThreadDump threadDump) {
		FThread finalizerThread = ThreadUtilFinalize.getFinalizerThread(threadDump);
		if (finalizerThread == null) { 
			return null;
		}
		
		if (ThreadUtilFinalize.isNomadFinalizer(finalizerThread)) { 
			// The field is not cleared when a later dump's finalizer is not nomad, so the earlier
			// value remains.
			nomadFinalizer = finalizerThread; 
		}
		
		if ((threadDump == null) || (transitiveLocks == null)){
			return null;
		}

		// Returns whatever ThreadUtil selects from the supplied nodes for this finalizer.
		return ThreadUtil.getBlockedThreadRootNodes(transitiveLocks, finalizerThread);
	}

	public FThread getNomadFinalizer() {
		return nomadFinalizer;
	}

	public List<Node<FThread>> getTransitiveLocks() {
		return transitiveLocks;
	}

	public void setTransitiveLocks(List<Node<FThread>> transitiveDependencyBlocks) {
		this.transitiveLocks = transitiveDependencyBlocks;
	}
	
}
