/*
 * Tests two trees for structural equality: entities must be equal at every position, and children
 * are compared pairwise in list order, recursively.
 */
package com.renvalor.framework.tree;

import java.util.List;

public class NodeComparator<E> {
	
	public boolean compare(Node<E> tree1, Node<E> tree2) {
		try {
			List<Node<E>> tree1Children, tree2Children;
			
			if ((tree1 == null) && (tree2 == null)) {
				return Boolean.TRUE;
			}
			
			if ((tree1 == null) || (tree2 == null)) {
				return Boolean.FALSE;
			}
			
			
			if (!tree1.getEntity().equals(tree2.getEntity())) {
				return Boolean.FALSE;
			}
			
			tree1Children = tree1.getChildNodes();
			tree2Children = tree2.getChildNodes();
			
			int counter = 0;
			
			// A null child list and an empty one count as the same, so two leaves match either
			// way.
			boolean isTree1ChildrenEmpty = (tree1Children == null || (tree1Children != null && tree1Children.size() == 0 ));
			boolean isTree2ChildrenEmpty = (tree2Children == null || (tree2Children != null && tree2Children.size() == 0));
			if(isTree1ChildrenEmpty  && isTree2ChildrenEmpty){
				return Boolean.TRUE;
			}
			
			// Reached only when at least one side has children, so a null list on the other side
			// is a mismatch.
			if ((tree1Children == null) || (tree2Children == null)) {
				return Boolean.FALSE;
			}
			
			if (tree1Children.size() != tree2Children.size()) {
				return Boolean.FALSE;
			}
			
			// Order matters, so children [a, b] against [b, a] give false.
			for (Node<E> tree1Child: tree1Children) {
				Node<E> tree2Child = tree2Children.get(counter++);
				if (this.compare(tree1Child, tree2Child) == false) {
					return Boolean.FALSE;
				}
			}
		} catch (Exception e) {
			// Any exception, such as a null entity in the first tree, gives false.
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}

}
