package com.renvalor.framework.tree;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Depth-first traversal of the tree and it will return the nodes in the
 * travered tree
 * 
 *
 */
public class DepthFirstTraverser<E> {

	/**
	 * Only toText uses limit.
	 */
	private Integer limit;
	// It gives the tree depth
	private Integer treeDepth;
	// Gives the total node count inside the thread dump report
	private Integer totalNodeCount;
	// Gives the total node count present in the graph
	private Integer graphNodeCount;

	public DepthFirstTraverser() {
		this.totalNodeCount = 0;
		this.graphNodeCount = 0;
	}

	/**
	 * 
	 * @param limit
	 *            If limit is not null, then only paths having size more than the
	 *            given value will be returned from the toText() method
	 */
	public DepthFirstTraverser(Integer limit) {
		this();
		this.limit = limit;
	}

	/**
	 * Traverses the ewntire graph and returns list of all the entities.
	 * 
	 * @param rootNode
	 */
	public List<E> traverse(Node<E> rootNode) {
		// Each public entry resets treeDepth to 1, but the two node counters are never reset and
		// accumulate over calls on the same instance.
		this.treeDepth = 1;
		return traverse(rootNode, new ArrayList<E>());
	}

	/**
	 * Traverses the entire graph and returns list of all the nodes.
	 * 
	 * @param rootNode
	 */
	public List<Node<E>> traverseAndGetNodes(Node<E> rootNode) {
		this.treeDepth = 1;
		return traverseAndGetNodes(rootNode, new ArrayList<Node<E>>());
	}

	/**
	 * For the given rootNode it will get the total number of nodes.
	 * 
	 * @param rootNode
	 */
	public void nodeCount(Node<E> rootNode) {
		this.treeDepth = 1;
		// This runs the JSON walk with a discarding builder, so only the counters and treeDepth
		// change.
		this.traverseBuildJsonString(rootNode, Boolean.TRUE, new NoOpStringBuilder(), 0);
	}

	/**
	 * Traverses the ewntire graph and builds a Json format string of Thread dump
	 * report.
	 * 
	 * @param rootNode
	 */
	public StringBuilder traverseBuildJsonString(Node<E> rootNode) {
		this.treeDepth = 1;
		TreeStringBuilder tStringBuilder = traverseBuildJsonString(rootNode, Boolean.TRUE, new RealStringBuilder(), 0);
		return tStringBuilder.getStringBuilder();
	}

	/**
	 * Remove dublicate "" and also make each node's length with in 36 characters
	 * 
	 * @param object
	 *            Node entity whose name is trimmed
	 */
	public static String trimmedName(Object object) {

		if (object == null) {
			return "";
		} else {
			// Quotes are removed because the name goes into a JSON string. Names over 36
			// characters are cut to 36 plus "...".
			String name = object.toString().replace("\"", "");
			if (!StringUtil.isValid(name))
				return "";

			if (name.length() > LENGTH) {
				return name.substring(0, LENGTH) + "...";
			} else {
				return name;
			}
		}
	}

	public static final int LENGTH = 36;
	public static final int MAX_CHILD_NODES = 20;

