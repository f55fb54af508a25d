package com.renvalor.heaphero.analyzer;

import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.framework.network.Edge;
import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.Field;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds reference trees of memory units, turns them into network graphs and sums retained sizes.
 * The maps are keyed by address and kept across calls on one instance.
 */
public class RetainedSizeAnalyzer extends BaseHDAnalyzer {
    
    private Map<String, MemoryUnit> memoryUnitMap;
    private Map<String, Boolean> visitedMemoryUnits = new HashMap<>();
    private Map<String, Node<MemoryUnit>> currentTreeVisitedMemoryUnits = new HashMap<>();
    private Map<String, Boolean> computedRetainedSizeNodes = new HashMap<>();
    private List<AComparableObjectLong<Node<MemoryUnit>>> resultTrees = new ArrayList<>();
    private Map<Node<MemoryUnit>, NetworkGraph<MemoryUnit>> resultNetworkGraphs = new LinkedHashMap<>();
    private int iterationCount;

    public static final int TOTAL_NODE_COUNT = 2000;
    
    @Override
    public Object doAnalyze(HeapDump heapDump) {
        return null;
    }

    /**
     * Adds each descendant's own size to every node returned by its getAllNodesAboveMe, never to
     * the node itself. Example: root R, child A of 40, grandchild B of 16: R gains 56, A gains 16.
     */
    public void computeRetainedSize(Node<MemoryUnit> node) {
        if (node == null) {
            return;
        }
        List<Node<MemoryUnit>> childNodes = node.getChildNodes();
        if (childNodes == null) {
            // if there is no reach from the given nodes, Retained Size will be its size only
            return;
        }
        for (Node<MemoryUnit> childNode : childNodes) {
            // Keyed by address, so a unit reached under several parents, or in a later call, adds
            // its size once and its subtree is not walked again.
            if (computedRetainedSizeNodes.get(childNode.getEntity().getAddress()) != null) {
                // if the node's retained size has been already computed, then do nothing.
                continue;
            }

            /** COMPUTE ITS RETAINED SIZE **/
            /**
             * NOTE: add the child node's size to all nodes above it.
             */
            List<Node<MemoryUnit>> allNodesAboveMe = new ArrayList<>();
            childNode.getAllNodesAboveMe(allNodesAboveMe);
            for (Node<MemoryUnit> parentNode : allNodesAboveMe) {
                parentNode.addRetainedSize(childNode.getEntity().getSize());
            }

            /** COMPUTE RETAINED SIZE OF ITS CHILD NODES AND THEN REPLICATE AND APPEND THEM INTO PARENT NODES **/
            computeRetainedSize(childNode);

            computedRetainedSizeNodes.put(childNode.getEntity().getAddress(), Boolean.TRUE);
        }
    }

    /**
     * Removes the first top-level tree whose root entity equals the given unit and returns a clone
     * of it, or null when none matches. counter follows the iterator, so get(counter) reads the
     * entry about to be removed.
     */
    public Node<MemoryUnit> removeNode(MemoryUnit memoryUnit) {
        int counter = 0;
        for (Iterator<AComparableObjectLong<Node<MemoryUnit>>> iterator = resultTrees.iterator(); iterator.hasNext(); ) {
            AComparableObjectLong<Node<MemoryUnit>> object = iterator.next();
            if (object.getObject().getEntity().equals(memoryUnit)) {
                /** CLONE TREE TO BE DELETED AND RETURN THE TREE, AND DELETE FROM THE TOP LIST */
                AComparableObjectLong<Node<MemoryUnit>> deletedObject = resultTrees.get(counter);
                iterator.remove();
                return deletedObject.getObject().clone();
            }
            counter++;
        }
        return null;
    }
    
