/*
 * Holds the pieces extracted from one HotSpot crash log as plain strings, string lists and a few
 * typed objects: version, problem statement, frames, threads, VM state, mutexes, libraries,
 * arguments, environment, timings and system data. Callers fill it piecemeal through add and set
 * methods and read it back through getters. Most lists start empty and their add methods append.
 * The problem statement and recommended solutions are the exception: they stay null until first
 * added or set. Getters hand back the stored lists themselves, so changes made by a caller show up
 * here.
 */
package com.renvalor.hserrpid.entity;

import com.renvalor.fastthread.entity.StackTrace;

import java.util.ArrayList;
import java.util.List;

public class HsErrPid {

	private String jreVersion;
	/**
	 * Null until setProblemStatement or addProblemStatement runs, so readers must check for null
	 * rather than for an empty list.
	 */
	private List<String> problemStatement;
	/**
	 * Null until the first addRecommendedSolutions or setRecommendedSolutions call, like
	 * problemStatement.
	 */
	private List<String> recommendedSolutions;
	private String problematicFrame;
	/**
	 * Shared by two getter/setter pairs, getProblematicFrameType and getProblemFrameType, so
	 * either pair reads and writes the same value.
	 */
	private FrameType problemFrameType;
	private HsErrPidThread currentThread;
	private StackTrace stackTrace;
	/**
	 * Created eagerly so addThread works at once; replacing it through setThreads with null would
	 * make later adds throw.
	 */
	private List<HsErrPidThread> threads = new ArrayList<HsErrPidThread>();
	private String VMState;
	private List<String> mutexLines = new ArrayList<String>();
	private List<String> dynamicLibraries = new ArrayList<String>();

	/**
	 * Arguments that were passed to the java process instance.
	 */
	private List<String> vmArguments = new ArrayList<String>();
	
	/**
	 * Environment variables. All environment variables might not be here. 
	 */
	private List<String> environmentVariables = new ArrayList<String>();

	private String coredumpLocation;

	/**
	 * VM Operation that was taking place when crash happened.
	 */
	private String VMOperation;
	private String crashTime;
	private String elapsedTime;
	/**
	 * Starts as an empty SystemData so getSysData is non-null unless setSysData is given null.
	 */
	private SystemData sysData = new SystemData();

	public void addVMArguments(String vmArgument) {
		vmArguments.add(vmArgument);
	}
	
	public void addEnvironmentVariables(String environmentVariable) {
		environmentVariables.add(environmentVariable);
	}
	
	public void addDynamicLibraries(String library) {
		dynamicLibraries.add(library);
	}

	public void addThread(HsErrPidThread thread) {
		threads.add(thread);
	}

	public void addMutex(String line) {
		mutexLines.add(line);
	}

	/**
	 * @return the problemStatement
	 */
	public List<String> getProblemStatement() {
		return problemStatement;
	}

	/**
	 * @param problemLineStatement
	 *            the problemStatement to set
	 */
	public void setProblemStatement(String problemLineStatement) {
		// Discards any lines already collected and starts a new one-element list; use
		// addProblemStatement to keep earlier lines.
		problemStatement = new ArrayList<String>(1);
		problemStatement.add(problemLineStatement);
	}
	
	/**
	 * @param problemLineStatement
	 *            the problemStatement line to add
	 */
	public void addProblemStatement(String problemLineStatement) {
		// Creates the list on the first append, so a lone add leaves exactly one line, the same as
		// the single-string setter.
		if(problemStatement == null) {
			problemStatement = new ArrayList<String>(1);
		}
		
		problemStatement.add(problemLineStatement);
	}
	
	public void addRecommendedSolutions(String recommendation) {
		if(recommendedSolutions == null) {
			recommendedSolutions = new ArrayList<String>(1);
		}
		
		recommendedSolutions.add(recommendation);
	}

	/**
	 * @param problemStatement
	 *            the problemStatement to set
	 */
	public void setProblemStatement(List<String> problemStatement) {
		// Keeps the caller's list itself; later addProblemStatement calls append to that same
		// list, and passing null resets to the lazy-creation state.
		this.problemStatement = problemStatement;
	}

