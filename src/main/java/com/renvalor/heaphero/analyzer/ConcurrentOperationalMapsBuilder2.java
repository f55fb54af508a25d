/*
 * Builds the same two maps as ConcurrentOperationalMapsBuilder, but splits the work another way.
 * The address map comes from chunked jobs, while the referenced-address map comes from one job
 * over the whole object list. Both kinds of job are handed to the shared static executor before
 * any result is awaited, so they can run together. The address results are merged first, then the
 * reference job's map replaces the referenceMap field wholesale.
 * HDAnalysisOrchestrator.buildOperationalMapsConcurrently uses this class, reads both maps through
 * the getters, and then passes them to its analyzers.
 */
package com.renvalor.heaphero.analyzer;

import com.google.common.collect.Lists;
import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.Job;
import com.renvalor.framework.executor.JobResult;
import com.renvalor.framework.executor.TimerFutureTask;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConcurrentOperationalMapsBuilder2
{
    protected final static Logger s_logger = LogManager.getLogger (ConcurrentOperationalMapsBuilder2.class);

    /**
     * Static and shared by every instance; it is created with the same name and arguments as the
     * executor in ConcurrentOperationalMapsBuilder.
     */
    private static FastThreadExecutor executor = new FastThreadExecutor ("OperationalMapsBuilder", 40, 200, 100);
    
    protected Map<String, MemoryUnit> memoryUnitMap;
    protected Map<String, List<MemoryUnit>> referenceMap;

    public void buildOperationalMaps (HeapDump heapDump)
    {
	// Both maps start empty on each call. If the reference job fails, referenceMap stays this
	// empty map.
	referenceMap = new HashMap<String, List<MemoryUnit>> ();
	memoryUnitMap = new HashMap<String, MemoryUnit> ();

	List<ObjectUnit> objectUnits = heapDump.getObjectUnits ();

	// With no object list, no jobs are created and both maps stay empty.
	if (objectUnits == null)
	{
	    return;
	}

	List<MemoryUnitMapBuilderJob> jobs = buildMemoyUnitMapJobs (objectUnits);

	MemoryProfiler.printMemoryUsage ("Memory Unit Maps builder Jobs built");

	ReferenceMapBuilderJob job = buildReferenceMapJob (objectUnits);

	MemoryProfiler.printMemoryUsage ("Reference Maps builder Jobs built");

	// Only submits the jobs; the returned futures are collected later in
	// combineMemoryUnitJobResults.
	List<TimerFutureTask> futureTasks = executor.dropJobsToExecutor (jobs);

	MemoryProfiler.printMemoryUsage ("Memory Unit Maps builder Jobs execution started");

	// Submitted before any waiting starts, so the single reference job overlaps with the chunked
	// address jobs.
	TimerFutureTask futureTask = executor.dropJobToExecutor (job);

	MemoryProfiler.printMemoryUsage ("Reference Maps builder Jobs execution started");

	// Waits on the address jobs first while the reference job keeps running. Its result is only
	// awaited afterwards.
	combineMemoryUnitJobResults (futureTasks);

	MemoryProfiler.printMemoryUsage ("Memory Unit Maps builder Job results combined");

	combineReferenceMapJobResults (futureTask);

	MemoryProfiler.printMemoryUsage ("Reference Maps builder Jobs combined");
    }

    /**
     * Replaces the field with the map the reference job built, without merging. On failure, the
     * exception is logged and the empty map from buildOperationalMaps remains.
     */
    private void combineReferenceMapJobResults (TimerFutureTask futureTask)
    {
	try
	{
	    JobResult jobResult = executor.getResult (futureTask, 180000);
	    referenceMap = (Map<String, List<MemoryUnit>>) jobResult.getResult ();
	}
	catch (Exception e)
	{
	    s_logger.error ("Failed to get result: " + ExceptionUtil.getDetails (e));
	}
    }

    private ReferenceMapBuilderJob buildReferenceMapJob (List<ObjectUnit> objectUnits)
    {
	return new ReferenceMapBuilderJob (objectUnits);
    }

    /**
     * Merges chunk maps in result order, so on a duplicate address the later chunk's unit wins. A
     * failed or null result is logged and its chunk is missing from memoryUnitMap.
     */
    private void combineMemoryUnitJobResults (List<TimerFutureTask> futureTasks)
    {
	List<JobResult> jobResults = executor.getResults (futureTasks, 180000);

	for (JobResult jobResult : jobResults)
	{
	    try
	    {
		Map<String, MemoryUnit> jobMemoryUnitMap = (Map<String, MemoryUnit>) jobResult.getResult ();
		memoryUnitMap.putAll (jobMemoryUnitMap);

		// need not worry about concurrent modifications
	    }
	    catch (Exception e)
	    {
		s_logger.error ("Failed to get result: " + ExceptionUtil.getDetails (e));
	    }
	}
    }

    /**
     * Default chunk size for the address jobs only. For example, 600000 units give three address
     * jobs plus the one reference job.
     */
    public static final int OBJECT_UNIT_COUNT = 250000;

    private int objectUnitCount = OBJECT_UNIT_COUNT;

    private List<MemoryUnitMapBuilderJob> buildMemoyUnitMapJobs (List<ObjectUnit> objectUnits)
    {
	List<List<ObjectUnit>> partionedObjectUnits = Lists.partition (objectUnits, getObjectUnitCount ());

	List<MemoryUnitMapBuilderJob> jobs = new ArrayList<MemoryUnitMapBuilderJob> ();

	for (List<ObjectUnit> list : partionedObjectUnits)
	{
	    jobs.add (new MemoryUnitMapBuilderJob (list));
	}

	return jobs;
    }

    private int getObjectUnitCount ()
    {
	return objectUnitCount;
    }

    /**
     * Must be positive, since Lists.partition throws IllegalArgumentException otherwise.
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

    private class MemoryUnitMapBuilderJob extends Job
    {
	private List<ObjectUnit> objectUnits;

	public MemoryUnitMapBuilderJob (List<ObjectUnit> objectUnits)
	{
	    this.objectUnits = objectUnits;
	}

	public String toString ()
	{
	    int count = (objectUnits != null) ? objectUnits.size () : 0;

	    return count + " object units";
	}


	/**
	 * Only maps addresses; references are ignored here because ReferenceMapBuilderJob handles them
	 * over the full list.
	 */
	public Map<String, MemoryUnit> doWork () throws Exception
	{
	    if (objectUnits == null)
	    {
		return null;
	    }

	    Map<String, MemoryUnit> jobMemoryUnitMap = new HashMap<String, MemoryUnit> ();

	    for (MemoryUnit objectUnit : objectUnits)
	    {
		try
		{
		    // Within a chunk, a repeated address keeps the last unit.
		    jobMemoryUnitMap.put (objectUnit.getAddress (), objectUnit);
		}
		catch (Exception e)
		{
		    s_logger.error ("Failed to build Operational Map element" + ExceptionUtil.getBriefDetails (e));
		}
	    }

	    return jobMemoryUnitMap;
	}
    }

    private class ReferenceMapBuilderJob extends Job
    {
	private List<ObjectUnit> objectUnits;

	public ReferenceMapBuilderJob (List<ObjectUnit> objectUnits)
	{
	    this.objectUnits = objectUnits;
	}

	public String toString ()
	{
	    int count = (objectUnits != null) ? objectUnits.size () : 0;

	    return count + " object units";
	}


	/**
	 * Walks the whole object list on one worker, so no merging of reference lists is needed. Each
	 * reference field adds its owner once to the list under the referenced address.
	 */
	public Map<String, List<MemoryUnit>> doWork () throws Exception
	{
	    if (objectUnits == null)
	    {
		return null;
	    }

	    Map<String, List<MemoryUnit>> jobReferenceMap = new HashMap<String, List<MemoryUnit>> ();

	    for (MemoryUnit objectUnit : objectUnits)
	    {
		try
		{
		    List<Field> references = objectUnit.getReferences ();

		    // A unit without references contributes nothing to this map.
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

	    return jobReferenceMap;
	}
    }
}
