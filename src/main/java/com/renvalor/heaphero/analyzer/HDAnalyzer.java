/*
 * Common contract: each analyzer turns a heap dump into an untyped result.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.heaphero.entity.HeapDump;

public interface HDAnalyzer
{
    public Object analyze (HeapDump heapDump);
}
