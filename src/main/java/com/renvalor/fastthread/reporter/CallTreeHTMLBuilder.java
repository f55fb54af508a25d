/*
 * Renders a call tree as nested HTML lists: toCallTreeContent guards against a missing tree and
 * catches failures, while appendChildren recurses through the nodes and emits one list per level.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The call tree of a dump (all stack traces merged) as nested HTML lists.
 */
public class CallTreeHTMLBuilder {
	private final static Logger s_logger = LogManager.getLogger(CallTreeHTMLBuilder.class);

	/**
	 * Each node as "count - stack line" with its children nested below it; the root's own line
	 * is left out. Empty for no tree.
	 */
	public static String toCallTreeContent(Node<CallTreeLine> rootNode) {
		try {
			// A root with no child list gives ""; a root with an empty child list still gives one
			// empty list.
			if (rootNode == null || rootNode.getChildNodes() == null) {
				return "";
			}
			StringBuilder html = new StringBuilder();
			appendChildren(rootNode, html);
			return html.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build toCallTreeContent: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	private static void appendChildren(Node<CallTreeLine> node, StringBuilder html) {
		html.append("<ul>");
		// Recursion goes as deep as the tree; each child's count and escaped stack line open its
		// list item, and its own children are nested inside that item.
		for (Node<CallTreeLine> child : node.getChildNodes()) {
			CallTreeLine line = child.getEntity();
			html.append("<li>").append(line.getCount()).append(" - ").append(Beautician.escapeHtml(line.getStackLine()));
			// Leaves get no nested list, so no empty list appears below the top level.
			if (child.getChildNodes() != null && !child.getChildNodes().isEmpty()) {
				appendChildren(child, html);
			}
			html.append("</li>");
		}
		html.append("</ul>");
	}
}
