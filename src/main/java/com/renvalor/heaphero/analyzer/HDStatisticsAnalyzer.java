/*
 * Sums counts and sizes over a heap dump's class, object and root units in one pass each, and
 * groups object units by class name into ObjectStatistics. The result is returned as HDStatistics.
 * totalHeapSize adds the sizes of all three unit kinds. The totals are instance fields and never
 * reset, so one instance should analyze a single dump; a second doAnalyze would add to the earlier
 * totals.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.heaphero.entity.ClassUnit;
import com.renvalor.heaphero.entity.HDStatistics;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectStatistics;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.heaphero.entity.RootUnit;
import com.renvalor.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HDStatisticsAnalyzer extends BaseHDAnalyzer
{
    long totalClassCount = 0;
    long totalGCRootCount = 0;
    long totalObjectCount = 0;
    long totalHeapSize = 0;
    long totalThreadCount = 0;

    Map<String, ObjectStatistics> objectStats = new HashMap<String, ObjectStatistics> ();

    /**
     * Returns null for a null dump. Otherwise it expects the class, object and root lists to be
     * non-null, since each is iterated directly.
     */
    public Object doAnalyze (HeapDump heapDump)
    {
	if (heapDump == null)
	{
	    return null;
	}

	computeClassUnitStats (heapDump.getClassUnits ().iterator ());
	computeObjectUnitStats (heapDump.getObjectUnits ().iterator (), heapDump);
	computeRootUnitStats (heapDump.getRootUnits ().iterator ());

	HDStatistics hdStatistics = new HDStatistics (totalObjectCount, totalClassCount, totalHeapSize, totalGCRootCount, totalThreadCount);
	hdStatistics.setObjectStats (objectStats);

	return hdStatistics;
    }

    private void computeClassUnitStats (Iterator<ClassUnit> iterator)
    {
	while (iterator.hasNext ())
	{
	    MemoryUnit memoryUnit = iterator.next ();

	    totalHeapSize += memoryUnit.getSize ();
	    totalClassCount++;
	}
    }

    private void computeObjectUnitStats (Iterator<ObjectUnit> iterator, HeapDump heapDump)
    {
	while (iterator.hasNext ())
	{
	    MemoryUnit memoryUnit = iterator.next ();

	    totalHeapSize += memoryUnit.getSize ();
	    totalObjectCount++;

	    // Objects whose class ids resolve to the same name share one ObjectStatistics entry. For
	    // example, two String objects of 24 and 40 give a size of 64 and a count of 2.
	    String className = heapDump.getClassName (memoryUnit.getClassId ());

	    ObjectStatistics objectStat = objectStats.get (className);

	    if (objectStat == null)
	    {
		// The entry's type is taken from the first object seen for that class name.
		objectStat = new ObjectStatistics (className, memoryUnit.getType ());
		objectStats.put (className, objectStat);
	    }

	    objectStat.addSize (memoryUnit.getSize ());
	    objectStat.incrementCount ();
	}
    }

    private void computeRootUnitStats (Iterator<RootUnit> iterator)
    {
	while (iterator.hasNext ())
	{
	    MemoryUnit memoryUnit = iterator.next ();

	    totalHeapSize += memoryUnit.getSize ();
	    totalGCRootCount++;

	    // The cast holds because the iterator yields RootUnit.
	    RootUnit rootUnit = (RootUnit) memoryUnit;

	    // The substring test is case-sensitive. A root type such as "thread object" counts toward
	    // totalThreadCount, but one spelled only with "Thread" does not.
	    if (StringUtil.isValid (rootUnit.getRootUnitType ()) && rootUnit.getRootUnitType ().contains ("thread"))
	    {
		totalThreadCount++;
	    }
	}
    }
}
