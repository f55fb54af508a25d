/*
 * Generic mutable tree node that holds an entity, a parent link and a child list created on first
 * use, plus a separate shadow child list that clone and getChildNodes ignore. addChildNode
 * attaches a child and sets that child's parent, so the upward walks (isGrandChild,
 * isfoundBelowMe, getAllParents, printParentChain) follow those links to the root. clone copies
 * the child structure recursively while sharing entities. compareTo puts nodes with larger
 * ThreadUtil.nodeCount values first.
 */
package com.renvalor.framework.tree;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Node<E> implements Comparable<Object>{
	protected static final Logger s_logger = LogManager.getLogger(Node.class);
	
	protected E entity;
	protected Node<E> parentNode;
	/**
	 * Both lists stay null until the first add, so callers of the getters must handle null.
	 */
	protected List<Node<E>> childNodes, shadowChildNodes;
	protected Integer id;
	protected Integer level;
	protected long retainedSize;
	protected int sameTypeNodeCount;
	

	
	/**
	 * Each child is cloned recursively and attached with addChildNode, which points its parent at
	 * the new copy. Entities are shared by reference and shadow children are not copied. The top
	 * copy keeps the original's parent reference, but that parent's list does not include the
	 * copy. Any exception is logged and yields null.
	 */
	public Node<E> clone() {
		try {
			Node<E> clone = cloneWithOutChildren();
			if (this.childNodes != null) {
				for (Node<E> childNode : this.childNodes) {
					clone.addChildNode(childNode.clone());
				}
			}
			return clone;
		} catch (Exception e) {
			s_logger.error("Failed to clone the node: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	public Node<E> cloneWithOutChildren() {
		try {
			Node<E> clone = new Node<E>();
			clone.entity = this.entity;
			clone.parentNode = this.parentNode;
			clone.id = this.id;
			clone.level = this.level;
			// Clones start with zero retained size, and sameTypeNodeCount is not copied, so it
			// keeps its default of zero.
			clone.retainedSize = 0L;

			// only children references will be null
			clone.childNodes = null;
			clone.shadowChildNodes = null;

			return clone;
		} catch (Exception e) {
			s_logger.error("Failed to cloneWithoutChildren: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	public void addRetainedSize(long size) {
		this.retainedSize += size;
	}

	public void incrementSameTypeNodeCount() {
		this.sameTypeNodeCount++;
	}

	public void removeChildNodes() {
		this.childNodes = null;
	}
	
	/**
	 * A single shared mutable instance with a default-constructed FThread entity and no children,
	 * so a change made through any reference is seen everywhere it is used.
	 */
	public static final Node<FThread> DEADLOCK_NODE = new Node<FThread>(new FThread(), null);

	public Node() {
	}

	
	
	public Node(E entity) {
		this(entity, null, null);
	}

	public Node(E entity, List<Node<E>> nodes) {
		this(entity, nodes, null);
	}

	/**
	 * A null child list leaves childNodes null. Otherwise each given node is attached with
	 * addChildNode, so its parent becomes this node.
	 */
	public Node(E entity, List<Node<E>> nodes, Integer id) {
		this.entity = entity;
		this.addChildNodes(nodes);
		this.setId(id);
	}

	public Node(E entity, List<Node<E>> nodes, Integer id, Integer level) {
		this(entity, nodes, id);
		this.level = level;
	}
	
	/**
	 * When a child becomes a child of Node then its parent pointer is set accordingly
	 */
	public void addChildNode(Node<E> childNode) {
		if (this.childNodes == null) {
			this.childNodes = new ArrayList<Node<E>>();
		}
		
		// The child's former parent, if any, still keeps it in its own list. Adding the same node
		// twice lists it twice.
		childNode.parentNode = this;
		this.childNodes.add(childNode);
	}
	
	public void addShadowChildNode(Node<E> childNode) {
		if (this.shadowChildNodes == null) {
			this.shadowChildNodes = new ArrayList<Node<E>>();
		}
		
		// Shadow children get this node as parent just like regular children, yet getChildNodes,
		// toString and clone never see them.
		childNode.parentNode = this;
		this.shadowChildNodes.add(childNode);
	}
	
	public void addChildNodes(Node<E> ... children) {
		if (children == null) {
			return;
		}
		
		for (Node<E> childNode : children) {
			this.addChildNode(childNode);
		}
	}
	
	public void addChildNodes(List<Node<E>> children) {
		if (children == null) {
			return;
		}
		for(Node<E> childNode: children){
			this.addChildNode(childNode);
		}
	}
	

	public E getEntity() {
		return entity;
	}

	public void setEntity(E entity) {
		this.entity = entity;
	}

	public List<Node<E>> getChildNodes() {
		return childNodes;
	}

	/**
	 * Replaces the list as given and leaves the nodes' parent links alone, unlike addChildNodes.
	 */
	public void setChildNodes(List<Node<E>> nodes) {
		this.childNodes = nodes;
	}
	
	
	/**
	 * Returns the direct child of this node whose entity equals the entity of the given node, or null if there is none.
	 * @param node --- node that is sought
	 */
	public Node<E> isFather(Node<E> node){
		if(this.childNodes == null){
			return null;
		}
		for(Node<E> childNode : this.childNodes){
			// Calls equals on each child's entity, so a child with a null entity throws
			// NullPointerException.
			if(childNode.getEntity().equals(node.getEntity())){
				return childNode;
			}
		}
		return null;
	}
	
	/**
	 * Sometimes after defining a hierarchy upwards, the original child can become a grand or higher parent
	 * This function checks if the node in question is a parent/grand parent/etc
	 */
	public boolean isGrandChild(Node<E> node){
		// The parent check comes first, so the root's entity is never compared. In main, node8
		// walks up to node4 and then to node1, which is the root, so the printed result is false.
		if(this.parentNode   == null)
			return false;
		if(this.getEntity().equals(node.getEntity()))
			return true;

		return this.parentNode.isGrandChild(node);
	}
	
	/**
	 * Checks whether this node or any node above it holds the entity of the given node.
	 * @param node
	 */
	public boolean isfoundBelowMe(Node<E> node){		
		// The entity test comes before the parent test, so the root's own entity is compared too,
		// unlike in isGrandChild.
		if(this.getEntity().equals(node.getEntity()))
			return true;

		if(this.parentNode   == null)
			return false;
		

		return this.parentNode.isfoundBelowMe(node);
	}
	
	
	public void printParentChain(Node<E> node){
		// The entity is printed before either stop test, so the matching node or the root is the
		// last one shown. No newline is written.
		System.out.print(this.getEntity() + "<--");
		
		if(this.parentNode   == null)
			return;
		if(this.getEntity().equals(node.getEntity()))
			return;

		this.parentNode.printParentChain(node);
	}
	
	
	public void getAllParents(List<E> parentElements){
		// The list starts with this node's own entity, followed by each ancestor in order up to
		// the root.
		parentElements.add(this.getEntity());
		
		if(this.parentNode == null){
			return;
		}
		this.parentNode.getAllParents(parentElements);
		
	}
	
	public void getAllNodesAboveMe(List<Node<E>> parentNodes){
		// Unlike getAllParents, this node itself is left out, and the nearest parent comes first.
		if(this.parentNode == null){
			return;
		}
		parentNodes.add(this.parentNode);
		this.parentNode.getAllNodesAboveMe(parentNodes);
		
	}
	
	
	public Node<E> getParentNode() {
		return parentNode;
	}
	
	public void setParentNode(Node<E> parentNode) {
		this.parentNode = parentNode;
	}

	public String toTextString() {
		DepthFirstTraverser<E> traverser = new DepthFirstTraverser<E>();
		List<E> list = traverser.traverse(this);
		return traverser.toText(list);
	}
	

	/**
	 * The argument is typed Node<MemoryUnit> whatever E is. Its entity is compared with equals
	 * against each entity that DepthFirstTraverser collects from this node.
	 */
	public boolean contains(Node<MemoryUnit> childNode) {
		DepthFirstTraverser<E> traverser = new DepthFirstTraverser<E>();
		List<E> list = traverser.traverse(this);
		for (E entity: list) {
			if (entity.equals(childNode.getEntity())) {
				return true;
			}
		}

		return false;
	}
	
	
	@Override
	public String toString() {
		return "Node [entity=" + entity + ", childNodesSize=" + (childNodes != null ? childNodes.size() : 0) + ", level=" + level + ", retainedSize=" + retainedSize + "]";
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	
	/**
	 * Builds a tree with root 1 and children 2, 3 and 4, where 2 holds 5 and 6, 3 holds 7 and 4
	 * holds 8.
	 */
	public static void main(String[] args) {
		Node<Integer> node5  = new Node<Integer>(5) ;
		Node<Integer> node6  = new Node<Integer>(6) ;
		Node<Integer> node7  = new Node<Integer>(7) ;
		Node<Integer> node8  = new Node<Integer>(8) ;
		
		List<Node<Integer>> node2Children = new ArrayList<Node<Integer>>();
		node2Children.add(node5);
		node2Children.add(node6);
		
		Node<Integer> node2  = new Node<Integer>(2, node2Children) ;
		
		
		List<Node<Integer>> node3Children = new ArrayList<Node<Integer>>();
		node3Children.add(node7);
		Node<Integer> node3  = new Node<Integer>(3, node3Children) ;
		
		List<Node<Integer>> node4Children = new ArrayList<Node<Integer>>();
		node4Children.add(node8);
		Node<Integer> node4  = new Node<Integer>(4, node4Children) ;
		
		
		List<Node<Integer>> node1Children = new ArrayList<Node<Integer>>();
		node1Children.add(node2);
		node1Children.add(node3);
		node1Children.add(node4);
		
		Node<Integer> node1  = new Node<Integer>(1, node1Children) ;
		

		System.out.println("Is Node1 GrandParent of Node8: " + node8.isGrandChild(node1));
		
	}

	@Override
	public int compareTo(Object otherObject) {
		try {
			// Any failure here, such as an argument that is not a Node, makes the two nodes
			// compare as equal.
			Node otherNode = (Node) otherObject;

			// Each count is the el0 element of ThreadUtil.nodeCount's result, unboxed from
			// Integer.
			@SuppressWarnings("unchecked")
			int otherNodeThreadCount = (Integer) ThreadUtil.nodeCount(otherNode).el0;

			int thisNodeThreadCount = (Integer) ThreadUtil.nodeCount(this).el0;

			// The arguments are swapped to give descending order. With this count at 5 and the
			// other at 3, Integer.compare(3, 5) is negative, so this node sorts first.
			return Integer.compare(otherNodeThreadCount, thisNodeThreadCount);
		} catch (Exception e) {
			return 0; // equal
		}
	}


	public Integer getLevel() {
		return level;
	}


	public void setLevel(Integer level) {
		this.level = level;
	}


	public long getRetainedSize() {
		return retainedSize;
	}


	public void setRetainedSize(long retainedSize) {
		this.retainedSize = retainedSize;
	}


	public int getSameTypeNodeCount() {
		return sameTypeNodeCount;
	}


	public void setSameTypeNodeCount(int sameTypeNodeCount) {
		this.sameTypeNodeCount = sameTypeNodeCount;
	}


	public void setShadowChildNodes(List<Node<E>> shadowChildNodes) {
		this.shadowChildNodes = shadowChildNodes;
	}

	public List<Node<E>> getShadowChildNodes() {
		return shadowChildNodes;
	}
	
}
