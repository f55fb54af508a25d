/*
 * Immutable holder of two values of possibly different types, read through its public final
 * fields.
 */
package com.renvalor.heaphero.superpower.util;

public class Pair<K, V>
{
    public final K el0;
    public final V el1;

    public Pair(final K el0, final V el1)
    {
        this.el0 = el0;
        this.el1 = el1;
    }

}
