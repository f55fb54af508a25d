/*
 * Holds a reference map and an object list set through its setters; doAnalyze passes only the
 * reference map to buildTopObjectsGraph and returns its result unchanged.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;

import java.util.List;
import java.util.Map;

public class ShallowSizeAnalyzer extends BaseHDAnalyzer {
    private List<ObjectUnit> sortedShallowSizeObjects;
    private Map<String, List<MemoryUnit>> referenceMap;

    public static final int NUMBER_OF_OBJECTS = 5;

    @Override
    public Object doAnalyze(HeapDump heapDump) {
        return buildTopObjectsGraph(referenceMap);
    }


    private Map<ObjectUnit, NetworkGraph<MemoryUnit>> buildTopObjectsGraph(Map<String, List<MemoryUnit>> referenceMap) {
        return null;
    }


    /**
     * Stores the caller's list itself, so later changes to that list are seen here.
     */
    public void setTopObjectsBySize(List<ObjectUnit> topObjectsBySize) {
        this.sortedShallowSizeObjects = topObjectsBySize;
    }

    public void setReferenceMap(Map<String, List<MemoryUnit>> referenceMap) {
        this.referenceMap = referenceMap;
    }
}
