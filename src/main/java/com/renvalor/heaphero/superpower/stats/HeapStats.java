/*
 * Holds heap-wide statistics for one parsed heap: public counters and layout settings that other
 * code fills in, totals derived from them, and per-generation sums over the per-class stats.
 * Report objects (histogram, boxed numbers, container stats, system properties) are built on first
 * call and cached. The constructor builds per-class stats and finds the referent field of
 * Finalizer, logging and continuing on failure. Bad-object clusters come from badObjs, and each
 * request advances a progress value that getProgressPercentageInReportingPhase combines with
 * progress from badObjs.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.collections.CID;
import com.renvalor.heaphero.superpower.collections.CollDescriptors;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JField;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;
import com.renvalor.util.ExceptionUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapStats {

	private static final Logger s_logger = LogManager.getLogger(HeapStats.class);

	public Heap heap;
	public Flags flags;
	public ClassStats[] classStatsList;
	public CollDescriptors collDescriptors;

	public byte pointerSize;
	public byte objHeaderSize;
	public byte objAlignment;

	public long numInstances;
	public long numPrimitiveArrays;
	public long numObjArrays;
	public long totalInstSize;
	public long totalPrimitiveArrSize;
	public long totalObjArrSize;
	public long numLiveObjs;
	public long totalLiveObjSize;
	public long unfinalizedObjsRetainedMemory;
	public List<ObjTreeNode.GCRoot> sortedAggrRoots;
	public List<ObjTreeNode.GCRoot> unfinalizedObjRoots;
	public DupStringStats dupStrings;
	public DupObjStats dupPrimitiveArrays;
	public DupObjStats dupOtherObjects;
	public final ObjClusterStats badObjs = new ObjClusterStats();

	public long expectedNarrowPtrHeapSize;

	/**
	 * Set to -1 when the Finalizer class or its referent field is absent, or when the lookup
	 * throws.
	 */
	public int finalizerReferentFieldIdx;

	private ObjHistogram objHistogram;
	private BoxedNumStats boxedNumbers;
	private BadContainerStats badCollections;
	private BadContainerStats badObjArrayStats;
	private BadContainerStats badPrimitiveArrayStats;

	private Map<String,String> systemProperties;

	private volatile int curProgressPercentage;
	/**
	 * Each problem kind gets an equal whole-number share; with three kinds this is 33, so three
	 * calls reach 99.
	 */
	private final int progressPercentageIncrement = 100/ProblemKind.values().length;

	/**
	 * Leaves heap and every other field unset, so methods that read them need those fields filled
	 * in first.
	 */
	public HeapStats() {
	}

	public HeapStats(Heap heap) {
		this.heap = heap;
		collDescriptors = new CollDescriptors(heap);
		try {
			// If any class throws, toArray never completes and classStatsList stays null.
			classStatsList = Arrays.stream(heap.classes)
					.map(clazz -> clazz.getClassStats())
					.toArray(size -> new ClassStats[size]);
		} catch (Exception e) {
			s_logger.error("Failed to gather classStats for all classes: " + ExceptionUtil.getDetails(e));
		}
		try {
			JClass finalizerClz = heap.getClassForName("java.lang.ref.Finalizer");
			if (finalizerClz != null) {
				finalizerReferentFieldIdx = finalizerClz.getLastDefinedFieldIdxForNameAsOption("referent").orElse(-1);
			} else {
				finalizerReferentFieldIdx = -1;
			}
		} catch (Exception e) {
			s_logger.error("Failed to int finalizerClz: " + ExceptionUtil.getDetails(e));
			finalizerReferentFieldIdx = -1;
		}
	}

	public long numAllObjs() {
		return numInstances + numPrimitiveArrays + numObjArrays;
	}

	public long numGarbageObjs() {
		return numAllObjs() - numLiveObjs;
	}

	public long totalObjSize() {
		return totalInstSize + totalPrimitiveArrSize + totalObjArrSize;
	}

	public long totalGarbageObjSize() {
		return totalObjSize() - totalLiveObjSize;
	}

	public int fixedPerObjectOvhd() {
		// Adds the bytes declared by java.lang.Object to the header size; e.g. a 12-byte header
		// and 0 field bytes give 12.
		int ovhd = objHeaderSize;
		JClass objectClz = heap.getClassForName("java.lang.Object");
		ovhd += objectClz.getSizeOfDeclaredFieldsInInstance();
		return ovhd;
	}

	public int numClasses() {
		return classStatsList.length;
	}

	public int numLiveObjsForGen(int gen) {
		// gen indexes each class's per-generation arrays, so it must be within their length.
		return Arrays.stream(classStatsList).mapToInt(cs -> cs.numLiveInstancesByGen[gen]).sum();
	}

	public int numGarbageObjsForGen(int gen) {
		return Arrays.stream(classStatsList).mapToInt(cs -> cs.numGarbageInstancesByGen[gen]).sum();
	}

	public int numAllObjsForGen(int gen) {
		return numLiveObjsForGen(gen) + numGarbageObjsForGen(gen);
	}
	public long liveObjSizeForGen(int gen) {
		return Arrays.stream(classStatsList).mapToLong(cs -> cs.liveShallowSizeByGen[gen]).sum();
	}

	public long garbageObjSizeForGen(int gen) {
		return Arrays.stream(classStatsList).mapToLong(cs -> cs.garbageShallowSizeByGen[gen]).sum();
	}

	public long allObjSizeForGen(int gen) {
		return liveObjSizeForGen(gen) + garbageObjSizeForGen(gen);
	}

	public ObjHistogram objHistogram()  {
		// Built from classStatsList on first call and reused afterwards; the other lazy getters
		// follow the same pattern.
		if (objHistogram == null) {
			objHistogram = new ObjHistogram(classStatsList);
		}
		return objHistogram;
	}

	public BoxedNumStats boxedNumbers() {
		if (boxedNumbers == null) {
			boxedNumbers = new BoxedNumStats(this);
		}
		return boxedNumbers;
	}

	public BadContainerStats badCollections() {
		if (badCollections == null) {
			badCollections = new BadContainerStats(classStatsList, ClassStats.Container.Type.COLL);
		}
		return badCollections;
	}

	public BadContainerStats badObjArrays() {
		if (badObjArrayStats == null) {
			badObjArrayStats = new BadContainerStats(classStatsList, ClassStats.Container.Type.OBJ_ARRAY);
		}
		return badObjArrayStats;
	}

	public BadContainerStats badPrimitiveArrays() {
		if (badPrimitiveArrayStats == null) {
			badPrimitiveArrayStats = new BadContainerStats(classStatsList, ClassStats.Container.Type.PRIM_ARRAY);
		}
		return badPrimitiveArrayStats;
	}

	public List<FinalObjCluster>[] getBadObjectClusters(ProblemKind problemKind, MemNumbers memNums, JFormatter f) {
		List<FinalObjCluster>[] retClusters = badObjs.getBadObjectClusters(problemKind, memNums, this, f);
		// Each completed request adds one kind's share to the running progress.
		curProgressPercentage += progressPercentageIncrement;
		return retClusters;
	}

	public Map<String,String> getSystemProperties() {
		if (systemProperties == null) {
			systemProperties = readSystemProperties(heap);
		}
		return systemProperties;
	}

	public synchronized int getProgressPercentageInReportingPhase() {
		// Adds the progress of the kind in progress, scaled to one kind's share. Example: with 4
		// kinds and 2 done (50), badObjs at 40 adds 10, giving 60.
		return curProgressPercentage + badObjs.getProgressPercentageInReportingPhase()/ProblemKind.values().length;
	}

	/**
	 * Finds a static field named props or systemProperties on java.lang.System and reads it as a
	 * map descriptor, keeping only pairs whose key and value are both objects read as strings.
	 * Each failure prints a warning and returns the map as it stands; the caller caches even an
	 * empty result.
	 */
	private Map<String,String> readSystemProperties(Heap heap) {
		JClass sysClazz = heap.getClassForName("java.lang.System");
		JField[] staticFields = sysClazz.getStaticFields();

		JObject sysProps = null;
		Map<String,String> result = new HashMap<>();

		for (int i = 0; i < staticFields.length; i++) {
			JField field = staticFields[i];
			if (field.name.equals("props") || field.name.equals("systemProperties")) {
				// The static field array and the static value array are indexed in parallel.
				JThing sysPropsThing = sysClazz.getStaticFieldValues()[i];
				if (sysPropsThing instanceof JObject == false) {
					System.err.println("Warning: unresolvable object in java.lang.System.props");
					return result;
				}
				sysProps = (JObject) sysClazz.getStaticFieldValues()[i];
				break;
			}
		}

		if (sysProps == null) {
			System.err.println("Warning: field 'props' in java.lang.System class not found");
			return result;
		}

		CID sysPropsCID = collDescriptors.getCollInstanceDesc(sysProps, sysProps.readFields());
		if (sysPropsCID == null) {
			System.err.println("Warning: could not read java.lang.System.props contents");
			return result;
		}
		// visited-object checks are turned off while the properties map is read
		heap.objTable.setObjVisitedChecks(false);
		// The cast relies on the descriptor for the properties object being a map descriptor.
		CID.Map sysPropsMapCID = (CID.Map) sysPropsCID;
		StringReader sr = heap.stringReader;
		sysPropsMapCID.foreach((key,value) -> {
			if (key instanceof JObject  &&  value instanceof JObject) {
				result.put(sr.readString((JObject) key), sr.readString((JObject) value));
			}
		}, implObj -> {});
		heap.objTable.setObjVisitedChecks(true);
		return result;
	}
}
