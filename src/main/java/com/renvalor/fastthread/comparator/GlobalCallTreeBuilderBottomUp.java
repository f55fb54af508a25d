/*
 * Supplies each dump's bottom-up call tree, so the inherited merge builds one bottom-up tree
 * across all dumps.
 */
package com.renvalor.fastthread.comparator;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.framework.tree.Node;

public class GlobalCallTreeBuilderBottomUp extends GlobalCallTreeBuilder {

    @Override
    public Node<CallTreeLine> getCallTree(AnalysisResult result) {
        return result.getCallTreeBottomUp();
    }
}
