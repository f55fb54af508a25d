package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.entity.AComparableObject;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Merges every thread's stack trace into one tree of call lines, each node counting the traces
 * passing through it. Subclasses choose the line order.
 */
public abstract class CallTreeBuilder{
	
	protected final static Logger s_logger = LogManager.getLogger(CallTreeBuilder.class);
	public final static String ROOT_NODE = "root";
	/**
	 * Per-dump mutable state read by convertToCallTreeLine, so one instance must not build two
	 * dumps at once.
	 */
	public boolean isForcedThreadDump = Boolean.FALSE;
	
	public Node<CallTreeLine> buildCallTree(ThreadDump threadDump) {
		try{
			List<FThread> threads = threadDump.getThreads();
			if(threads == null){
				return null;
			}
			
			// Must be set before any line is converted, because lock lines are dropped only for
			// non-forced dumps.
			isForcedThreadDump = threadDump.isForcedThreadDump();
			
			// Prepare root node
			CallTreeLine rootCallTreeLine = new CallTreeLine(ROOT_NODE);
			Node<CallTreeLine> root = new Node<CallTreeLine>(rootCallTreeLine, null);
			
			// Add all stacktraces
			for(FThread fThread : threads){
				// A failing thread is logged and skipped so the rest of the tree is still built.
				try{
					StackTrace stackTrace = fThread.getStackTrace();
					if(stackTrace == null || stackTrace.getStackLines().size() == 0){
						continue;
					}
					
					addNewStackTrace(root, getStackLines(stackTrace), 0);
				}catch(Exception e){
					s_logger.error("Failed to build Call Tree for the thread" + ExceptionUtil.getDetails(e));
				}
			}

			sortCallTree(root);
			return root;
		}catch(Throwable t){
			s_logger.error("Failed to build call Tree: " + ExceptionUtil.getDetails(t));
		}
		return null;
	}
	
	protected abstract List<String> getStackLines(StackTrace stackTrace);

	// Add a stack trace to the call tree
	// It will try to match the stack trace to the existing call tree and then add branches or increment count at appropriate node level
	protected void addNewStackTrace(Node<CallTreeLine> root, List<String> stackLines, int count) {
		try{
			List<String> childStackLines = stackLines.subList(count , stackLines.size());
			
			if(childStackLines.size() == 0){ 
				return; // We have found a place to add this stack trace
			}
			
			List<Node<CallTreeLine>> children = root.getChildNodes();
			// Below a childless node, all remaining lines become a fresh chain.
			if(children == null){ // No children exist yet so need to start a new branch
				Node<CallTreeLine> newChild = buildCallTreeBranch(childStackLines);
				if(newChild != null){
					root.addChildNode(newChild);
				}
				return;
			}
			
			// Advanced before matching, so a filtered line is consumed and the retry starts at the
			// following line.
			count++;
			String firstLine = convertToCallTreeLine(childStackLines.get(0)); // this should match one of children line
			if(firstLine == null){
				// Filtered lines create no tree level; try the next line under the same node.
				addNewStackTrace(root, stackLines, count);
				return;
			}
			
		    for(Node<CallTreeLine> childNode : children){ // If match increment count for that call tree line & call addNewStackTrace on that child node for next loop
		    	// Only direct children are compared, and the first equal one wins.
		    	if(childNode.getEntity().getStackLine().equals(firstLine)){
		    		childNode.getEntity().incrementCount();
					addNewStackTrace(childNode, stackLines, count);
					return;
		    	}
		    }
			
		    // If no match exists then create a new Branch
			Node<CallTreeLine> newChild = buildCallTreeBranch(childStackLines);
			root.addChildNode(newChild); // Add multiple children which are part of new branch
			
			return;
		}catch(Exception e){
			s_logger.error("Failed to add Call Tree Line" + ExceptionUtil.getDetails(e));
		}

	}

	/**
	 * Builds a single-path chain with every count at 1 and filtered lines skipped. Returns null if
	 * every line is filtered.
	 */
	protected Node<CallTreeLine> buildCallTreeBranch(List<String> stackLines) {
		Node<CallTreeLine> root = null;
		Node<CallTreeLine> parent = null;
		for (String stackLine : stackLines) {
			String callTreeLineString = convertToCallTreeLine(stackLine);
			if(callTreeLineString == null){
				continue; // skip this line
			}
			
			if(root == null){
				root = new Node<CallTreeLine>(new CallTreeLine(callTreeLineString, 1));
				parent = root;
				continue;
			}
			
			Node<CallTreeLine> childNode = new Node<CallTreeLine>(new CallTreeLine(callTreeLineString, 1));
			parent.addChildNode(childNode);
			parent = childNode;
		}
		return root; // Root is first Call Tree Line of the branch
	}

