/*
 * Builds a bounded neighbourhood graph around one heap object by walking referrers upward and
 * referenced fields downward from a root node. buildParents follows referenceMap by address, and
 * buildChildren follows the root's field references resolved through memoryUnitMap. Depth and
 * fan-out caps keep the graph small. Once a child has no room in the cap, its remaining siblings
 * collapse into one synthetic summary node. The childNodes map is kept across calls, so a root
 * already added to an earlier graph by this builder is refused.
 */
package com.renvalor.heaphero.util;

import com.renvalor.framework.network.Edge;
import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.Field;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NetworkGraphBuilder2 {

    private Map<String, List<MemoryUnit>> referenceMap;
    private Map<String, MemoryUnit> memoryUnitMap;
    /**
     * Marks every entity added as a parent or child node, for the life of this builder; the root
     * passed in is not marked here.
     */
    private Map<MemoryUnit, Boolean> childNodes = new HashMap<MemoryUnit, Boolean>();
    private Map<Integer, String> classDictionaryInverse;

    public NetworkGraphBuilder2(Map<String, List<MemoryUnit>> referenceMap, Map<String, MemoryUnit> memoryUnitMap, Map<Integer, String> classDictionaryInverse) {
        this.referenceMap = referenceMap;
        this.memoryUnitMap = memoryUnitMap;
        this.classDictionaryInverse = classDictionaryInverse;
    }

    public NetworkGraph<MemoryUnit> transformToNetworkGraph(NetworkGraph<MemoryUnit> networkGraph, Node<MemoryUnit> rootNode) {

        // Returns null rather than a graph when this root was already pulled into a graph by an
        // earlier call on the same builder.
        if (isAlreadyPartOfNetworkGraph(rootNode)) {
            return null;
        }

        // Both walks start at depth 0 and share the one graph, so nodes added by the parent walk
        // count as already present for the child walk.
        buildParents(networkGraph, rootNode, 0);
        buildChildren(networkGraph, rootNode, 0);

        networkGraph.trim();
        return networkGraph;
    }

    public void trim(NetworkGraph<MemoryUnit> networkGraph) {

    }

    public boolean isAlreadyPartOfNetworkGraph(Node<MemoryUnit> rootNode) {

        if (childNodes.get(rootNode.getEntity()) != null) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    public NetworkGraph<MemoryUnit> buildParents(NetworkGraph<MemoryUnit> networkGraph, Node<MemoryUnit> rootNode, int depthCount) {

        // Referrers are looked up by the root's address; an object nobody refers to ends the
        // upward walk here.
        List<MemoryUnit> referers = referenceMap.get(rootNode.getEntity().getAddress());
        if (referers == null) {
            return networkGraph;
        }

        // Depth is incremented before the check, so a start of 0 yields parent levels 1 to 3, and
        // the fourth level is never built.
        if (++depthCount >= 4) {
            return networkGraph;
        }

        List<Node<MemoryUnit>> addedParentNodes = new ArrayList<>();
        int parentCount = 0;
        for (MemoryUnit memoryUnit : referers) {
            // Parent levels are stored as negative depths (-1, -2, -3), so they sort apart from
            // child levels.
            Node<MemoryUnit> parentNode = new Node<>(memoryUnit, null, null, depthCount * -1);

            if (!networkGraph.contains(parentNode)) {
                // Only newly added parents count, so at most eight new parents are added per node;
                // the ninth new one stops the loop.
                if (++parentCount >= 9) {
                    break;
                }

                networkGraph.addNode(parentNode);
                childNodes.put(parentNode.getEntity(), Boolean.TRUE);
                addedParentNodes.add(parentNode);
            }

            // The edge is added even when the parent was already in the graph, and it is named
            // after the parent's field that holds the root's address.
            String edgeName = parentNode.getEntity().getFieldName(rootNode.getEntity().getAddress());
            networkGraph.addEdge(new Edge<>(rootNode, parentNode, edgeName));
        }

        // Recursion runs only into parents added in this pass, which stops the walk from looping
        // through shared referrers.
        for (Node<MemoryUnit> childNode : addedParentNodes) {
            buildParents(networkGraph, childNode, depthCount);
        }

        return networkGraph;
    }

    private NetworkGraph<MemoryUnit> buildChildren(NetworkGraph<MemoryUnit> networkGraph, Node<MemoryUnit> rootNode, int depthCount) {

        MemoryUnit mu = rootNode.getEntity();
        List<Field> fields = mu.getReferences();

        if (fields == null || fields.size() == 0) {
            return networkGraph;
        }

        // With a start of 0, only child levels 1 and 2 are built.
        if (++depthCount >= 3) {
            return networkGraph;
        }

        List<Node<MemoryUnit>> addedChildNodes = new ArrayList<>();
        int childCount = 0, fieldCount = 0, arrayElementCount = 0;
        for (Field field : fields) {
            ++fieldCount;
            MemoryUnit childMU = memoryUnitMap.get(field.getAddress());
            Node<MemoryUnit> childNode = new Node<>(childMU, null, null, depthCount);

            // Every visited field is attached as a tree child of the root, even one whose node is
            // already in the graph and is skipped below.
            rootNode.addChildNode(childNode);
            String edgeName = rootNode.getEntity().getFieldName(childNode.getEntity().getAddress());
            networkGraph.addEdge(new Edge<>(childNode, rootNode, edgeName));

            // The fifth array element ends the loop and stands for the rest of the array. For
            // example, 20 fields plus 0 trimmed gives a same-type count of 15.
            if (mu.getType() == MemoryUnit.MemoryUnitType.ARR && ++arrayElementCount >= 5) {
                childNode.setSameTypeNodeCount(fields.size() + mu.getTrimmedFieldCount() - 5);
                networkGraph.addNode(childNode);
                childNodes.put(childNode.getEntity(), Boolean.TRUE);
                addedChildNodes.add(childNode);
                break;
            }

            // Children already in the graph keep their edge but are neither recounted nor expanded
            // again.
            if (networkGraph.contains(childNode)) {
                continue;
            }

            // Up to eight new children are kept. At the ninth, fieldCount (1-based) marks where
            // the collapsed remainder begins.
            if (++childCount < 9) {
                networkGraph.addNode(childNode);
                childNodes.put(childNode.getEntity(), Boolean.TRUE);
                addedChildNodes.add(childNode);
            } else {
                Node<MemoryUnit> consolidatedNode = createConsolidatedNode(fields, fieldCount, depthCount);
                rootNode.addChildNode(consolidatedNode);
                networkGraph.addNode(consolidatedNode);
                networkGraph.addEdge(new Edge<>(consolidatedNode, rootNode));
                break;
            }
        }

        for (Node<MemoryUnit> childNode : addedChildNodes) {
            buildChildren(networkGraph, childNode, depthCount);
        }

        return networkGraph;
    }

    private Node<MemoryUnit> createConsolidatedNode(List<Field> fields, int fieldCount, int depthCount) {

        // The summary object gets a random UUID as its identifier, so it cannot match any real
        // heap address.
        MemoryUnit mu = new ObjectUnit(UUID.randomUUID() + "", Integer.MAX_VALUE);
        StringBuilder builder = new StringBuilder();

        // Walks from the current field, fieldCount, through the last one. For example, with 12
        // fields and fieldCount 10, it lists the classes of fields 10, 11 and 12, and the count
        // below is set to 2.
        for (int counter = fieldCount; counter <= fields.size(); counter++) {

            Field field = fields.get(counter - 1);
            MemoryUnit fu = memoryUnitMap.get(field.getAddress());

            String className = classDictionaryInverse.get(fu.getClassId());

            builder.append(className + ", ");
        }

        mu.addToDesc(builder.toString());

        Node<MemoryUnit> consolidatedNode = new Node<>(mu, null, null, depthCount);
        consolidatedNode.setSameTypeNodeCount(fields.size() - fieldCount);

        return consolidatedNode;
    }

}
