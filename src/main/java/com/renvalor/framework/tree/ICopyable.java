package com.renvalor.framework.tree;

/**
 * If any object wants to get a copy of itself, 
 * then implement this interface.
 * 
 *
 */
public interface ICopyable<E> {
	
	/**
	 * Make and return a copy of this object.
	 */
	public E copy();

}
