package com.renvalor.framework.tree;

import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Depth-first traversal of the tree and it will return the nodes in the
 * travered tree
 * 
 *
 */

public class DepthFirstBranchTraverser<E> {

	/**
	 * Each entry is one root-to-leaf path. The list grows across traverse calls and is never
	 * cleared.
	 */
	private List<List<E>> branches;
	private Integer limit;

	public DepthFirstBranchTraverser() {
		this.branches = new ArrayList<>();
	}

	/**
	 * 
	 * @param limit
	 *            If limit is not null, then only paths having size more than the
	 *            given value will be included by the toText() method
	 */
	public DepthFirstBranchTraverser(Integer limit) {
		this();
		this.limit = limit;
	}

	public void traverse(Node<E> rootNode) {
		traverse(rootNode, new ArrayList<E>());
	}

	public void traverse(Node<E> rootNode, List<E> depthList) {
		if (rootNode == null) {
			return;
		}

		// Each child gets its own copy of the path, so sibling branches never share entries.
		depthList.add(rootNode.getEntity());

		// Only a null child list marks a leaf. A node with an empty child list adds no branch at
		// all.
		if (rootNode.getChildNodes() == null) {
			branches.add(depthList);
			return;
		}

		for (Node<E> childNode : rootNode.getChildNodes()) {
			List<E> newDepthList = new ArrayList<>();
			newDepthList.addAll(depthList);
			traverse(childNode, newDepthList);
		}
	}

	/**
	 * return a list of Tree Node paths. Each element in the path is the
	 * entity that is stored in the Node.
	 */
	public List<List<E>> getBranches() {
		return this.branches;
	}

	/**
	 * Convert this objects data to StringBuilder
	 */
	public StringBuilder toText() {
		StringBuilder builder = new StringBuilder();
		for (List<E> branch : this.branches) {
			// With limit 2, a three-node path is printed and a two-node path is skipped.
			if (this.limit != null && branch.size() <= this.limit.intValue()) {
				continue;
			}
			builder.append(toBranchText(branch));
		}
		return builder;
	}

	/**
	 * For [1, 2, 5] this gives "1 <--- 2 <--- 5" plus the reporter's newline. A null branch
	 * returns null, and an empty branch fails at the trim below.
	 */
	public StringBuilder toBranchText(List<E> branch) {
		if (branch == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (E entity : branch) {
			builder.append(entity).append(" <--- ");
		}
		builder.replace(builder.length() - " <--- ".length(), builder.length(), "");
		builder.append(FastThreadHTMLReporter.newLine());
		return builder;
	}

	/**
	 * This prints the four paths 1-2-5, 1-2-6, 1-3-7 and 1-4-8.
	 */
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

		DepthFirstBranchTraverser<Integer> traverser = new DepthFirstBranchTraverser<>();
		traverser.traverse(n1);
		System.out.println(traverser.toText());
	}

}
