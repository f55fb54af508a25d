package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.DepthFirstTraverser;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Call setBlockerMap before analyze: a null map throws, and the base class turns that into a null
 * result. setDeadlocks is optional.
 */
public class BlockedTransitiveDependencyAnalyzer extends BaseFastThreadAnalyzer
{
	private Map<Lock, BlockerBlocked> blockedThreadsMap;
	private List<BlockerBlocked> deadlocks;
	private List<List<FThread>> circularDeadLocks;
	
	@Override
	public List<Node<FThread>> doAnalyze(ThreadDump threadDump) {

		// transform Map into tree format
		List<Node<FThread>> nodes = transformBlockerBlockedMap(); // Transform this into List<Node<Fthread>> where each object is a combination of Blocker & it's blocked Threads
			
		// Traverse each node and check whether it's blocker and blocked is present in other nodes if yes then add this object as child to that node
		List<Node<FThread>> result = new ArrayList<Node<FThread>>();
		// Reset on every run, so getCircularDeadLocks reflects only the latest analysis.
		circularDeadLocks = new ArrayList<List<FThread>>();
		
		
		for(Node<FThread> node1 : nodes){
			boolean isChildNode = Boolean.FALSE; // Detected Child scenario so we won't add this node to result 
			boolean isCircularDeadlock = Boolean.FALSE; // We will not add the deadlock thread as child to others until it match with graph structure

			for(Node<FThread> node2 : nodes){
				if(node1.equals(node2)){
					continue; // Don't compare node with self
				}
				
				// If Blocked thread of first node is present in second node's blocker
				Node<FThread> node2ChildNode = node2.isFather(node1);
				// When node2 has a child matching node1, node1's children are copied under that
				// child. node1 then stays out of the top-level result.
				if(node2ChildNode != null && node1.getChildNodes() != null){
					isChildNode = Boolean.TRUE;
					
					// Transfer the children of node1 to node2, except those already among node2's grand children
					for(Node<FThread> node1ChildNode : node1.getChildNodes()){
						// if node1 has any child as node2's grand child then it means we have a deadlock
						if(node2ChildNode.isGrandChild(node1ChildNode)){
							isCircularDeadlock = Boolean.TRUE;
							continue;
						}
						node2ChildNode.addChildNode(node1ChildNode);
					}
				}
			}
			
			// Only nodes never merged under another node become roots of the result.
			if(!isChildNode){ // Its a blocker and not a blocked thread so let's add this to result
				result.add(node1);
			}
			
			DepthFirstTraverser<FThread> traverser = new DepthFirstTraverser<FThread>();
			List<Node<FThread>> allNodes  = traverser.traverseAndGetNodes(node1);
			
			// Traverse each node at and below level of the node to find a cycle dependency 
			Map<FThread, Boolean> map = new HashMap<FThread, Boolean>();
			// A thread seen twice in one tree's depth-first list means a cycle; its parent chain
			// is the candidate deadlock.
			for(Node<FThread> childNode : allNodes){ 
				if(map.containsKey(childNode.getEntity())){
					// Check in deadlocks whether reported
					List<FThread> aCircularDeadlock = new ArrayList<FThread>();
					childNode.getAllParents(aCircularDeadlock);
					if(isCircularDeadlock(aCircularDeadlock)){
						addCircularDeadLocks(aCircularDeadlock);
					}	
				}else{
					map.put(childNode.getEntity(), Boolean.TRUE);
				}
			}
		}
		// Roots are ordered by Node's natural ordering.
		Collections.sort(result);
		return result; 
	}
	
	protected boolean isCircularDeadlock(List<FThread> aCircularDeadlock) {
		// A chain of exactly three entries, such as A-B-A, is a two-thread cycle and is discarded.
		if(aCircularDeadlock.size() == 3){ //Discard A-B-A deadlocks
			return Boolean.FALSE;
		}
		
		// Check in deadlocks whether we had reported in Deadlocks or not
		FThread thread = aCircularDeadlock.get(aCircularDeadlock.size() - 1);
		if(isReportedInDeadlock(thread)){
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	
	/**
	 * A thread counts as reported if it is the blocker or one of the blocked threads of any entry.
	 * A null or empty list means nothing is reported.
	 */
	protected boolean isReportedInDeadlock(FThread thread) {
		if(deadlocks == null || deadlocks.size() == 0){
			return Boolean.FALSE;
		}
		
		for(BlockerBlocked blockerBlocked : deadlocks){
			if(blockerBlocked.getBlocker().equals(thread)){
				return Boolean.TRUE;
			}
			if(blockerBlocked.getBlockeds().contains(thread)){
				return Boolean.TRUE;			
			}
		}
		
		return Boolean.FALSE;
	}
	/**
	 * One counter numbers parents and children alike in key iteration order. For example, one lock
	 * blocking two threads gives ids 1 (blocker), 2 and 3.
	 */
	private List<Node<FThread>> transformBlockerBlockedMap() {
		int nodeCounter = 0;
		List<Node<FThread>> list = new ArrayList<Node<FThread>>();
		Iterator<Lock> iterator = blockedThreadsMap.keySet().iterator();
		while(iterator.hasNext()){
			Lock lock = iterator.next();
			BlockerBlocked blockerBlocked = blockedThreadsMap.get(lock);
			Node<FThread> parentNode = new Node<FThread>(blockerBlocked.getBlocker(), null, ++nodeCounter);
			
			List<FThread> blockedThreads = blockerBlocked.getBlockeds();
			if(blockedThreads != null){
				for(FThread thread : blockedThreads){
					parentNode.addChildNode(new Node<FThread>(thread, null, ++nodeCounter)); // Add blocked thread as child node
				}
			}
			
			list.add(parentNode);
		}
		
		return list;
	}


	
	// Getters & Setters //
	public Map<Lock, BlockerBlocked> getBlockerMap() {
		return blockedThreadsMap;
	}

	public void setBlockerMap(Map<Lock, BlockerBlocked> blockerMap) {
		this.blockedThreadsMap = blockerMap;
	}
	
	
	public List<List<FThread>> getCircularDeadLocks() {
		return circularDeadLocks;
	}

	public void setDeadlocks(List<BlockerBlocked> deadlocks) {
		this.deadlocks = deadlocks;
	}
	
	public void addCircularDeadLocks(List<FThread> aCircularDeadlock) {
		if(circularDeadLocks == null){
			circularDeadLocks = new ArrayList<List<FThread>>();
		}
		circularDeadLocks.add(aCircularDeadlock);
	}
}