	/**
	 * @return the currentThread
	 */
	public HsErrPidThread getCurrentThread() {
		return currentThread;
	}

	/**
	 * @param fThread
	 *            the currentThread to set
	 */
	public void setCurrentThread(HsErrPidThread fThread) {
		this.currentThread = fThread;
	}

	/**
	 * @return the problematicFrame
	 */
	public String getProblematicFrame() {
		return problematicFrame;
	}

	/**
	 * @param problematicFrame
	 *            the problematicFrame to set
	 */
	public void setProblematicFrame(String problematicFrame) {
		this.problematicFrame = problematicFrame;
	}

	/**
	 * Same field as getProblemFrameType.
	 */
	public FrameType getProblematicFrameType() {
		return problemFrameType;
	}

	public void setProblematicFrameType(FrameType type) {
		this.problemFrameType = type;
	}

	/**
	 * @return the stackTrace
	 */
	public StackTrace getStackTrace() {
		return stackTrace;
	}

	/**
	 * @param stackTrace
	 *            the stackTrace to set
	 */
	public void setStackTrace(StackTrace stackTrace) {
		this.stackTrace = stackTrace;
	}

	/**
	 * @return the threads
	 */
	public List<HsErrPidThread> getThreads() {
		// Returns the live list, so a caller's additions or removals change this object's thread
		// set.
		return threads;
	}

	/**
	 * @param threads
	 *            the threads to set
	 */
	public void setThreads(List<HsErrPidThread> threads) {
		this.threads = threads;
	}

	/**
	 * @return the vMState
	 */
	public String getVMState() {
		return VMState;
	}

	/**
	 * @param vMState
	 *            the vMState to set
	 */
	public void setVMState(String vMState) {
		VMState = vMState;
	}

	/**
	 * @return the mutexLines
	 */
	public List<String> getMutexLines() {
		return mutexLines;
	}

	/**
	 * @param mutexLines
	 *            the mutexLines to set
	 */
	public void setMutexLines(List<String> mutexLines) {
		this.mutexLines = mutexLines;
	}

	/**
	 * @return the dynamicLibraries
	 */
	public List<String> getDynamicLibraries() {
		return dynamicLibraries;
	}

	/**
	 * @param dynamicLibraries
	 *            the dynamicLibraries to set
	 */
	public void setDynamicLibraries(List<String> dynamicLibraries) {
		this.dynamicLibraries = dynamicLibraries;
	}

	public FrameType getProblemFrameType() {
		return problemFrameType;
	}

	public void setProblemFrameType(FrameType problemFrameType) {
		this.problemFrameType = problemFrameType;
	}

	public List<String> getVmArguments() {
		return vmArguments;
	}

	public void setVmArguments(List<String> vmArguments) {
		this.vmArguments = vmArguments;
	}

	public List<String> getEnvironmentVariables() {
		return environmentVariables;
	}

	public void setEnvironmentVariables(List<String> environmentVariables) {
		this.environmentVariables = environmentVariables;
	}

	public String getJreVersion() {
		return jreVersion;
	}

	public void setJreVersion(String jreVersion) {
		this.jreVersion = jreVersion;
	}

	public String getCoredumpLocation() {
		return coredumpLocation;
	}

	public void setCoredumpLocation(String coredumpLocation) {
		this.coredumpLocation = coredumpLocation;
	}

	public String getVMOperation() {
		return VMOperation;
	}

	public void setVMOperation(String vMOperation) {
		VMOperation = vMOperation;
	}

	public SystemData getSysData() {
		return sysData;
	}

	public void setSysData(SystemData sysData) {
		this.sysData = sysData;
	}

	public String getCrashTime() {
		return crashTime;
	}

	public void setCrashTime(String crashTime) {
		this.crashTime = crashTime;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public List<String> getRecommendedSolutions() {
		return recommendedSolutions;
	}

	/**
	 * Stores the given list as recommendedSolutions; a null argument puts the field back in its
	 * lazy state, so the next addRecommendedSolutions creates a new list.
	 */
	public void setRecommendedSolutions(List<String> probableSolutions) {
		this.recommendedSolutions = probableSolutions;
	}

}
