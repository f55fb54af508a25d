/*
 * A directed, optionally named link between two tree Nodes, used as an edge of a NetworkGraph; its
 * fields are fixed at construction.
 */
package com.renvalor.framework.network;

import com.renvalor.framework.tree.Node;

/**
 * A directed link of a NetworkGraph from start to end, with an optional label (name).
 */
public class Edge<E> {

	private final Node<E> start;

	private final Node<E> end;

	private final String name;

	public Edge(Node<E> start, Node<E> end) {
		// The two-argument form leaves the name null.
		this(start, end, null);
	}

	public Edge(Node<E> start, Node<E> end, String name) {
		this.start = start;
		this.end = end;
		this.name = name;
	}

	public Node<E> getStart() {
		return start;
	}

	public Node<E> getEnd() {
		return end;
	}

	public String getName() {
		return name;
	}
}
