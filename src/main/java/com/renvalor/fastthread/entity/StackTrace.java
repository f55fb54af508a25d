/*
 * Holds a thread's stack as a list of text lines and offers two comparisons. equals and hashCode
 * treat two traces as the same when they have equal line counts and equal sums of line hashes,
 * taken after lock details and frame comments are stripped, so line order does not matter.
 * isAlmostEquals is looser: it accepts traces whose lengths differ by at most five and whose
 * non-lock lines mostly overlap.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.parser.ParserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StackTrace {
	private List<String> stackLines;

	public List<String> getStackLines() {
		return stackLines;
	}


	public void setStackLines(List<String> stackLines) {
		this.stackLines = stackLines;
	}

	public StackTrace addLine(String line) {
		if(stackLines == null) {
			this.stackLines = new ArrayList<String>();
		}
		
		stackLines.add(line);
		return this;
	}
	
	public int size() {
		return (stackLines != null)? stackLines.size() : 0;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if(stackLines == null) {
			return builder.toString();
		}
		
		for(String stackLine : stackLines) {
			builder.append("\t").append(stackLine).append("\n");
		}
		
		return  builder.toString();
	}
	/**
	 * Line count and hash from the last hashCode run, used to skip recomputation.
	 */
	private int lineCountDuringLastHashCodeCompute = 0;
	private int cachedHashCode = 0;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		
		int sum = 0;
		if(stackLines != null){
			/*
			unless the stacktrace changed, no reason to recompute the current hash and return the old one
			*/
			if(lineCountDuringLastHashCodeCompute == stackLines.size() && cachedHashCode != 0) {
				return cachedHashCode;
			}

			for(String line : stackLines) {
				line = ParserUtil.removeLock(line);
				line = removeFrameComment(line);
				// Two lines hashing to 5 and 7 give a sum of 12 and a result of 31 * 1 + 12 = 43.
				// The int addition wraps on overflow.
				sum = sum + line.hashCode();
			}
		}
		
		result = prime * result + sum;
		cachedHashCode = result;
		lineCountDuringLastHashCodeCompute = (stackLines != null) ? stackLines.size() : 0;
		
		return result;
	}
	/**
	 * Cuts a line at the first "(Interpreted frame" or, failing that, at "(Compiled frame",
	 * dropping the marker and everything after it.
	 */
	private static String removeFrameComment(String line) {
		int interpretedIndex = line.indexOf("(Interpreted frame");
		if(-1 != interpretedIndex){
			return line.substring(0, interpretedIndex);
		}
		
		int compiledIndex = line.indexOf("(Compiled frame");
		if(-1 != compiledIndex){
			return line.substring(0, compiledIndex);
		}
		
		return line;
	}
	
	/** 
	 * Minimum percentage of matching lines for two stack traces to be almost equal
	 */
	private static final  float MATCHING_PERCENTAGE = 80;

	/**
	 *  Loosely compares two stack traces: lock lines must occur equally often and
	 *  at least MATCHING_PERCENTAGE of the other lines must match.
	 */
	public boolean isAlmostEquals(StackTrace s2) {

		try {
			// null thread stacks, treating them as equal
			if (this.getStackLines() == null && s2.getStackLines() == null) {
				return Boolean.TRUE;
			} else if (this.getStackLines() == null) {
				return Boolean.FALSE;
			} else if (s2.getStackLines() == null) {
				return Boolean.FALSE;
			}

			// A length gap above five, such as 12 lines against 18, rules out a match before any
			// line is compared.
			if ((Math.abs(this.getStackLines().size() - s2.getStackLines().size())) > 5) {
				return Boolean.FALSE;
			}

			Map<String, Boolean> s1StackMap = new HashMap<String, Boolean>();
			int s1LockCount = 0;
			for (String s1StackTraceLine : this.getStackLines()) {
				if (isLockLine(s1StackTraceLine)) {
					s1LockCount++;
				} else {
					s1StackMap.put(s1StackTraceLine, Boolean.TRUE);
				}
			}

			int matchingCount = 0;
			int s2LockCount = 0;
			for (String s2StackTraceLine : s2.getStackLines()) {
				if (isLockLine(s2StackTraceLine)) {
					s2LockCount++;
				} else {
					Boolean value = s1StackMap.get(s2StackTraceLine);
					if (value != null) {
						matchingCount++;
					}
				}
			}
			if (s1LockCount != s2LockCount) {
				return Boolean.FALSE;
			}

			// The percentage of this trace's distinct non-lock lines that reappear in s2, rounded,
			// so 8 of 10 gives 80 and passes. Each matching s2 line counts, so lines repeated in
			// s2 raise it. If this trace has only lock lines, the ratio is 0/0, which is NaN;
			// Math.round turns it into 0 and the check fails.
			float matchingPercentage = Math.round(((float) matchingCount / (float) s1StackMap.size()) * 100);
			if (matchingPercentage >= MATCHING_PERCENTAGE) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}

		} catch (Exception e) {
			return Boolean.FALSE;
		}
	}

	/**
	 * A marker counts only when it appears after the first character, because indexOf must be
	 * above 0. Any line with ">" after its first character qualifies.
	 */
	public static boolean isLockLine(String stackLine) {
		// this list is made exhaustive/inclusive rather than exclusive.
		if (stackLine.indexOf("waiting to lock <") > 0 || stackLine.indexOf("waiting on <") > 0
				|| stackLine.indexOf("waiting on ") > 0 || stackLine.indexOf("parking to wait for  <") > 0
				|| stackLine.indexOf("locked <") > 0 || stackLine.indexOf(" locked ") > 0 || stackLine.indexOf(">") > 0) {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	@Override
	public boolean equals(Object anotherStackTrace) {
		StackTrace s2 = (StackTrace) anotherStackTrace;
		
		if(this.getStackLines() == null && s2.getStackLines() == null ){
			return Boolean.TRUE;
		} else if(this.getStackLines() == null ){
			return Boolean.FALSE;
		} else if(s2.getStackLines() == null ){
			return Boolean.FALSE;
		}
		
		if(this.getStackLines().size() != s2.getStackLines().size()) {
			return Boolean.FALSE;
		}
		
		if(this.hashCode() == s2.hashCode()) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}
}
