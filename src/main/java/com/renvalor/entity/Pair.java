/*
 * Adds no members of its own; it passes both values to the heaphero constructor, so all behaviour
 * lives there.
 */
package com.renvalor.entity;

/**
 * Two values in final public fields el0 and el1. It is the heaphero Pair under the name the GC
 * and fastthread code import, so one Pair class serves both.
 */
public class Pair<K, V> extends com.renvalor.heaphero.superpower.util.Pair<K, V> {

	public Pair(final K el0, final V el1) {
		super(el0, el1);
	}
}
