/*
 * Pairs one blocker thread with the threads it blocks. It builds a comma-separated text of the
 * blocked threads using an HTML reporter spacer, and compares pairs by blocker identity plus
 * blocked-thread membership.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BlockerBlocked {
	private FThread blocker;
	private List<FThread> blockeds;

	public BlockerBlocked() {}

	public BlockerBlocked(FThread blocker, FThread blocked) {
		this.blocker = blocker;
		addBlockedThread(blocked);
	}
	
	public BlockerBlocked(FThread blocker, List<FThread> blockeds) {
		this.blocker = blocker;
		this.blockeds = blockeds;
	}

	/**
	 * The blocked list is null after the no-argument constructor, and this creates it on the first
	 * add.
	 */
	public void addBlockedThread(FThread t) {
		if(blockeds == null){
			blockeds = new ArrayList<FThread>();
		}
		blockeds.add(t);
	}

	public FThread getBlocker() {
		return blocker;
	}

	public void setBlocker(FThread blocker) {
		this.blocker = blocker;
	}

	public List<FThread> getBlockeds() {
		return blockeds;
	}

	public void setBlockeds(List<FThread> blockeds) {
		this.blockeds = blockeds;
	}
	
	/**
	 * Joins the threads by their toString with ", " and then FastThreadHTMLReporter.SPACE between
	 * neighbours and nothing after the last: threads A and B give A, ", ", SPACE, B. A null list
	 * gives an empty builder.
	 */
	public StringBuilder toBlockedsString() {
		StringBuilder builder = new StringBuilder();
		if(blockeds == null){
			return builder;
		}

		Iterator<FThread> iterator = blockeds.iterator() ;
		while (iterator.hasNext()) {
			builder.append(iterator.next());
			if(iterator.hasNext()){
				builder.append(", ");
				builder.append(FastThreadHTMLReporter.SPACE) ;
			}
		}
		return builder;
	}
	
	@Override
	public boolean equals(Object obj){
		if(!(obj instanceof BlockerBlocked)){
			return Boolean.FALSE;
		}
		BlockerBlocked otherObj = (BlockerBlocked) obj;
		
		// The blocker is compared with != rather than equals, so only the very same FThread object
		// matches.
		if(blocker != otherObj.getBlocker()){
			return Boolean.FALSE;
		}
		
		int anotherObjBlockedSize = otherObj.getBlockeds()!= null ? otherObj.getBlockeds().size() : 0;
		int blockedSize = blockeds != null ? blockeds.size() : 0;
		
		if(blockedSize != anotherObjBlockedSize){
			return Boolean.FALSE;
		}
		// Null and empty blocked lists count as equal. Past this point both lists are non-null and
		// the same size, so each thread is checked with contains and order is ignored.
		if(blockedSize == 0 && anotherObjBlockedSize == 0){
			return Boolean.TRUE;
		}
		
		for(FThread blockedThread : blockeds){
			if(!otherObj.getBlockeds().contains(blockedThread)){
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
}
