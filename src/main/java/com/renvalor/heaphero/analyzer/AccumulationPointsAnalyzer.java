/*
 * Sorts every object unit in a heap dump by childrenSizeSum after computing its child sizes over
 * three reference degrees. It takes up to five units from the front of that order and keeps those
 * whose retained size exceeds six percent of the heap. It then builds a network graph rooted at
 * each unit it kept. Each unit's childrenSizeByDegree array memoizes these sizes, with -1 marking
 * a slot not yet computed. A visited-address map shared by all three degrees counts each address
 * once per root unit.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.ChildrenAndSize;
import com.renvalor.heaphero.entity.Field;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.heaphero.util.NetworkGraphBuilder2;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the objects whose children, up to the third degree, hold the most memory
 * and builds a network graph for each of them.
 */
public class AccumulationPointsAnalyzer extends BaseHDAnalyzer {

	private Map<String, MemoryUnit> memoryUnitMap;

	private Map<String, List<MemoryUnit>> referenceMap;

	private Map<Integer, String> classDictionaryInverse;

	private float thresholdMemorySize;

	public static final int MAX_NUMBER_OBJECTS = 5;

	public static final int THRESHOLD_PERCENTAGE = 6;

	public AccumulationPointsAnalyzer(Map<String, MemoryUnit> memoryUnitMap, Map<String, List<MemoryUnit>> referenceMap, long heapSize) {
		this.memoryUnitMap = memoryUnitMap;
		this.referenceMap = referenceMap;
		if (heapSize > 0) {
			// The product is computed in long arithmetic before conversion to float, so the
			// division truncates: a heap of 1,050 gives 6,300 / 100 = 63. With a heap size of zero
			// or less the threshold stays 0, so any positive retained size passes.
			this.thresholdMemorySize = heapSize * THRESHOLD_PERCENTAGE / 100;
		}
	}

	public Map<MemoryUnit, NetworkGraph<MemoryUnit>> doAnalyze(HeapDump heapDump) {
		// Must be set before buildNetworkGraphs, which hands it to the graph builder and to each
		// graph.
		this.classDictionaryInverse = heapDump.getClassDictionaryInverse();

		List<ObjectUnit> accumulationPoints = this.computeAccumulationPoints(heapDump);

		return this.buildNetworkGraphs(accumulationPoints);
	}

