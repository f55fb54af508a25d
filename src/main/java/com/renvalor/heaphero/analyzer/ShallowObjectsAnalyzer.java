/*
 * Sorts a heap dump's object units, takes up to five from the front, and builds one reference
 * network graph rooted at each of them. doAnalyze must run first because it loads the
 * class-id-to-name dictionary that both the graph builder and each graph are given.
 */
package com.renvalor.heaphero.analyzer;

import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.heaphero.util.NetworkGraphBuilder2;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShallowObjectsAnalyzer extends BaseHDAnalyzer {
    private Map<String, MemoryUnit> memoryUnitMap;
    private Map<String, List<MemoryUnit>> referenceMap;
    private Map<Integer, String> classDictionaryInverse;

    public ShallowObjectsAnalyzer(Map<String, MemoryUnit> memoryUnitMap, Map<String, List<MemoryUnit>> referenceMap) {
        this.memoryUnitMap = memoryUnitMap;
        this.referenceMap = referenceMap;
    }

    @Override
    public Object doAnalyze(HeapDump heapDump) {
        classDictionaryInverse = heapDump.getClassDictionaryInverse();
        // Sorts the dump's own list in place by ObjectUnit's natural ordering; subList is then a
        // view over the front of that sorted list.
        Collections.sort(heapDump.getObjectUnits());

        int itemCount = Math.min(5, heapDump.getObjectUnits().size());
        List<ObjectUnit> topObjectsBySize = heapDump.getObjectUnits().subList(0, itemCount);
        return buildNetworkGraphs(topObjectsBySize);
    }

    protected Map<MemoryUnit, NetworkGraph<MemoryUnit>> buildNetworkGraphs(List<ObjectUnit> shallowMUs) {
        Map<MemoryUnit, NetworkGraph<MemoryUnit>> networkGraphs = new LinkedHashMap<>();
        NetworkGraphBuilder2 networkGraphBuilder = new NetworkGraphBuilder2(referenceMap, memoryUnitMap, classDictionaryInverse);

        int counter = 0;
        for (MemoryUnit memoryUnit : shallowMUs) {
            // Caps the roots at five on its own terms, whatever the length of the caller's list.
            if (++counter > 5) {
                break;
            }
            NetworkGraph<MemoryUnit> networkGraph = new NetworkGraph<MemoryUnit>(classDictionaryInverse);
            int depthCount = 0;

            // Build Tree
            Node<MemoryUnit> rootNode = new Node<MemoryUnit>(memoryUnit, null, null, Integer.valueOf(depthCount));
            networkGraph.addNode(rootNode); // Add Top node to Result Graph
            // The builder can return null, and such roots are left out; the LinkedHashMap keeps
            // the remaining roots in input order.
            networkGraph = networkGraphBuilder.transformToNetworkGraph(networkGraph, rootNode);
            if (networkGraph != null) {
                networkGraphs.put(memoryUnit, networkGraph);
            }
        }
        return networkGraphs;
    }
}