    public void buildTree(Node<MemoryUnit> node) {
        try {
            MemoryUnit memoryUnit = memoryUnitMap.get(node.getEntity().getAddress());
            List<Field> fields = memoryUnit.getReferences();
            if (fields == null) {
                return;
            }
            for (Field field : fields) {
                if (! StringUtil.isValid(field.getAddress())) {
                    continue;
                }
                MemoryUnit childMemoryUnit = memoryUnitMap.get(field.getAddress());

                /**
                 * NOTE: if we already have this child node in top result tree, it's children would have been expanded, so replicate it under parent.
                 */
                Node<MemoryUnit> preBuiltChildNode = removeNode(childMemoryUnit);
                // A tree already built for this child is grafted here and dropped from the
                // top-level list, so it is neither listed twice nor expanded again.
                if (preBuiltChildNode != null) {
                    node.addChildNode(preBuiltChildNode);
                    continue;
                }

                /**
                 * NOTE: if we already visited this child node in the current tree, do not build its children.
                 */
                Node<MemoryUnit> childNode = currentTreeVisitedMemoryUnits.get(childMemoryUnit.getAddress());
                if (childNode != null) {
                    /** ALREADY VISITED IN CURRENT TREE, DO NOT SCAN IT */
                    childNode = new Node<>(childMemoryUnit, null);
                    node.addChildNode(childNode);
                    continue;
                }

                /**
                 * NOTE: if node is not visited or pre-built previously, append its children
                 */
                childNode = new Node<>(childMemoryUnit, null);
                node.addChildNode(childNode);

                // Update Collections
                visitedMemoryUnits.put(childNode.getEntity().getAddress(), Boolean.TRUE);
                currentTreeVisitedMemoryUnits.put(childNode.getEntity().getAddress(), childNode);

                /** CHECK FOR PARENT-CHILD FEEDBACK LOOP */
                if (node.isfoundBelowMe(childNode)) {
                    // Do not expand the child node further
                    continue;
                }

                buildTree(childNode);
            }
        } catch (Exception e) {
            // A failure, such as an address missing from memoryUnitMap, is logged and the tree
            // built so far stays.
            s_logger.error("Failed to build Tree for the Node: " + node + ", because: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * A class id without a name makes the comparison throw, and null is returned.
     */
    private Node preExistingChildNode(Node<MemoryUnit> node, MemoryUnit newMemoryUnit, Map<Integer, String> classDictionaryInverse) {
        try {
            List<Node<MemoryUnit>> childNodes = node.getChildNodes();
            if (childNodes == null) {
                return null;
            }
            for (Node<MemoryUnit> existingChildNode : childNodes) {
                String existingChildClassName = classDictionaryInverse.get(existingChildNode.getEntity().getClassId());
                String newMemoryUnitClassName = classDictionaryInverse.get(newMemoryUnit.getClassId());
                if (existingChildClassName.equals(newMemoryUnitClassName)) {
                    return existingChildNode;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the list size when every child has the first child's class name, else 0: [A, A, A]
     * gives 3, [A, B] gives 0, an empty list gives 0.
     */
    private int sameTypeChildNodesCount(List<Node<MemoryUnit>> childNodes, HeapDump heapDump) {
        int counter = 0;
        try {
            Node<MemoryUnit> firstChild = childNodes.get(0);
            for (Node<MemoryUnit> childNode : childNodes) {
                if (++counter == 1) {
                    continue;
                }
                String firstChildClassName = heapDump.getClassName(firstChild.getEntity().getClassId());
                String childNodeClassName = heapDump.getClassName(childNode.getEntity().getClassId());

                if (!firstChildClassName.equals(childNodeClassName)) {
                    return 0;
                }
            }
        } catch (Exception e) {
        }
        return counter;
    }

    public void transformToNetworkGraph(Node<MemoryUnit> node, NetworkGraph<MemoryUnit> networkGraph, int depthCount) {
        if (node == null) {
            return;
        }

        // stop descending beyond the maximum depth
        if (++depthCount >= 60) {
            return;
        }

        List<Node<MemoryUnit>> childNodes = node.getChildNodes();
        if (childNodes == null || childNodes.size() == 0) {
            return;
        }

        // For an array only the first element enters the graph, standing for all;
        // setSameTypeNodeCount carries the count when there are several. Other elements and their
        // subtrees are left out.
        if (node.getEntity().getType() == MemoryUnit.MemoryUnitType.ARR) {
            Node childNode = childNodes.get(0);

            if (childNodes.size() > 1) {
                childNode.setSameTypeNodeCount(childNodes.size());
            }

            // Add edge
            Edge<MemoryUnit> edge = new Edge<MemoryUnit>(node, childNode);
            networkGraph.addEdge(edge);

            if (!networkGraph.contains(childNode)) {
                childNode.setLevel(depthCount);
                networkGraph.addNode(childNode);    // Add this Node to Result Network Graph
                this.transformToNetworkGraph(childNode, networkGraph, depthCount);
            }

            return;
        }

        // For Non-Array type node entities
        int childCount = 0;
        for (Node<MemoryUnit> childNode : childNodes) {
            // Add edge
            Edge<MemoryUnit> edge = new Edge<MemoryUnit>(node, childNode);
            networkGraph.addEdge(edge);

            // The edge is added even when the child is already present, so shared units get
            // several incoming edges but are placed and expanded once, keeping their first level.
            if (! networkGraph.contains(childNode)) {
                childNode.setLevel(depthCount);
                networkGraph.addNode(childNode);    // Add this Node to Result Network Graph
                this.transformToNetworkGraph(childNode, networkGraph, depthCount);
            }
        }
    }

    public void setMemoryUnitMap(Map<String, MemoryUnit> memoryUnitMap) {
        this.memoryUnitMap = memoryUnitMap;
    }
}