	protected List<ObjectUnit> computeAccumulationPoints(HeapDump heapDump) {
		try {
			List<AComparableObjectLong<ObjectUnit>> comparableObjectUnits = new ArrayList<AComparableObjectLong<ObjectUnit>>();

			// sort by children size
			for (ObjectUnit objectUnit : heapDump.getObjectUnits()) {
				this.compute3DegreeChildrenSize(objectUnit);
				comparableObjectUnits.add(new AComparableObjectLong<ObjectUnit>(objectUnit, objectUnit.childrenSizeSum()));
			}

			// The order comes from AComparableObjectLong's comparison of the childrenSizeSum
			// values.
			Collections.sort(comparableObjectUnits);

			// extract top children
			int itemCount = Math.min(MAX_NUMBER_OBJECTS, heapDump.getObjectUnits().size());
			// subList is a view of the sorted list. The cap keeps the view within bounds for heaps
			// with fewer than five units.
			comparableObjectUnits = comparableObjectUnits.subList(0, itemCount);

			// apply threshold and convert from AComparableObject<ObjectUnit> to ObjectUnit
			List<ObjectUnit> accumulationPoints = new ArrayList<ObjectUnit>();
			for (AComparableObjectLong<ObjectUnit> aComparableObjectLong : comparableObjectUnits) {
				ObjectUnit accumulationPoint = aComparableObjectLong.getObject();

				// Retained size is computed only for the capped candidates, each time with a new
				// SOERetainedSizeComputer over memoryUnitMap.
				long retainedSize = this.computeRetainedSize(accumulationPoint);
				accumulationPoint.setRetainedSize(retainedSize);

				if (retainedSize > thresholdMemorySize) {
					accumulationPoints.add(accumulationPoint);
				}
			}

			return accumulationPoints;
		} catch (Exception e) {
			// The null reaches buildNetworkGraphs, whose loop then throws, and analyze in the base
			// class turns that into a null result.
			s_logger.error("Failed to compute accumulation points: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	public void compute3DegreeChildrenSize(ObjectUnit objectUnit) {
		// A set third slot means all three degrees were already computed for this unit, so the
		// method returns at once.
		if (objectUnit.getChildrenSizeByDegree()[2] != -1L) {
			return;
		}

		Map<String, Boolean> visitedMUs = new HashMap<String, Boolean>();

		// degree 1
		objectUnit.getChildrenSizeByDegree()[0] = -1L;
		ChildrenAndSize degree1Children = this.computeChildrenSize(objectUnit, visitedMUs);

		// degree 2
		ChildrenAndSize degree2Children = new ChildrenAndSize();
		// A degree-1 child whose first slot was memoized by an earlier call adds only its memoized
		// size through the size-only constructor. Its own children are not walked here.
		for (ObjectUnit degree1Child : degree1Children.getChildren()) {
			degree2Children.add(this.computeChildrenSize(degree1Child, visitedMUs));
		}
		// Slot 1 ends up with the degree-2 total and slot 2 with the degree-3 total. Slot 0 was
		// set inside computeChildrenSize to the degree-1 total.
		objectUnit.getChildrenSizeByDegree()[1] = degree2Children.getSize();

		// degree 3
		ChildrenAndSize degree3Children = new ChildrenAndSize();
		for (ObjectUnit degree2Child : degree2Children.getChildren()) {
			degree3Children.add(this.computeChildrenSize(degree2Child, visitedMUs));
		}
		objectUnit.getChildrenSizeByDegree()[2] = degree3Children.getSize();
	}

	public ChildrenAndSize computeChildrenSize(ObjectUnit memoryUnit, Map<String, Boolean> visitedMUs) {
		// check memoized value
		if (memoryUnit.getChildrenSizeByDegree()[0] != -1L) {
			return new ChildrenAndSize(memoryUnit.getChildrenSizeByDegree()[0]);
		}

		List<Field> fields = memoryUnit.getReferences();
		if (fields == null) {
			memoryUnit.setChildrenSizeByDegree(MemoryUnit.NO_CHILDREN);
			return new ChildrenAndSize(0L);
		}

		long degree1TotalSize = 0;
		List<ObjectUnit> childMemoryUnits = new ArrayList<ObjectUnit>();
		for (Field field : fields) {
			if (StringUtil.isValid(field.getAddress()) == false) {
				continue;
			}

			if (visitedMUs.get(field.getAddress()) != null) {
				continue;
			} else {
				// The address is marked before the map lookup, so an address missing from
				// memoryUnitMap is also skipped in later degrees.
				visitedMUs.put(field.getAddress(), Boolean.TRUE);
			}

			MemoryUnit childMemoryUnit = memoryUnitMap.get(field.getAddress());
			if (childMemoryUnit == null) {
				continue;
			}

			degree1TotalSize += childMemoryUnit.getSize();

			// The cast assumes each referenced unit found in the map is an ObjectUnit; any other
			// kind throws ClassCastException.
			childMemoryUnits.add((ObjectUnit) childMemoryUnit);
		}

		if (memoryUnit.getTrimmedFieldCount() > 0) {
			// estimate the size of the missing fields
			long avgSize = degree1TotalSize / fields.size();
			long trimmedFieldsSize = avgSize * memoryUnit.getTrimmedFieldCount();

			degree1TotalSize += trimmedFieldsSize;
		}

		// memoize value
		memoryUnit.getChildrenSizeByDegree()[0] = degree1TotalSize;

		return new ChildrenAndSize(childMemoryUnits, degree1TotalSize);
	}

	protected long computeRetainedSize(ObjectUnit memoryUnit) {
		SOERetainedSizeComputer retainedSizeComputer = new SOERetainedSizeComputer(this.memoryUnitMap);
		return retainedSizeComputer.computeRetainedSize(memoryUnit);
	}

	protected Map<MemoryUnit, NetworkGraph<MemoryUnit>> buildNetworkGraphs(List<ObjectUnit> MUs) {
		Map<MemoryUnit, NetworkGraph<MemoryUnit>> networkGraphs = new LinkedHashMap<MemoryUnit, NetworkGraph<MemoryUnit>>();

		NetworkGraphBuilder2 networkGraphBuilder = new NetworkGraphBuilder2(this.referenceMap, this.memoryUnitMap, this.classDictionaryInverse);

		int counter = 0;
		for (MemoryUnit memoryUnit : MUs) {
			// Repeats the five-item cap for lists passed in directly.
			if (++counter > MAX_NUMBER_OBJECTS) {
				break;
			}

			NetworkGraph<MemoryUnit> networkGraph = new NetworkGraph<MemoryUnit>(this.classDictionaryInverse);

			int depthCount = 0;
			// The root sits at level 0 with no children and no id, and the builder grows the graph
			// from it.
			Node<MemoryUnit> rootNode = new Node<MemoryUnit>(memoryUnit, null, null, Integer.valueOf(depthCount));
			networkGraph.addNode(rootNode);

			networkGraph = networkGraphBuilder.transformToNetworkGraph(networkGraph, rootNode);
			// Units for which the builder returns null are left out, so the map can hold fewer
			// entries than the list. LinkedHashMap keeps the list's order.
			if (networkGraph != null) {
				networkGraphs.put(memoryUnit, networkGraph);
			}
		}

		return networkGraphs;
	}

	public void setMemoryUnitMap(Map<String, MemoryUnit> memoryUnitMap) {
		this.memoryUnitMap = memoryUnitMap;
	}

	public void setReferenceMap(Map<String, List<MemoryUnit>> referenceMap) {
		this.referenceMap = referenceMap;
	}

}
