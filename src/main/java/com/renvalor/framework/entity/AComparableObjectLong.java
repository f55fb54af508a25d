/*
 * Pairs an object with a primitive long count and orders pairs by count, largest first; the count
 * can never be null, so no zero fallback is needed.
 */
package com.renvalor.framework.entity;

public class AComparableObjectLong<T> implements Comparable<AComparableObjectLong> {
	public AComparableObjectLong(T o, long c) {
        object = o;
        count = c;
    }
 
    @Override
    public int compareTo(AComparableObjectLong anotherObject) {
    	if (anotherObject == null)
    		return -1;
        
        long anotherObjectCount = anotherObject.getCount();
        long thisObjectCount = getCount();
        
        if (anotherObjectCount == thisObjectCount)
        	return 0;
        // Example: this 10 and other 4 return -1, so 10 precedes 4; equal counts return 0.
        return thisObjectCount > anotherObjectCount ? -1 : 1;
    }
    @Override
	public String toString() {
		return "AComparableObjectLong [object=" + object + ", count=" + count + "]";
	}
	public long getCount() {
		return count;
	}
	public void setCount(long count) {
		this.count = count;
	}
	public T getObject() {
		return object;
	}
	public void setObject(T object) {
		this.object = object;
	}

	private T object;
    private long count;

}
