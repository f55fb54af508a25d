/*
 * A call-tree entry: one stack line plus how many times it was counted. It has value equality over
 * both fields and a copy method for duplicating entries.
 */
package com.renvalor.fastthread.entity;

public class CallTreeLine {
	private String stackLine;
	private int count;
	
	@Override
	public String toString() {
		return stackLine + ", " + count;
	}
	
	 @Override
	    public int hashCode() {
	        // Combines count, then stackLine. With count 2 and a null line: 31*1+2 = 33, then
	        // 31*33+0 = 1023. Because count is part of the hash, incrementCount or setCount
	        // changes it, so an entry must not be mutated while it is a key in a hash-based set or
	        // map.
	        final int prime = 31;
	        int result = 1;
	        result = prime * result + count;
	        result = prime * result
	                + ((stackLine == null) ? 0 : stackLine.hashCode());
	        return result;
	    }
	 
	    @Override
	    public boolean equals(Object obj) {
	        if (this == obj) return true;
	        if (obj == null) return false;
	        if (getClass() != obj.getClass()) return false;
	        CallTreeLine other = (CallTreeLine) obj;
	        if (count != other.count) return false;
	        if (stackLine == null) {
	            if (other.stackLine != null) return false;
	        } else if (!stackLine.equals(other.stackLine)) return false;
	        return true;
	    }
	 
	    public CallTreeLine(String stackLine) {
	        this.stackLine = stackLine;
	    }
	    
	    public CallTreeLine copy() {
	    	// Builds a new instance with the same line and count, so incrementing the copy leaves
	    	// this one unchanged.
	    	CallTreeLine clone = new CallTreeLine(this.stackLine, this.count);
	    	return clone;
	    }
    
	public CallTreeLine(String stackLine, int count) {
		super();
		this.stackLine = stackLine;
		this.count = count;
	}
	
	public void incrementCount() {
		count++;
	}

	public String getStackLine() {
		return stackLine;
	}
	public void setStackLine(String stackLine) {
		this.stackLine = stackLine;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}

}
