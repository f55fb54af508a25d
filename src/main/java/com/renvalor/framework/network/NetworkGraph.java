/*
 * Holds a graph of tree nodes and edges and cuts it down for display. addNode files each node
 * under its level in depthMap. trimWidth walks those levels, keeps a capped share of each crowded
 * level spread round-robin across parents, and folds the rest into one consolidated node under
 * their parent. trimDepth instead drops whole deepest levels until the node count fits. Deletion
 * is recursive and removes a node's edges and child subtree; consolidation reads entities as
 * MemoryUnit and names classes through the constructor's dictionary.
 */
package com.renvalor.framework.network;

import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkGraph<E> {
    public static final Logger s_logger = LogManager.getLogger(NetworkGraph.class); 
  
  public static final int ARRAY_ELEMENTS_THRESHOLD = 5;
  public static final int MAX_CHILDREN_DEPTH = 3;
  public static final int MAX_PARENT_DEPTH = 4;
  public static final int MAX_DEPTH = 6;
  public static final int MAX_WIDTH = 9;
  public static final int MAX_WIDTH_6 = 6;
  /**
   * Node total above which trimDepth starts dropping levels.
   */
  public static final int MAX_ALLOWED_GRAPH_NODES = 30;
  public static final int MAX_ALLOWED_TEXT_NODES = 1500;
  /**
   * Per-level keep limits used by trimWidth: level 1 keeps 7, level 2 keeps 14, and levels 3 to 10
   * keep 18; other levels have no entry.
   */
  public static final Map<Integer,Integer> s_elementCount = buildElementCount();
  public static final int LEVEL_1_NODES_COUNT = 7;
  public static final int LEVEL_2_NODES_COUNT = 14;
  public static final int LEVEL_3_NODES_COUNT = 18;
  
  /**
   * Maps class ids from MemoryUnit entities to class names for the consolidated node's
   * description.
   */
  private Map<Integer, String> classDictionaryInverse;
  
  public NetworkGraph(Map<Integer, String> classDictionaryInverse) {
    this.classDictionaryInverse = classDictionaryInverse;
  }
  
  public static Map<Integer,Integer> buildElementCount() {
    Map<Integer,Integer> elementCount = new HashMap<>();
    elementCount.put(1, LEVEL_1_NODES_COUNT);
    elementCount.put(2, LEVEL_2_NODES_COUNT);
    elementCount.put(3, LEVEL_3_NODES_COUNT);
    elementCount.put(4, LEVEL_3_NODES_COUNT);
    elementCount.put(5, LEVEL_3_NODES_COUNT);
    elementCount.put(6, LEVEL_3_NODES_COUNT);
    elementCount.put(7, LEVEL_3_NODES_COUNT);
    elementCount.put(8, LEVEL_3_NODES_COUNT);
    elementCount.put(9, LEVEL_3_NODES_COUNT);
    elementCount.put(10, LEVEL_3_NODES_COUNT);
    
    return elementCount;
  }

  public enum Size{
    SHALLOW, RETAINED;
  }

  private List<Node<E>> nodes = new ArrayList<Node<E>>();
  private List<Edge<E>> edges = new ArrayList<Edge<E>>();
  /**
   * Nodes by level; lists are appended to but not pruned when nodes are deleted.
   */
  private Map<Integer, List<Node<E>>> depthMap = new HashMap<>();
  /**
   * Highest level seen; it is raised only when a level's list is first created, which happens for
   * every new level.
   */
  private int maxDepthLevel = 0;

  public void addNode(Node<E> node){
    nodes.add(node);
    List<Node<E>> depthNodes = depthMap.get(node.getLevel());
    if (depthNodes == null) {
    	depthNodes = new ArrayList<Node<E>>();
    	depthMap.put(node.getLevel(), depthNodes);
    	if(maxDepthLevel < node.getLevel()) {
    		maxDepthLevel = node.getLevel();
    	}
    }
    depthNodes.add(node);
  }

  /**
   * Only width trimming runs here; a failure is logged and leaves the graph partly trimmed.
   */
  public void trim() {
    try {
      trimWidth();
    } catch (Exception e) {
      s_logger.error("Failed to trim:  "  + ExceptionUtil.getDetails(e));
    }
  }
  
  public void trimDepth(Size size) {
		try {
			if (nodes.size() <= MAX_ALLOWED_GRAPH_NODES) {
				return;
			}
			while (maxDepthLevel > 0 && nodes.size() > MAX_ALLOWED_GRAPH_NODES) {
				// Deletes every node on the deepest remaining level, with its subtree, then moves
				// one level up. A level with no list makes the loop throw, and the empty catch
				// ends trimming.
				List<Node<E>> depthNodes = depthMap.get(maxDepthLevel--);
				for(Node<E> node : depthNodes) {
					deleteNodeCompletely(node);
				}
			}
		} catch (Exception e) {
			
		}
  }
  
	public void trimWidth() {
		try {
			Iterator<Integer> iterator = depthMap.keySet().iterator();
			while (iterator.hasNext()) {
				Integer depthLevel = iterator.next();
				List<Node<E>> depthLevelNodes = depthMap.get(depthLevel);
				// Level 0 and levels within their cap are left alone.
				if (depthLevel <= 0
						|| depthLevelNodes.size() <= s_elementCount.get(new Integer(depthLevel))) {
					continue;
				}
				// Group by Parent
				List<List<Node<E>>> groupedByParent = groupByParent(depthLevelNodes);
				int elementCount = 0;
				int innerListIndex = 0;
				// Sort each group and iterate in sequential loop (round robin)
				List<List<Node<E>>> toPreserveNodesByParent = initToPreseveNodesByParent(groupedByParent.size());
				// Pass k takes the k-th node of each group while the cap is not reached. Example
				// at level 1 (cap 7) with groups of 10 and 4: passes 0 to 2 keep two each (6), and
				// pass 3 keeps one more from the first group, so the groups keep 4 and 3. The loop
				// ends because the level holds more nodes than its cap.
				while (elementCount < s_elementCount.get(new Integer(depthLevel))) {
					for (int parentIndex = 0; parentIndex < groupedByParent.size(); parentIndex++) {
						if (groupedByParent.get(parentIndex).size() > innerListIndex
								&& elementCount < s_elementCount.get(new Integer(depthLevel))) {
							elementCount++;
							Node nodeToPreserve = groupedByParent.get(parentIndex).get(innerListIndex);
							preserve(toPreserveNodesByParent, parentIndex, nodeToPreserve);
						}
					} 
					innerListIndex++;
				}
				// Removes the unkept nodes of each group and replaces them with one consolidated
				// node.
				deleteNodeCompletely(depthLevelNodes, toPreserveNodesByParent, groupedByParent, depthLevel);
			}
		} catch (Exception e) {
			s_logger.info("Failed to trim networkGraph: " + ExceptionUtil.getDetails(e));
		}
	}

	private List<List<Node<E>>> initToPreseveNodesByParent(int elementCount) {
		List<List<Node<E>>> toPreserveNodesByParent = new ArrayList<List<Node<E>>>();
		int counter = 0;
		// The post-increment test runs size + 1 times, giving one list per group index plus one
		// spare.
		while (counter++ <= elementCount) {
			List<Node<E>> nodes = new ArrayList<Node<E>>();
			toPreserveNodesByParent.add(nodes);
		}
		return toPreserveNodesByParent;
	}

	private void preserve(List<List<Node<E>>> toPreserveNodesByParent, int parentIndex, Node nodeToPreserve) {
		List<Node<E>> nodes = null;
		try {
			// trimWidth passes only indexes below the group count, and the list has one more
			// entry, so this lookup finds a list.
			nodes = toPreserveNodesByParent.get(parentIndex);
		} catch (Exception e) {
		}
		if (nodes == null) {
			nodes = new ArrayList<Node<E>>();
			toPreserveNodesByParent.set(parentIndex, nodes);
		}
		nodes.add(nodeToPreserve);
	}

	private List<List<Node<E>>> groupByParent(List<Node<E>> depthLevelNodes) {
		// Groups nodes by parent, and a null parent forms its own group. Each group is sorted by
		// AComparableObjectLong's ordering on retained size, which decides which nodes the round
		// robin keeps first; groups come out in HashMap order.
		Map<Node<E>, List<AComparableObjectLong<Node<E>>>> groupByParents = new HashMap<Node<E>, List<AComparableObjectLong<Node<E>>>>();
		for (Node<E> node : depthLevelNodes) {
			Node<E> parentNode = node.getParentNode();
			List<AComparableObjectLong<Node<E>>> children = groupByParents.get(parentNode);
			if (children == null) {
				children = new ArrayList<AComparableObjectLong<Node<E>>>();
				groupByParents.put(parentNode, children);
			}
			long objectSize = node.getRetainedSize();
			children.add(new AComparableObjectLong<Node<E>>(node, objectSize));
		}
		List<List<Node<E>>> result = new ArrayList<List<Node<E>>>();
		Iterator<Node<E>> iterator = groupByParents.keySet().iterator();
		while (iterator.hasNext()) {
			List<AComparableObjectLong<Node<E>>> children = groupByParents.get(iterator.next());
			Collections.sort(children);
			List<Node<E>> sortedChildren = new ArrayList<Node<E>>();
			for (AComparableObjectLong<Node<E>> comparable : children) {
				sortedChildren.add(comparable.getObject());
			}
			result.add(sortedChildren);
		}
		return result;
	}
	
	/**
	 * Returns the first non-null parent; nodes in a group share one parent, so this is that parent
	 * or null.
	 */
	private Node<E> getParentNode(List<Node<E>> groupedNodes) {
		for(Node<E> node: groupedNodes) {
			if(node.getParentNode() != null) {
				return node.getParentNode();
			}
		}
		return null;
	}
	
	/**
	 * Checks by node equality that the node is still in the graph, whereas contains compares
	 * entities.
	 */
	private boolean isNodePresent(Node<E> node) {
		for(Node nodeInList: nodes) {
			if(node.equals(nodeInList)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	protected void deleteNodeCompletely(List<Node<E>> depthLevelNodes, List<List<Node<E>>> toPreserveNodesByParent,
			List<List<Node<E>>> groupedNodesByParent, int depthLevel) {
		if (groupedNodesByParent == null || groupedNodesByParent.size() == 0) {
			return;
		}
	      int parentIndex = 0;
	      for(List<Node<E>> groupedNodes: groupedNodesByParent) {
	        // Groups and keep lists are matched by position, as built in trimWidth.
	        List<Node<E>> preservedNodes = toPreserveNodesByParent.get(parentIndex++);
	        for(Node<E> preservedNode: preservedNodes) {
	          groupedNodes.remove(preservedNode);
	        }
	        // When anything is left to delete, the group's last kept node is moved back into the
	        // delete list and folded into the consolidated node too. Example: a group of 5 with 2
	        // kept deletes 3 + 1 = 4 and keeps 1.
	        if(groupedNodes.size() > 0 && preservedNodes.size() > 0) {
	          Node<E> lastNode = preservedNodes.get(preservedNodes.size()-1);
	          groupedNodes.add(lastNode);
	        }
	        int shallowSize = 0;
	        long retainedSize = 0;
	        int deletedNodeCount = 0;
	        StringBuilder builder = new StringBuilder();
		    for(Node<E> node: groupedNodes) {
		      // Each node is removed with its edges and subtree before its class name and sizes
		      // are added to the summary.
		      deleteNodeCompletely(node);
		      MemoryUnit memoryUnit = (MemoryUnit)node.getEntity();
		      String className = classDictionaryInverse.get(memoryUnit.getClassId());
		      builder.append(className).append(", ");
			  shallowSize+=((MemoryUnit)node.getEntity()).getSize();
			  retainedSize+=node.getRetainedSize();
			  // A node that already stands for several same-type nodes adds its stored count, so
			  // repeated trims keep the total; a plain node adds one.
			  if(node.getSameTypeNodeCount() > 0) {
			    deletedNodeCount += node.getSameTypeNodeCount();
			  } else {
			    deletedNodeCount++;
			  }
			}
		    ObjectUnit memoryUnit = new ObjectUnit(UUID.randomUUID().toString(), Integer.MAX_VALUE);
		    // The description lists the folded class names, each followed by ", ".
		    memoryUnit.addToDesc(builder.toString());
		    memoryUnit.setSize(shallowSize);
		    memoryUnit.setRetainedSize(retainedSize);
		    Node consolidatedNode = new Node(memoryUnit, null);
	        Node<E> parentNode = getParentNode(groupedNodes);
		    // The consolidated node is attached only when the parent is still in the graph;
		    // otherwise it is discarded.
		    if(parentNode != null && isNodePresent(parentNode)) { 
		    	parentNode.addChildNode(consolidatedNode);
		    	consolidatedNode.setRetainedSize(retainedSize);
		    	consolidatedNode.setSameTypeNodeCount(deletedNodeCount);
			consolidatedNode.setLevel(depthLevel);
		    	addNode(consolidatedNode);
	        	// Edges run from child to parent: the consolidated node is the start and the
	        	// group's parent the end.
	        	addEdge(new Edge<E>(consolidatedNode, groupedNodes.get(0).getParentNode()));
		    }
	      }
	}
	
	/**
	 * Removes the node and the edges that end or start at it, then recurses into each child node,
	 * so its subtree leaves the node list too.
	 */
	protected void deleteNodeCompletely(Node<E> node) {
		nodes.remove(node);
		// Delete edges with this node
		List<Edge> destinationEdges = getDestinationEdges(node);
		for (Edge edge : destinationEdges) {
			edges.remove(edge);
		}
		List<Edge> originatingEdges = getOriginatingEdges(node);
		for (Edge edge : originatingEdges) {
			edges.remove(edge);
			Node endNode = edge.getStart();
			deleteNodeCompletely(endNode);
		}
		List<Node<E>> childNodes = node.getChildNodes();
		if (childNodes == null) {
			return;
		}
		for (Node<E> childNode : childNodes) {
			deleteNodeCompletely(childNode);
		}
	}

	protected List<Edge> getOriginatingEdges(Node<E> node) {
		List<Edge> originatingEdges = new ArrayList<Edge>();
		for (Edge edge : edges) {
			if (edge.getStart().equals(node)) {
				originatingEdges.add(edge);
			}
		}
		return originatingEdges;
	}

	protected List<Edge> getDestinationEdges(Node<E> node) {
		List<Edge> originatingEdges = new ArrayList<Edge>();
		for (Edge edge : edges) {
			if (edge.getEnd().equals(node)) {
				originatingEdges.add(edge);
			}
		}
		return originatingEdges;
	}


  public void addEdge(Edge edge) {
    edges.add(edge);
  }
  
  /**
   * Matches by entity equality, so a different Node object wrapping an equal entity counts as
   * present.
   */
  public boolean contains(Node<E> newNode) {
    for (Node node: nodes) {
      if (node.getEntity().equals(newNode.getEntity())) {
        return Boolean.TRUE;
      }
    }
    return Boolean.FALSE;
  }

  public List<Node<E>> getNodes() {
    return nodes;
  }

  /**
   * Replaces the list without touching depthMap, which trimming still reads.
   */
  public void setNodes(List<Node<E>> nodes) {
    this.nodes = nodes;
  }

  public List<Edge<E>> getEdges() {
    return edges;
  }

  /**
   * Replaces the edge list that the deletion lookups scan.
   */
  public void setEdges(List<Edge<E>> edges) {
    this.edges = edges;
  }
  
  public static String toString(List edges2) {
    return null;
  }

}
