/*
 * Sorts the dump's object units by their natural order, then returns at most the first 25 of them.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.ObjectUnit;

import java.util.Collections;
import java.util.List;

public class HistogramAnalyzer extends BaseHDAnalyzer
{
    public static final int HISTOGRAM_ITEM_COUNT = 25;

    public Object doAnalyze (HeapDump heapDump)
    {
	// Sorts the heap dump's own list in place, so every later reader of getObjectUnits sees the
	// new order.
	Collections.sort (heapDump.getObjectUnits ());

	int itemCount = Math.min (HISTOGRAM_ITEM_COUNT, heapDump.getObjectUnits ().size ());
	// A view of the sorted list rather than a copy. With 10 units, all 10 are returned; with 1000,
	// only the first 25 are.
	List<ObjectUnit> topObjectsBySize = heapDump.getObjectUnits ().subList (0, itemCount);

	return topObjectsBySize;
    }
}
