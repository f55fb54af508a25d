/*
 * Merges the call trees of several thread dumps into one tree whose node counts are summed per
 * stack line. buildCallTree takes each dump's tree from the subclass's getCallTree and deep-copies
 * it through cloneCallTree and cloneWithOutChildren. The first copy becomes the master, and the
 * rest are folded in with addCallTree, which calls mergeChildren recursively. An exception in
 * cloning or building is logged and gives a null result.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.analyzer.CallTreeBuilder;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class GlobalCallTreeBuilder {
    /**
     * Logs under the CallTreeBuilder category rather than this class.
     */
    protected static final Logger s_logger = LogManager.getLogger(CallTreeBuilder.class);

    /**
     * Recursive deep copy: each node is copied without children, then the clones of its children
     * are appended in order, so the copy keeps the same shape; an exception anywhere in the
     * subtree is logged and yields null.
     */
    public Node<CallTreeLine> cloneCallTree(Node<CallTreeLine> callTree) {
        try {
            Node<CallTreeLine> clone = cloneWithOutChildren(callTree);

            if (callTree.getChildNodes() != null) {
                for (Node<CallTreeLine> childNode : callTree.getChildNodes()) {
                    clone.addChildNode(cloneCallTree(childNode));
                }
            }

            return clone;

        } catch (Exception e) {
            s_logger.error("Failed to clone the node: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * The clone still points at the original's parent, not at a cloned parent. Retained size
     * restarts at 0, and children are cleared so cloneCallTree can attach freshly cloned ones.
     */
    public Node<CallTreeLine> cloneWithOutChildren(Node<CallTreeLine> original) {
        try {
            Node<CallTreeLine> clone = new Node<CallTreeLine>();
            clone.setEntity(original.getEntity().copy());
            clone.setParentNode(original.getParentNode());
            clone.setId(original.getId());
            clone.setLevel(original.getLevel());
            clone.setRetainedSize(0L);

            // Explicitly set them to null
            clone.setChildNodes(null);
            clone.setShadowChildNodes(null);

            return clone;

        } catch (Exception e) {
            s_logger.error("Failed to cloneWithoutChildren: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public Node<CallTreeLine> buildCallTree(List<AnalysisResult> analysisResults) {
        try {
            Node<CallTreeLine> masterTree = null;

            for (AnalysisResult analysisResult : analysisResults) {
                Node<CallTreeLine> newTree = getCallTree(analysisResult);
                // Working on a clone keeps the count updates made while merging on entities from
                // copy(), not on the tree held by the result.
                newTree = cloneCallTree(newTree);

                if (masterTree == null) {
                    // Only the first tree becomes the master. If getCallTree returned null the
                    // master stays null and the next tree is treated as the first; an empty list
                    // yields null.
                    masterTree = cloneCallTree(newTree);
                    continue;
                }

                addCallTree(masterTree, newTree);
            }

            return masterTree;

        } catch (Exception e) {
            s_logger.error("Failed to build callTree: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    public boolean addCallTree(Node<CallTreeLine> masterTree, Node<CallTreeLine> callTree) {
        if (masterTree == null || masterTree.getEntity() == null || masterTree.getEntity().getStackLine() == null) {
            return Boolean.FALSE;
        }

        if (callTree == null || callTree.getEntity() == null || callTree.getEntity().getStackLine() == null) {
            return Boolean.FALSE;
        }

        // Equal root lines merge: a master count of 3 plus a tree count of 2 gives 5, then the
        // children merge. This path still returns FALSE; TRUE only means the tree was attached as
        // a sibling under the master's parent, and with no parent and different lines nothing is
        // merged.
        if (masterTree.getEntity().getStackLine().equals(callTree.getEntity().getStackLine())) {
            masterTree.getEntity().setCount(masterTree.getEntity().getCount() + callTree.getEntity().getCount());
            mergeChildren(masterTree, masterTree.getChildNodes(), callTree.getChildNodes());
            return Boolean.FALSE;

        } else if (masterTree.getParentNode() != null) {
            masterTree.getParentNode().addChildNode(callTree);
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Children match by stack line. Matches get summed counts and merge recursively, and unmatched
     * call-tree children are added under masterNode as they are; a master with no children adopts
     * all of them at once.
     */
    public void mergeChildren(Node masterNode, List<Node<CallTreeLine>> masterChildren, List<Node<CallTreeLine>> callTreeChildren) {
        if (masterChildren == null) {
            if (callTreeChildren != null) {
                masterNode.addChildNodes(callTreeChildren);
            }
            return;
        }

        if (callTreeChildren == null) {
            return;
        }

        Map<String, Node<CallTreeLine>> mergerMap = new HashMap<String, Node<CallTreeLine>>();

        // When two master children share a stack line, the later one wins in the map, so matches
        // go only to it.
        for (Node<CallTreeLine> masterChild : masterChildren) {
            mergerMap.put(masterChild.getEntity().getStackLine(), masterChild);
        }

        for (Node<CallTreeLine> callTreeChild : callTreeChildren) {

            Node<CallTreeLine> masterChild = mergerMap.get(callTreeChild.getEntity().getStackLine());
            if (masterChild != null) {
                masterChild.getEntity().setCount(masterChild.getEntity().getCount() + callTreeChild.getEntity().getCount());
                mergeChildren(masterChild, masterChild.getChildNodes(), callTreeChild.getChildNodes());

            } else {
                masterNode.addChildNodes(callTreeChild);
            }
        }
    }

    public abstract Node<CallTreeLine> getCallTree(AnalysisResult analysisResult);

}
