/*
 * Pairs any object with a nullable Float count and orders pairs by count, highest first, so
 * sorting a list puts the largest counts at the front.
 */
package com.renvalor.framework.entity;

public class AComparableDescObject<T> implements Comparable<AComparableDescObject> {
	public AComparableDescObject(T o, Float c) {
        object = o;
        count = c;
    }
 
    @Override
    public int compareTo(AComparableDescObject anotherObject) {
    	if (anotherObject == null)
    		return -1;
        
        // A null count is read as 0, so it ties with 0.0 and sorts after any positive count.
        float anotherObjectCount = anotherObject.getCount() != null ? anotherObject.getCount() : 0;
        float thisObjectCount = getCount() != null ? getCount() : 0;
        
        if (anotherObjectCount == thisObjectCount)
        	return 0;
        // Example: this 2.0 and other 5.0 give 1, so this sorts after the other.
        return thisObjectCount < anotherObjectCount ? 1 : -1;
    }
    public Float getCount() {
		return count;
	}
	public void setCount(Float count) {
		this.count = count;
	}
	public T getObject() {
		return object;
	}
	public void setObject(T object) {
		this.object = object;
	}

	private T object;
    private Float count;
}
