/*
 * Holds everything produced by analyzing one thread dump: the dump itself, call trees, lock and
 * deadlock findings, thread groupings, GC thread data, usage maps and the finished report. It
 * computes nothing. Analysis code fills it through setters, reporting code reads it back through
 * getters, and each field stays null until its setter runs. Getters return the stored objects
 * themselves, not copies, so a change made through a returned list, map or builder is seen by
 * every later reader. removePattern is the only method with logic, and it edits the same list that
 * getAllAppliedPatterns returns.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.analyzer.ExceptionCode;
import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.framework.tree.Node;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalysisResult {
	/**
	 * The dump these results describe. It is set by the one-argument constructor or by
	 * setThreadDump, and is null otherwise.
	 */
	private ThreadDump threadDump;
	private String originalFileName;
	/**
	 * removePattern takes entries out of this same list, so the list must be modifiable whenever
	 * that method is called.
	 */
	private List<Pattern> allAppliedPatterns;
	
	// Call trees, bottom up and top down
	private Node<CallTreeLine> callTreeBottomUp;
	private Node<CallTreeLine> callTreeTopDown;
	
	// Dead locks
	private Map<Lock, BlockerBlocked> blockedThreadsMap;
	/**
	 * Entries compare with BlockerBlocked.equals, which matches the blocker by identity and the
	 * blocked threads regardless of order.
	 */
	private List<BlockerBlocked> deadLocks;

	// Threads repeating the same stack trace
	private List<RepeatingStackTraceThreads> sameStackTraceObjects;
	// Same methods being executed by multiple threads
	private List<SameTypeThreads> sameMethodThreads;
	// Threads grouped by state
	private List<SameTypeThreads> threadStates;
	// Threads grouped by Weblogic state
	private List<SameTypeThreads> weblogicThreadStates;
	// Methods executed by CPU consuming threads
	private List<SameTypeThreads> cpuConsumingMethods;
	// Threads with same priority
	private List<SameTypeThreads> threadPriorities;
	// Threads daemon status
	private List<SameTypeThreads> threadsDaemonStatus;
	// Group threads together
	private List<SameTypeThreads> threadGroups;
	// Transitive Locks
	private List<Node<FThread>> transitiveLocks;
	// Circular DeadLock
	private List<List<FThread>> circularDeadLocks;
	// Blocked Finalizer Nodes
	private List<Node<FThread>> blockedFinalizerRootNodes;
	/**
	 * A single thread rather than a list, unlike the blocked finalizer roots above. It stays null
	 * until setNomadFinalizer runs.
	 */
	private FThread nomadFinalizer;
	// GCThreads
	private List<FThread> gcThreads;
	// GC Threads Type Count
	private Map<GCThreadType, AtomicInteger> gcThreadTypeCount;
	
	/**
	 * Uses the same SameTypeThreads grouping type as the state, priority, daemon and group lists
	 * above.
	 */
	private List<SameTypeThreads> lengthyThreads;
	
	// Runnable application and JVM threads
	private List<FThread> realRunnableAppThreads;
	private List<FThread> realRunnableJVMThreads;
	
	/**
	 * Each thread maps to one ExceptionCode, so a thread can carry only one code in this map.
	 */
	private Map<FThread, ExceptionCode> exceptionThreads;
	
	// Report
	private StringBuilder report;
	
	private String oneLineFilePath;
	
	private PatternsHTMLBuilder htmlContent;
	
	/**
	 * The four maps below share one shape: each String key maps to the list of threads recorded
	 * under it. Which key each map uses is decided by the code that fills it.
	 */
	private Map<String, List<FThread>> mostUsedLOC;
	private Map<String, List<FThread>> mostUsedMethod;
	private Map<String, List<FThread>> mostUsedClass;
	private Map<String, List<FThread>> mostUsedPackage;

	/**
	 * Leaves every field null, including threadDump, so setThreadDump must run before anything
	 * reads the dump.
	 */
	public AnalysisResult() {
		
	}
	/**
	 * Sets only threadDump. All result fields still start null.
	 */
	public AnalysisResult(ThreadDump threadDump) {
		this.threadDump = threadDump;
	}

	public void removePattern(Pattern pattern){
		// Returns early when no list is set or the list is empty, so calling this before
		// setAllAppliedPatterns does nothing. Otherwise List.remove drops only the first element
		// equal to pattern by Pattern.equals: a second equal entry stays, and an absent pattern
		// leaves the list unchanged.
		if(allAppliedPatterns == null || allAppliedPatterns.size() == 0){
			return;
		}
		allAppliedPatterns.remove(pattern);
	}
	
	public ThreadDump getThreadDump() {
		return threadDump;
	}

	public void setThreadDump(ThreadDump threadDump) {
		this.threadDump = threadDump;
	}

	public List<Node<FThread>> getTransitiveLocks() {
		return transitiveLocks;
	}

	public void setTransitiveLocks(List<Node<FThread>> transitiveLocks) {
		this.transitiveLocks = transitiveLocks;
	}

	public Map<Lock, BlockerBlocked> getBlockedThreadsMap() {
		return blockedThreadsMap;
	}

	public void setBlockedThreadsMap(Map<Lock, BlockerBlocked> blockedThreadsMap) {
		this.blockedThreadsMap = blockedThreadsMap;
	}

	public List<BlockerBlocked> getDeadLocks() {
		return deadLocks;
	}

	public void setDeadLocks(List<BlockerBlocked> deadLocks) {
		this.deadLocks = deadLocks;
	}

	public List<RepeatingStackTraceThreads> getSameStackTraceObjects() {
		return sameStackTraceObjects;
	}

	public void setSameStackTraceObjects(
			List<RepeatingStackTraceThreads> sameStackTraceObjects) {
		this.sameStackTraceObjects = sameStackTraceObjects;
	}

	public List<SameTypeThreads> getThreadStates() {
		return threadStates;
	}

	public void setThreadStates(List<SameTypeThreads> threadStates) {
		this.threadStates = threadStates;
	}

	/**
	 * Returns the builder itself, so text a caller appends becomes part of the stored report.
	 */
	public StringBuilder getReport() {
		return report;
	}

	public void setReport(StringBuilder report) {
		this.report = report;
	}
	
	public List<Node<FThread>> getBlockedFinalizerRootNodes() {
		return blockedFinalizerRootNodes;
	}

	public void setBlockedFinalizerRootNodes(List<Node<FThread>> blockedFinalizerRootNodes) {
		this.blockedFinalizerRootNodes = blockedFinalizerRootNodes;
	}

	public void setCircularDeadLocks(List<List<FThread>> circularDeadLocks) {
		this.circularDeadLocks = circularDeadLocks;
	}

	public List<List<FThread>> getCircularDeadLocks() {
		return circularDeadLocks;
	}

	public void setSameMethodThreads(List<SameTypeThreads> identicalMethodThreads) {
		this.sameMethodThreads = identicalMethodThreads;
	}

	public List<SameTypeThreads> getSameMethodThreads() {
		return sameMethodThreads;
	}
	
	/**
	 * Stores the GC thread list. Per-type counts are kept separately in gcThreadTypeCount and are
	 * not derived from this list here.
	 */
	public void setGCThreads(List<FThread> gcThreads) {
		this.gcThreads = gcThreads;
	}
	public List<FThread> getGCThreads() {
		return gcThreads;
	}
	
	public List<FThread> getRealRunnableAppThreads() {
		return realRunnableAppThreads;
	}
	public void setRealRunnableAppThreads(List<FThread> realRunnableThreads) {
		this.realRunnableAppThreads = realRunnableThreads;
	}
	
	public List<FThread> getRealRunnableJVMThreads() {
		return realRunnableJVMThreads;
	}
	public void setRealRunnableJVMThreads(List<FThread> realRunnableJVMThreads) {
		this.realRunnableJVMThreads = realRunnableJVMThreads;
	}
	
	/**
	 * This is the list removePattern edits, so a caller holding it also sees later removals.
	 */
	public List<Pattern> getAllAppliedPatterns() {
		return allAppliedPatterns;
	}
	public void setAllAppliedPatterns(List<Pattern> allAppliedPatterns) {
		this.allAppliedPatterns = allAppliedPatterns;
	}
	
	public String getOriginalFileName() {
		return originalFileName;
	}
	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}
	public String getOneLineFilePath() {
		return oneLineFilePath;
	}
	public void setOneLineFilePath(String oneLineFilePath) {
		this.oneLineFilePath = oneLineFilePath;
	}
	
	public List<SameTypeThreads> getCPUConsumingMethods() {
		return cpuConsumingMethods;
	}
	public void setCPUConsumingMethods(List<SameTypeThreads> usualSuspects) {
		this.cpuConsumingMethods = usualSuspects;
	}
	public PatternsHTMLBuilder getHtmlContent() {
		return htmlContent;
	}
	public void setHtmlContent(PatternsHTMLBuilder htmlContent) {
		this.htmlContent = htmlContent;
	}
	public Map<String, List<FThread>> getMostUsedLOC() {
		return mostUsedLOC;
	}
	public void setMostUsedLOC(Map<String, List<FThread>> mostUsedLOC) {
		this.mostUsedLOC = mostUsedLOC;
	}
	public Map<String, List<FThread>> getMostUsedMethod() {
		return mostUsedMethod;
	}
	public void setMostUsedMethod(Map<String, List<FThread>> mostUsedMethod) {
		this.mostUsedMethod = mostUsedMethod;
	}
	public Map<String, List<FThread>> getMostUsedClass() {
		return mostUsedClass;
	}
	public void setMostUsedClass(Map<String, List<FThread>> mostUsedClasses) {
		this.mostUsedClass = mostUsedClasses;
	}
	
	public Map<String, List<FThread>> getMostUsedPackage() {
		return mostUsedPackage;
	}
	public void setMostUsedPackage(Map<String, List<FThread>> mostUsedPackages) {
		this.mostUsedPackage = mostUsedPackages;
	}
	
	/**
	 * Counts are AtomicInteger values, so a count can be raised in place through the returned map
	 * without putting a new entry.
	 */
	public Map<GCThreadType, AtomicInteger> getGcThreadTypeCount() {
		return gcThreadTypeCount;
	}
	public void setGcThreadTypeCount(Map<GCThreadType, AtomicInteger> gcThreadTypeCount) {
		this.gcThreadTypeCount = gcThreadTypeCount;
	}
	public List<SameTypeThreads> getThreadPriorities() {
		return threadPriorities;
	}
	public void setThreadPriorities(List<SameTypeThreads> threadPriorities) {
		this.threadPriorities = threadPriorities;
	}
	public List<SameTypeThreads> getThreadsDaemonStatus() {
		return threadsDaemonStatus;
	}
	public void setThreadsDaemonStatus(List<SameTypeThreads> threadsDaemonStatus) {
		this.threadsDaemonStatus = threadsDaemonStatus;
	}
	public List<SameTypeThreads> getThreadGroups() {
		return threadGroups;
	}
	public void setThreadGroups(List<SameTypeThreads> threadGroups) {
		this.threadGroups = threadGroups;
	}
	/**
	 * Returns the root Node. The bottom-up and top-down trees are separate fields, and setting one
	 * does not change the other.
	 */
	public Node<CallTreeLine> getCallTreeBottomUp() {
		return callTreeBottomUp;
	}
	public void setCallTreeBottomUp(Node<CallTreeLine> callTreeBottomUp) {
		this.callTreeBottomUp = callTreeBottomUp;
	}
	public Node<CallTreeLine> getCallTreeTopDown() {
		return callTreeTopDown;
	}
	public void setCallTreeTopDown(Node<CallTreeLine> callTreeTopDown) {
		this.callTreeTopDown = callTreeTopDown;
	}
	public List<SameTypeThreads> getWeblogicThreadStates() {
		return weblogicThreadStates;
	}
	public void setWeblogicThreadStates(List<SameTypeThreads> weblogicThreadStates) {
		this.weblogicThreadStates = weblogicThreadStates;
	}
	public FThread getNomadFinalizer() {
		return nomadFinalizer;
	}
	public void setNomadFinalizer(FThread nomadFinalizer) {
		this.nomadFinalizer = nomadFinalizer;
	}
	public List<SameTypeThreads> getLengthyThreads() {
		return lengthyThreads;
	}
	public void setLengthyThreads(List<SameTypeThreads> lengthyThreads) {
		this.lengthyThreads = lengthyThreads;
	}
	public Map<FThread, ExceptionCode> getExceptionThreads() {
		return exceptionThreads;
	}
	public void setExceptionThreads(Map<FThread, ExceptionCode> exceptionThreads) {
		this.exceptionThreads = exceptionThreads;
	}

}