	/**
	 * Builds a Json format string from the Thread dump report.
	 * 
	 * @param rootNode
	 * @param isLastSibiling
	 * @param builder
	 * @param siblingCount
	 * @return Json format string from the Thread dump report.
	 */
	private TreeStringBuilder traverseBuildJsonString(Node<E> rootNode, boolean isLastSibiling,
			TreeStringBuilder builder, int siblingCount) {

		// Entities must be FThread because of the cast below. siblingCount arrives as the child's
		// 1-based position and is incremented, so the root becomes 1 and the first child becomes
		// 2.
		if (rootNode == null) {
			return builder;
		}

		// Every visited node is counted here, including leaves left out of the JSON.
		// graphNodeCount counts only the nodes written.
		this.totalNodeCount += 1;

		siblingCount++;

		String nodeContent = "{ \"name\": \"" + trimmedName(rootNode.getEntity()) + "\", \"tId\": \""
				+ ((FThread) rootNode.getEntity()).uniqueId() + "\"";

		// Parent nodes are always written; the MAX_CHILD_NODES cap applies only to leaves.
		if (rootNode.getChildNodes() != null) {
			this.graphNodeCount += 1;
			builder.append(nodeContent).append(", \"children\": [");
			int counter = 0;

			for (Node<E> childNode : rootNode.getChildNodes()) {

				counter++;

				boolean isLastnode = (counter == rootNode.getChildNodes().size());

				traverseBuildJsonString(childNode, isLastnode, builder, counter);
			}

			builder.append("]");
			if (isLastSibiling) {
				builder.append("}");
			} else {
				builder.append("},");
			}
			return builder;
		}

		// treeDepth grows only here, once for each leaf that is its parent's last child (or a
		// childless root).
		if (isLastSibiling) {
			this.treeDepth += 1;
			this.graphNodeCount += 1;
			builder.append(nodeContent).append("}");

			// With 25 leaf children, positions 1-19 and 25 are written, and the note reads "5 more
			// blocked threads".
			if (siblingCount > MAX_CHILD_NODES) {
				builder.append(", { \"name\": \"" + (siblingCount - MAX_CHILD_NODES - 1)
						+ " more blocked threads\", \"tId\": \"" + (-1) + "\"}");
			}
		} else if (siblingCount <= MAX_CHILD_NODES) {
			this.graphNodeCount += 1;
			builder.append(nodeContent).append("},");
		}

		return builder;
	}

	/**
	 * Pre-order walk that puts every entity into one shared list and leaves treeDepth at 1.
	 */
	private List<E> traverse(Node<E> rootNode, List<E> depthList) {
		if (rootNode == null) {
			return depthList;
		}

		this.totalNodeCount += 1;

		depthList.add(rootNode.getEntity());

		if (rootNode.getChildNodes() == null) {
			return depthList;
		}

		for (Node<E> childNode : rootNode.getChildNodes()) {
			traverse(childNode, depthList);
		}

		return depthList;
	}

	private List<Node<E>> traverseAndGetNodes(Node<E> rootNode, List<Node<E>> depthList) {
		if (rootNode == null) {
			return depthList;
		}

		depthList.add(rootNode);

		if (rootNode.getChildNodes() == null) {
			return depthList;
		}

		for (Node<E> childNode : rootNode.getChildNodes()) {
			traverseAndGetNodes(childNode, depthList);
		}

		return depthList;
	}

	/**
	 * Convert the given entity list to text
	 */
	public String toText(List<E> depthList) {
		StringBuilder builder = new StringBuilder();

		if (limit != null && depthList.size() <= this.limit.intValue()) {
			return builder.toString();
		}

		// Every entity is followed by " <---", so [1, 2] gives "1 <---2 <---" and a newline.
		for (E entity : depthList) {
			builder.append(entity + " <---");
		}

		builder.append("\n");
		return builder.toString();
	}

	public Integer getTreeDepth() {
		return this.treeDepth;
	}

	public Integer getTotalNodeCount() {
		return this.totalNodeCount;
	}

	public Integer getGraphNodeCount() {
		return this.graphNodeCount;
	}

	public static void main(String[] args) {
		// construct the tree
		Node<Integer> n5 = new Node<Integer>(5, null);
		Node<Integer> n6 = new Node<Integer>(6, null);
		Node<Integer> n7 = new Node<Integer>(7, null);
		Node<Integer> n8 = new Node<Integer>(8, null);
		List<Node<Integer>> n2Children = new ArrayList<>();
		n2Children.add(n5);
		n2Children.add(n6);
		Node<Integer> n2 = new Node<Integer>(2, n2Children);

		List<Node<Integer>> n3Children = new ArrayList<>();
		n3Children.add(n7);
		Node<Integer> n3 = new Node<Integer>(3, n3Children);

		List<Node<Integer>> n4Children = new ArrayList<>();
		n4Children.add(n8);
		Node<Integer> n4 = new Node<Integer>(4, n4Children);

		List<Node<Integer>> n1Children = new ArrayList<>();
		n1Children.add(n2);
		n1Children.add(n3);
		n1Children.add(n4);
		Node<Integer> n1 = new Node<Integer>(1, n1Children);

		DepthFirstTraverser<Integer> traverser = new DepthFirstTraverser<>();
		// traverse leaves treeDepth at 1, so this prints "Tree Depth: 1".
		traverser.traverse(n1);
		System.out.println("Tree Depth: " + traverser.getTreeDepth());
	}

}
