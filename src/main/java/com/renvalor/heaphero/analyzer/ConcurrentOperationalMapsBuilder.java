/*
 * Builds two lookup maps from a heap dump's object units in parallel: address to memory unit, and
 * referenced address to the list of units whose references point at that address.
 * buildOperationalMaps cuts the object list into chunks and runs one job per chunk on the shared
 * static executor. Each job fills chunk-local maps, and combineResult then merges every job's
 * OperationalMaps into the instance fields on the calling thread. The getters return null until
 * buildOperationalMaps has run, and each new call replaces both maps.
 */
package com.renvalor.heaphero.analyzer;

import com.google.common.collect.Lists;
import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.Job;
import com.renvalor.framework.executor.JobResult;
import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.heaphero.entity.Field;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConcurrentOperationalMapsBuilder
{
    protected final static Logger s_logger = LogManager.getLogger (ConcurrentOperationalMapsBuilder.class);

    /**
     * Static, so every instance of this builder shares the same pool of workers.
     */
    private static FastThreadExecutor executor = new FastThreadExecutor ("OperationalMapsBuilder", 40, 200, 100);
    
    /**
     * Carries one job's chunk-local maps back through JobResult; combineResult reads both fields
     * directly.
     */
    private class OperationalMaps
    {
	protected Map<String, MemoryUnit> jobMemoryUnitMap;
	protected Map<String, List<MemoryUnit>> jobReferenceMap;

	public OperationalMaps (Map<String, MemoryUnit> memoryUnitMap, Map<String, List<MemoryUnit>> referenceMap)
	{
	    jobMemoryUnitMap = memoryUnitMap;
	    jobReferenceMap = referenceMap;
	}
    }

    protected Map<String, MemoryUnit> memoryUnitMap;
    protected Map<String, List<MemoryUnit>> referenceMap;

    /**
     * Runs in three steps (partition, execute, merge) and returns only after merging, so the
     * getters can be read straight after it.
     */
    public void buildOperationalMaps (HeapDump heapDump)
    {
	// Fresh maps on every call, so results from an earlier dump are dropped.
	referenceMap = new HashMap<String, List<MemoryUnit>> ();
	memoryUnitMap = new HashMap<String, MemoryUnit> ();

	List<ObjectUnit> objectUnits = heapDump.getObjectUnits ();

	// A dump without an object list leaves both maps empty rather than null.
	if (objectUnits == null)
	{
	    return;
	}

	List<OperationalMapBuilderJob> jobs = buildJobs (objectUnits);

	MemoryProfiler.printMemoryUsage ("Concurrent Operational Maps builder Jobs built");

	// Waits for the jobs' results, passing the same 180000 limit the orchestrator names
	// OPERATIONAL_MAP_TIMEOUT_PERIOD.
	List<JobResult> jobResults = executor.executeJobs (jobs, 180000);

	MemoryProfiler.printMemoryUsage ("Concurrent Operational Maps builder Job results obtained");

	combineResult (jobResults);

	MemoryProfiler.printMemoryUsage ("Concurrent Operational Maps builder Job results combined");
    }

    /**
     * On a duplicate address, putAll lets the later job's unit win. The first job that has a given
     * referenced address donates its list, and later jobs' lists are appended to that same list
     * object. A failed, null or wrongly typed result throws here, is logged, and its whole chunk
     * is left out of both maps.
     */
    private void combineResult (List<JobResult> jobResults)
    {
	for (JobResult jobResult : jobResults)
	{
	    try
	    {
		OperationalMaps operationalMaps = (OperationalMaps) jobResult.getResult ();
		memoryUnitMap.putAll (operationalMaps.jobMemoryUnitMap);
		Set<String> referenceKeys = operationalMaps.jobReferenceMap.keySet ();

		for (String key : referenceKeys)
		{
		    List<MemoryUnit> references = referenceMap.get (key);

		    if (references == null)
		    {
			referenceMap.put (key, operationalMaps.jobReferenceMap.get (key));
		    }
		    else // need not worry about concurrent modifications
		    {
			List<MemoryUnit> jobReferences = operationalMaps.jobReferenceMap.get (key);
			references.addAll (jobReferences);
			referenceMap.put (key, references);
		    }
		}
	    }
	    catch (Exception e)
	    {
		s_logger.error ("Failed to get result: " + ExceptionUtil.getDetails (e));
	    }
	}
    }

    /**
     * Default chunk size. For example, 600000 object units give jobs of 250000, 250000 and 100000.
     */
    public static final int OBJECT_UNIT_COUNT = 250000;

    private int objectUnitCount = OBJECT_UNIT_COUNT;

    /**
     * Guava's Lists.partition returns consecutive sublists of the requested size, with a shorter
     * last one. They are views, so each job reads the heap dump's own list.
     */
    private List<OperationalMapBuilderJob> buildJobs (List<ObjectUnit> objectUnits)
    {
	List<List<ObjectUnit>> partionedObjectUnits = Lists.partition (objectUnits, getObjectUnitCount ());

	List<OperationalMapBuilderJob> jobs = new ArrayList<OperationalMapBuilderJob> ();

	for (List<ObjectUnit> list : partionedObjectUnits)
	{
	    jobs.add (new OperationalMapBuilderJob (list));
	}

	return jobs;
    }

    private int getObjectUnitCount ()
    {
	return objectUnitCount;
    }

    /**
     * Must be positive, or Lists.partition throws IllegalArgumentException. It only affects calls
     * to buildOperationalMaps made after it.
     */
    public void setObjectUnitCount (int objectUnitCount)
    {
	this.objectUnitCount = objectUnitCount;
    }

    public Map<String, MemoryUnit> getMemoryUnitMap ()
    {
	return memoryUnitMap;
    }

    public Map<String, List<MemoryUnit>> getReferenceMap ()
    {
	return referenceMap;
    }

    private class OperationalMapBuilderJob extends Job
    {
	private List<ObjectUnit> objectUnits;

	public OperationalMapBuilderJob (List<ObjectUnit> objectUnits)
	{
	    this.objectUnits = objectUnits;
	}

	public String toString ()
	{
	    int count = (objectUnits != null) ? objectUnits.size () : 0;

	    return count + " object units";
	}


	/**
	 * Records every unit of its chunk by address. For each reference field, it also adds the unit
	 * to the list kept under the referenced address, so a unit that points at one address through
	 * two fields is listed twice.
	 */
	public OperationalMaps doWork () throws Exception
	{
	    if (objectUnits == null)
	    {
		return null;
	    }

	    Map<String, MemoryUnit> jobMemoryUnitMap = new HashMap<String, MemoryUnit> ();
	    Map<String, List<MemoryUnit>> jobReferenceMap = new HashMap<String, List<MemoryUnit>> ();

	    for (MemoryUnit objectUnit : objectUnits)
	    {
		try
		{
		    // Done before the reference check, so units without references are still findable by
		    // address. A repeated address in the chunk keeps the last unit.
		    jobMemoryUnitMap.put (objectUnit.getAddress (), objectUnit);

		    List<Field> references = objectUnit.getReferences ();

		    if (references == null)
		    {
			continue;
		    }

		    for (Field reference : references)
		    {
			List<MemoryUnit> referencingMemoryUnits = jobReferenceMap.get (reference.getAddress ());

			if (referencingMemoryUnits == null)
			{
			    referencingMemoryUnits = new ArrayList<MemoryUnit> ();
			    jobReferenceMap.put (reference.getAddress (), referencingMemoryUnits);
			}

			referencingMemoryUnits.add (objectUnit);
		    }
		}
		catch (Exception e)
		{
		    s_logger.error ("Failed to build Operational Map element" + ExceptionUtil.getBriefDetails (e));
		}
	    }

	    return new OperationalMaps (jobMemoryUnitMap, jobReferenceMap);
	}
    }
}
