/*
 * Runs heap-dump analysis in two phases. orchestrate computes statistics on the caller's thread,
 * stores them in a new HDAnalysisResult, submits the rest as one job, and returns that same result
 * object at once. The job builds the operational maps through ConcurrentOperationalMapsBuilder2,
 * then feeds them to the shallow-object and accumulation-point analyzers, which write their graphs
 * into the shared result. pickupResult must follow orchestrate on the same instance, because it
 * waits on the future stored there. The sequential buildOperationalMaps is a separate path that
 * lists each referrer once per referenced address.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.framework.executor.FastThreadExecutor;
import com.renvalor.framework.executor.Job;
import com.renvalor.framework.executor.JobResult;
import com.renvalor.framework.executor.TimerFutureTask;
import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.heaphero.entity.Field;
import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.heaphero.entity.HDStatistics;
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

public class HDAnalysisOrchestrator
{
    protected final static Logger s_logger = LogManager.getLogger (HDAnalysisOrchestrator.class);

    /**
     * Filled by buildOperationalMapsConcurrently inside the background job, then read by both
     * analyzers.
     */
    protected Map<String, MemoryUnit> memoryUnitMap;
    protected Map<String, List<MemoryUnit>> referenceMap;

    private HeapDump heapDump;
    private HDAnalysisResult result;
    /**
     * Set by asynchOrchestrate; pickupResult waits on it.
     */
    private TimerFutureTask futureResult;

    public static final long TIMEOUT_PERIOD = 360000;
    public static final long OPERATIONAL_MAP_TIMEOUT_PERIOD = 180000;


    /**
     * The returned object already holds the class dictionary inverse and the statistics. The graph
     * fields are filled later by the background job, so the caller should use pickupResult for the
     * finished result.
     */
    public HDAnalysisResult orchestrate (HeapDump heapDump) throws Exception
    {
	this.heapDump = heapDump;

	result = new HDAnalysisResult ();

	result.setClassDictionaryInverse (heapDump.getClassDictionaryInverse ());

	// compute statistics on the caller's thread
	HDAnalyzer analyzer = new HDStatisticsAnalyzer ();
	HDStatistics stats = (HDStatistics) analyzer.analyze (heapDump);
	result.setStatistics (stats);

	// Must come after setStatistics, because the job later reads the heap size from
	// result.getStatistics().
	asynchOrchestrate ();

	return result;
    }

    /**
     * Static, so background jobs from every orchestrator share one pool.
     */
    private static FastThreadExecutor executor = new FastThreadExecutor ("HDWorker", 20, 80, 100);

    private void asynchOrchestrate ()
    {
	OrchestratePart2Job job = new OrchestratePart2Job ();

	futureResult = executor.dropJobToExecutor (job);
    }

    /**
     * Blocks with the TIMEOUT_PERIOD limit. Any failure, including the job not finishing in time,
     * is logged and turns into a null return.
     */
    public HDAnalysisResult pickupResult () throws Exception
    {
	try
	{
	    JobResult jobResult = executor.getResult (futureResult, TIMEOUT_PERIOD);

	    return (HDAnalysisResult) jobResult.getResult ();
	}
	catch (Exception e)
	{
	    s_logger.error ("Failed to pickup asychronous result: " + ExceptionUtil.getDetails (e));
	}

	return null;
    }

    private class OrchestratePart2Job extends Job
    {
	public OrchestratePart2Job ()
	{
	}

	public HDAnalysisResult doWork () throws Exception
	{
	    return orchestratePart2 ();
	}
    }

    /**
     * Exceptions are caught, so the result is returned holding whatever was set before the
     * failure. For example, if the accumulation analysis throws, the shallow-size graphs are still
     * present.
     */
    public HDAnalysisResult orchestratePart2 ()
    {
	try
	{
	    MemoryProfiler.printMemoryUsage ("Asynchornous Heap Dump Analysis started");

	    buildOperationalMapsConcurrently (heapDump);

	    MemoryProfiler.printMemoryUsage ("Operational Maps built");

	    ShallowObjectsAnalyzer shallowObjectsAnalyzer = new ShallowObjectsAnalyzer (memoryUnitMap, referenceMap);
	    Map<ObjectUnit, NetworkGraph<MemoryUnit>> shallowSizeGraphs = (Map<ObjectUnit, NetworkGraph<MemoryUnit>>) shallowObjectsAnalyzer.analyze (heapDump);
	    result.setShallowSizeGraphs (shallowSizeGraphs);

	    MemoryProfiler.printMemoryUsage ("Asynchornous Heap Dump Analysis 50% completed");

	    // The heap size comes from the statistics set in orchestrate, so this step relies on
	    // orchestrate having run first.
	    AccumulationPointsAnalyzer accumulationPointsAnalyzer = new AccumulationPointsAnalyzer (memoryUnitMap, referenceMap, result.getStatistics ().getHeapSize ());
	    Map<ObjectUnit, NetworkGraph<MemoryUnit>> accumulationPointsGraph = (Map<ObjectUnit, NetworkGraph<MemoryUnit>>) accumulationPointsAnalyzer.analyze (heapDump);
	    result.setAccumulationPointsGraphs (accumulationPointsGraph);

	    MemoryProfiler.printMemoryUsage ("Asynchornous Heap Dump Analysis completed");
	}
	catch (Exception e)
	{
	    s_logger.error ("orchestratePart2 failed because: " + ExceptionUtil.getDetails (e));
	}

	return result;
    }

    /**
     * Overwrites both map fields with the builder's maps. After this, the fields hold the
     * builder's map objects rather than copies made here.
     */
    public void buildOperationalMapsConcurrently (HeapDump heapDump)
    {
	ConcurrentOperationalMapsBuilder2 builder = new ConcurrentOperationalMapsBuilder2 ();
	builder.buildOperationalMaps (heapDump);
	referenceMap = builder.getReferenceMap ();
	memoryUnitMap = builder.getMemoryUnitMap ();
    }

    /**
     * Single-threaded alternative. Each call rebuilds both maps, and with no object list they stay
     * empty.
     */
    public void buildOperationalMaps (HeapDump heapDump)
    {
	referenceMap = new HashMap<String, List<MemoryUnit>> ();
	memoryUnitMap = new HashMap<String, MemoryUnit> ();

	List<ObjectUnit> objectUnits = heapDump.getObjectUnits ();

	if (objectUnits == null)
	{
	    return;
	}

	long counter = 0;

	for (MemoryUnit objectUnit : objectUnits)
	{
	    try
	    {
		counter++;

		// Registered before the references are checked, so units without references are still in
		// the address map.
		memoryUnitMap.put (objectUnit.getAddress (), objectUnit);

		List<Field> references = objectUnit.getReferences ();

		if (references == null)
		{
		    continue;
		}

		for (Field reference : references)
		{
		    List<MemoryUnit> referencingMemoryUnits = referenceMap.get (reference.getAddress ());

		    if (referencingMemoryUnits == null)
		    {
			referencingMemoryUnits = new ArrayList<MemoryUnit> ();
			referenceMap.put (reference.getAddress (), referencingMemoryUnits);
		    }

		    // an object may reference the same address through several fields;
		    // record it only once per referenced address
		    if (! referencingMemoryUnits.contains (objectUnit))
		    {
			referencingMemoryUnits.add (objectUnit);
		    }
		}
	    }
	    catch (Exception e)
	    {
		s_logger.error ("Failed to build Operational Map element" + ExceptionUtil.getBriefDetails (e));
	    }
	}
    }

    public Map<String, MemoryUnit> getMemoryUnitMap ()
    {
	return memoryUnitMap;
    }

    public Map<String, List<MemoryUnit>> getReferenceMap ()
    {
	return referenceMap;
    }
}