	/**
	 * Returns the trimmed line without its leading " at ", or null when the line must not appear
	 * in the tree.
	 */
	protected String convertToCallTreeLine(String stackLine) {
		if(!StringUtil.isValid(stackLine)){
			return null;
		}
		
		String callTreeLine = ParserUtil.removeAt(stackLine); // remove " at " from the beginning of the statement
		callTreeLine = callTreeLine.trim();
		if(callTreeLine.contains("None")){ // Duplicate JVM and GC thread
			return null;
		}else if(callTreeLine.equals("null")){ // yCrash added issue
			return null;
		}else if(callTreeLine.contains(" synchronizers")){ //at java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject.awaitUninterruptibly(AbstractQueuedSynchronizer.java:1976)Number of locked synchronizers = 1
			return null;
		}else if(callTreeLine.contains("end of trace")){ // (at sun.misc.Unsafe.park(Native Method)at com.renvalor.jvmexecutor.SOMachineJoinExecutorService.run(SOMachineJoinExecutorService.java:89)- parking to wait for  <0x00000000eeb9cc08> (a java.util.concurrent.SynchronousQueue)at java.util.concurrent.locks.LockSupport.park(LockSupport.java:186))
			return null;
		}else if(isValidThreadState(stackLine)){ // states are already added by Parser with thread
			return null;
		}else if(!isForcedThreadDump){ // Transform logged thread dump into forced thread dump by removing Lock statuses
			// Lock lines are dropped for logged dumps so their trees match those of forced dumps.
			if(ParserUtil.isLockPresent(callTreeLine)){
				return null;
			}
		}
		return callTreeLine;
	}

	// to handle BAD Thread dumps as their thread state do not have any meaning for Call Tree Analysis 
	protected void removeThreadStates(Node<CallTreeLine> root) {
		if(root == null){
			return;
		}
		
		List<Node<CallTreeLine>> firstLevelChildren = root.getChildNodes();
		if(firstLevelChildren == null){
			return;
		}
		
		Iterator<Node<CallTreeLine>> iterator = firstLevelChildren.iterator();
		while(iterator.hasNext()){
			Node<CallTreeLine> node = iterator.next();
			if(isValidThreadState(node.getEntity().getStackLine())){
				iterator.remove();
			}
			
			removeThreadStates(node);
		}	
	}
	
	protected boolean isValidThreadState(String stackLine) {
		try{
			// An exception from stateIndex is treated as "not a state".
			if(ParserUtil.stateIndex(stackLine) != -1){
				return Boolean.TRUE;
			}
		}catch(Exception e){}
		return Boolean.FALSE;
	}

	/**
	 * Orders each level by count through AComparableObject, bottom-up. The child list is replaced
	 * rather than sorted in place.
	 */
	protected Node<CallTreeLine> sortCallTree(Node<CallTreeLine> root) {
		if(root == null){
			return root;
		}
		
		List<Node<CallTreeLine>> firstLevelChildren = root.getChildNodes();
		if(firstLevelChildren == null || firstLevelChildren.size() == 0){
			return root;
		}
		
		int totalCount = 0;
		// Sort children
		List<AComparableObject<Node<CallTreeLine>>> comparableChildren = new ArrayList<AComparableObject<Node<CallTreeLine>>>();
		for(Node<CallTreeLine> node : firstLevelChildren){
			node = sortCallTree(node);

			int count = node.getEntity().getCount();
			totalCount += count;
			comparableChildren.add(new AComparableObject<Node<CallTreeLine>>(node, Float.valueOf(count)));
		}
		Collections.sort(comparableChildren);
		
		// Change the ordering of first level children based on new sorted ordering
		List<Node<CallTreeLine>> sortedFirstLevelChildren = new ArrayList<Node<CallTreeLine>>();
		for(AComparableObject<Node<CallTreeLine>> comparableObject : comparableChildren){
			sortedFirstLevelChildren.add(comparableObject.getObject());
		}
		
		// set count of root node to sum of counts of all children nodes
		if(root.getEntity().getCount() == 0){
			root.getEntity().setCount(totalCount);
		}
		root.setChildNodes(null);
		root.setChildNodes(sortedFirstLevelChildren);
		return root;
	}	
}
