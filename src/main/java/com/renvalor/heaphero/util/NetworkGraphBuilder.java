/*
 * Expands a who-references-whom graph outward from a root memory unit. referenceMap is keyed by
 * address and maps each address to its referrers. Each call adds new referrers as child nodes with
 * labelled edges, then recurses into them, with caps on depth and breadth.
 */
package com.renvalor.heaphero.util;

import com.renvalor.framework.network.Edge;
import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.MemoryUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NetworkGraphBuilder {

	private Map<String, List<MemoryUnit>> referenceMap;

	public NetworkGraphBuilder(Map<String, List<MemoryUnit>> referenceMap) {
		this.referenceMap = referenceMap;
	}

	public NetworkGraph<MemoryUnit> transformToNetworkGraph(
					NetworkGraph<MemoryUnit> networkGraph, Node<MemoryUnit> rootNode,
					int depthCount) {

		// A root address with no entry in referenceMap ends expansion for that branch.
		List<MemoryUnit> referers = referenceMap.get(rootNode.getEntity().getAddress());

		if( referers == null )
				return networkGraph;

		// depthCount is incremented before the check, so a call starting at 0 gives children
		// depths 1 to 5, and the call at depth 5 stops.
		if (++depthCount >= 6) {
			return networkGraph;
		}

		List<Node<MemoryUnit>> addedChildNodes = new ArrayList<>();
		int childCount = 0;
		for(MemoryUnit memoryUnit: referers) {

			Node<MemoryUnit> childNode = new Node<>(memoryUnit, null, null, depthCount);

			if (!networkGraph.contains(childNode)) {
				// Only referrers not yet in the graph are counted, and the loop breaks on the
				// ninth, so at most 8 new children are added per node. Referrers after the break
				// get no edge.
				if( ++childCount >= 9 )
					break;

				networkGraph.addNode(childNode);
				addedChildNodes.add(childNode);
			}

			// The edge is labelled with the referrer's field that points at the root's address.
			String edgeName = childNode.getEntity().getFieldName(rootNode.getEntity().getAddress());

			networkGraph.addEdge(new Edge<>(rootNode, childNode, edgeName));
		}

		// Recursion goes only into newly added nodes, so cycles and shared referrers are not
		// expanded twice.
		for (Node<MemoryUnit> childNode : addedChildNodes) {
			transformToNetworkGraph(networkGraph, childNode, depthCount);
		}

		return networkGraph;
	}

}
