/*
 * Renders the retained-size graphs of an HDAnalysisResult as three page pieces: a JavaScript
 * function that draws each graph, a matching set of panel divs, and nested-list text trees of a
 * graph's root node. All three walk the same keySet of getRetainedSizeGraphs, so a node's position
 * in that iteration ties the pieces together. Graph numbers start at 1 in both the drawGraph calls
 * and the div ids, and each Text Version link passes that number minus one as gid, which
 * buildTextTree(String) matches by position. Tree rendering stops at a depth cap and a node-count
 * cap, and the node count lives in the instance.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.util.ExceptionUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RetainedSizeHTMLBuilder {
	public static final Logger s_logger = LogManager.getLogger(RetainedSizeHTMLBuilder.class);
	public static final String RQ_SEQUENCE_ID 						= "gid";

	private HDAnalysisResult result;	
	/**
	 * Set to -1 when the three-argument constructor gets null; the one-argument constructor leaves
	 * it at 0 and leaves largestNode null. Both values are passed through to
	 * HDHTMLReporter.toJsonString.
	 */
	private long relativeFactor;
	private Node<MemoryUnit> largestNode;
	
	public static final String DRAW_RETAINED_GRAPHS_START = "function drawRetainedObjectGraphs() {";
	public static final String DUMMY_RETAINED_GRAPHS_FUNCTION = "function drawRetainedObjectGraphs() {}";
	public static final String SORRY_MSG = "Sorry unable to build Text";
	public static final String INVALID_ID = "Sorry, it looks like Invalid Id is passed";
	
	public static final String OBJ_START =  "<span class='label label-success'><i class='fa fa-lg fa-minus-circle'></i> ";
	public static final String OBJ_END =  "</span>";


	public RetainedSizeHTMLBuilder(HDAnalysisResult result) { 
		this.result = result;
	}

	public RetainedSizeHTMLBuilder(HDAnalysisResult result, Node<MemoryUnit> largestNode, Long relativeFactor) {
		this(result);
		this.largestNode = largestNode;
		// -1 when no relative factor is given
		this.relativeFactor = (relativeFactor != null) ?  relativeFactor : -1; 
	}


	/**
	 * Builds one JavaScript function body that holds, for each graph, its toJsonString output and
	 * a drawGraph call. A graph whose JSON fails is logged and adds nothing. A failure outside the
	 * loop returns a function with the same name and an empty body, so the page still has
	 * something to call.
	 */
	public String drawRetainedObjectGraphs() {
		StringBuilder builder = new StringBuilder();
		builder.append(DRAW_RETAINED_GRAPHS_START);
		try {
			int counter = 1;
			for (Iterator<Node<MemoryUnit>> iter = result.getRetainedSizeGraphs().keySet().iterator(); iter.hasNext();) {
				Node<MemoryUnit> node = iter.next();
				NetworkGraph<MemoryUnit> networkGraph = result.getRetainedSizeGraphs().get(node);
				StringBuilder aNetworkGraph = new StringBuilder();
				try {
					aNetworkGraph.append(HDHTMLReporter.toJsonString(networkGraph, NetworkGraph.Size.RETAINED, node, largestNode, relativeFactor, result))
					.append("\n").append("drawGraph('objectGraphByRetainedSize" + (counter++) + "', nodes, edges);").append("\n").append("\n");
				} catch (Exception e) {
					s_logger.error("Failed to networkGraph for " + ExceptionUtil.getDetails(e));
				}
				builder.append(aNetworkGraph);
			}
			builder.append("}");
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to drawObjectGraphsRetainedSize(): " + ExceptionUtil.getDetails(e));
			return DUMMY_RETAINED_GRAPHS_FUNCTION;
		}
	}
	
	/**
	 * Emits one panel per graph, in the same order as drawRetainedObjectGraphs. The 1-based
	 * counter numbers the heading and the graph div, and counter-1 is both the gid of the Text
	 * Version link and the modal id. Any exception drops all panels and returns an empty string.
	 */
	public String buildRetainedObjectGraphDivs() {
		try {
			StringBuilder builder = new StringBuilder();

			int counter = 1;
			for (Iterator<Node<MemoryUnit>> iter = result.getRetainedSizeGraphs().keySet().iterator(); iter.hasNext();) {
				Node<MemoryUnit> node = iter.next();
				NetworkGraph<MemoryUnit> networkGraph = result.getRetainedSizeGraphs().get(node.getEntity());
				
				// counter is read as-is for the style rule and incremented only in the final div
				// id, so the style selector and the div carry the same number.
				builder.append("<div class=\"panel panel-default\">")
				.append("<div class=\"panel-heading\">")
					.append("#" + counter +  " Large Object retained size: " + HDHTMLReporter.buildHeader(node, result.getClassDictionaryInverse()))
				.append("</div>")
				.append("<div class=\"panel-body\">")
					.append("<div class=\"text-right\"><a href='heap-tree-text.jsp?gid=" + (counter-1) + "' class=\"btn btn-primary\" target=\"new\">Text Version</a></div>")
					.append("<button type=\"button\" class=\"btn btn-primary btn-lg\" data-toggle=\"modal\" data-target=\"#myModal"+(counter-1)+"\">Open Modal</button>")
					  .append("<div id=\"myModal"+(counter-1)+"\" class=\"modal fade\" role=\"dialog\">")
					    .append("<div class=\"modal-dialog\">")
					    
					      // Modal content
					      .append("<div class=\"modal-content\">")
					        .append("<div class=\"modal-header\">")
					          .append("<button type=\"button\" class=\"close\" data-dismiss=\"modal\">&times;</button>")
					          .append("<h4 class=\"modal-title\">Modal Header</h4>")
					        .append("</div>")
					        .append("<div class=\"modal-body\">")
					          .append("<p>Some text in the modal.</p>")
					        .append("</div>")
					        .append("<div class=\"modal-footer\">")
					          .append("<button type=\"button\" class=\"btn btn-default\" data-dismiss=\"modal\">Close</button>")
					        .append("</div>")
					      .append("</div>")
					      
					    .append("</div>")
					  .append("</div>")
					
					
					.append("<style type=\"text/css\">")
					.append("#objectGraphByRetainedSize" + counter + " {")
					.append("\twidth: 100%;")
					.append("\theight: 700px;")
					.append("}")
				.append("</style>").append("\n")
					.append("<div id=\"objectGraphByRetainedSize" + (counter++) + "\"></div>")
				.append("</div>")
			.append("</div>").append("\n")
			.append("\n");
				
			}
			
			return builder.toString();
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Renders only the first graph's root node, because the loop breaks after one pass; an empty
	 * map gives an empty string.
	 */
	public String buildTextTree() {
		try {
			StringBuilder builder = new StringBuilder();

			for (Iterator<Node<MemoryUnit>> iter = result.getRetainedSizeGraphs().keySet().iterator(); iter.hasNext();) {
				Node<MemoryUnit> node = iter.next();

				builder.append(buildTextTree(node));
				builder.append("<br/>");
				builder.append("<br/>");

				break;
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build Text Tree: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * gid is matched to a node's 0-based position in the keySet iteration, so gid=2 renders the
	 * third node. A non-integer gives INVALID_ID. A null result or map, a negative position or one
	 * past the end gives SORRY_MSG.
	 */
	public String buildTextTree(String nodeSequenceIdString) {
		try {
			int nodeSequenceId = 0;
			try {
				nodeSequenceId = Integer.valueOf(nodeSequenceIdString);
			} catch (Exception e) {
				return INVALID_ID;
			}
	
			if ( result == null ||  
					result.getRetainedSizeGraphs() == null || 
					result.getRetainedSizeGraphs().keySet() == null ) {
				return SORRY_MSG;
			}

			int counter = 0;
			for (Iterator<Node<MemoryUnit>> iter = result.getRetainedSizeGraphs().keySet().iterator(); iter.hasNext();) {
				Node<MemoryUnit> node = iter.next();

				if (counter++ != nodeSequenceId) {
					continue;
				}
				return buildTextTree(node);
			}
			return SORRY_MSG;
		} catch (Exception e) {
			s_logger.error("Failed to buildTextTree(int): " + ExceptionUtil.getDetails(e));
			return  SORRY_MSG;
		}
	}	
	
	/**
	 * Wraps the list from traverseBuildTreeHTML in panel and tree markup. The walk starts at depth
	 * 0, so the root counts as depth 1.
	 */
	public String buildTextTree(Node<MemoryUnit> node){
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("<div class='col-sm-12 col-md-12 col-lg-6'>");
			builder.append(" <div class='panel panel-default'>");
			builder.append("  <div class='panel-heading'>Tree Menu</div>");
			
			builder.append("  <div class='panel-body'>");
			builder.append("   <div class='tree'>");
			builder.append("\t<ul>");
			
			traverseBuildTreeHTML(node,0, builder);
				
		    builder.append("\t</ul>");
		    builder.append("   </div>");		
			builder.append("  </div>");
			builder.append(" </div>");
			builder.append("</div>");
			
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build Text Tree: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Never reset, so the 1500-node cap counts every node this instance has rendered across all
	 * trees.
	 */
	private int totalNodeCount = 0;
	/**
	 * Depth-first walk that appends one list item per node. Depth rises on entry and a node
	 * reaching 6 is skipped, so at most five levels appear. Once the running count reaches 1500 no
	 * further nodes render, and a null or skipped node appends nothing.
	 */
	private StringBuilder traverseBuildTreeHTML(Node<MemoryUnit> rootNode, int depthCount, StringBuilder builder) {

		if (rootNode == null) {
			return builder;
		}
		
		depthCount++;
		if (depthCount >= 6) {
			return builder;
		}
		totalNodeCount++;
		if (totalNodeCount >= 1500) {
			return builder;
		}
		
		// Array nodes are drawn as leaves and their children are never walked. With more than one
		// child the label gains the count, so an array with 3 children shows its class name
		// followed by "3 enteries of ".
		if (rootNode.getEntity().getType() == MemoryUnit.MemoryUnitType.ARR) {
			List<Node<MemoryUnit>> childNodes = rootNode.getChildNodes();
			String className = Beautician.fullClassName(rootNode.getEntity(), result.getClassDictionaryInverse());
			
			if (childNodes != null && childNodes.size() > 1) {
				className = className + childNodes.size() + " enteries of " ;
			
				builder.append(" <li>");
				String text = OBJ_START+ className + OBJ_END;
				builder.append("  " + text);
				builder.append(" </li>");
				return builder;
				
			} else {
	            builder.append(" <li>");
	            
	            String text = OBJ_START+ className + OBJ_END;
	            
	            builder.append("  "+text);
	            builder.append(" </li>");
	            
	            return builder;	
			}
		}
		
        builder.append(" <li>");
        
        String text = OBJ_START+ Beautician.fullClassName(rootNode.getEntity(), result.getClassDictionaryInverse())+ OBJ_END;
        
        builder.append("  "+text);
        

        // A null child list closes the item at once, while an empty list yields an empty nested
        // <ul></ul>.
        if(rootNode.getChildNodes() == null){
        	builder.append(" </li>");
            return builder;
        }
        
        builder.append("<ul>");
        int counter = 0;
        for(Node<MemoryUnit> childNode: rootNode.getChildNodes()){
        	counter++;
        	boolean isLastnode = counter == rootNode.getChildNodes().size();
        	// Children receive the already raised depth, so each level sits one deeper than its
        	// parent.
        	traverseBuildTreeHTML(childNode, depthCount, builder);
	    }
        builder.append("</ul>");        
		return builder;
	}	
}
