/*
 * Turns an HDAnalysisResult's per-object shallow-size graphs into page fragments.
 * buildShallowObjectGraphDivs emits one numbered panel and container div per graph.
 * drawShallowObjectGraphs emits a JavaScript function that walks the graphs in the same key order,
 * assigns nodes and edges arrays for each one and calls drawGraph on the matching container. Node
 * sizes are scaled by a factor computed lazily from the largest shallow and accumulated sizes and
 * cached in a public field. Static helpers build header text and escape strings for HTML or for
 * single-quoted JavaScript literals.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.framework.network.Edge;
import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.heaphero.util.HeapUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDHTMLReporter {
    protected static final Logger s_logger = LogManager.getLogger(HDHTMLReporter.class);
	private HDAnalysisResult result;
	
	public HDHTMLReporter(HDAnalysisResult result) {
		this.result = result;
	}

	public HDAnalysisResult getResult() {
		return result;
	}

	public String drawShallowObjectGraphs() {
		StringBuilder content = new StringBuilder();
		content.append(DRAW_SHALLOW_GRAPHS_START);
		try {		
			int i = 1;
			for (ObjectUnit largeObject : result.getShallowSizeGraphs().keySet()) {		
				StringBuilder tmpG = new StringBuilder();
				// The index is taken before the try, so a null or failing graph still uses up its
				// number. This keeps objectGraphN aligned with the div ids from
				// buildShallowObjectGraphDivs, which counts every key of the same map.
				int idx = i++;
				try {
					NetworkGraph<MemoryUnit> g = result.getShallowSizeGraphs().get(largeObject);
					if(g == null)
						continue;
					// The emitted script reassigns the shared nodes and edges variables for each
					// graph and then calls drawGraph at once. Each call must therefore follow its
					// own assignments.
					tmpG.append(toJsonString(g, NetworkGraph.Size.SHALLOW)).append(BREAK).
					append("drawGraph('objectGraph" + idx + "', nodes, edges);").append(BREAK);
				} catch (Exception e) {
				    s_logger.error("Failed to networkGraph for: " + largeObject + ", because of:" + ExceptionUtil.getDetails(e));
				}
				content.append(tmpG);
			}
			// Closes the function opened by DRAW_SHALLOW_GRAPHS_START.
			content.append("}");
			return content.toString();
		} catch (Exception e) {
		    s_logger.error("Failed to buildDrawFunction(): " + ExceptionUtil.getDetails(e));
			// On failure the page still gets a callable function, with an empty body.
			return DUMMY_DRAW_SHALLOW_FUNCTION;
		}
	}	
	
	public String buildShallowObjectGraphDivs() {
		try {
			StringBuilder contents = new StringBuilder();
			int i = 1;
			for(ObjectUnit largeObject : result.getShallowSizeGraphs().keySet()) {
				NetworkGraph<MemoryUnit> g = result.getShallowSizeGraphs().get(largeObject);
				contents.
				append("<div class=\"panel panel-default\"><div class=\"panel-heading\">").
				append("#" + i + " Large Object: " + escapeHtml(buildHeader(largeObject, result.getClassDictionaryInverse())) + "</div>").
				
				append("<div class=\"panel-body\">").
				
				append("<style type=\"text/css\">").
				append("#objectGraph" + i + " {").
				append("\twidth: 100%;").
				append("\theight: 700px;").
				append("}").
				append("</style>").
				append(BREAK).
				
				append("<div id=\"objectGraph" + i++ + "\"></div>").			
				append("</div>").
				append("</div>").
				append(BREAK).
				append(BREAK);
			}		
			return contents.toString();
		} catch (Exception e) {
			// Any failure yields no panels at all and is not logged.
			return "";
		}
	}
	
	public long getLargestShallowObjectSize() {
		try {
			// Reads the size of the first key in the map's iteration order. An empty map throws
			// NoSuchElementException, which is turned into 0.
			return result.getShallowSizeGraphs().keySet().iterator().next().getSize();
		} catch (Exception e) {
			return 0;
		}
	}
	
	public long getLargestAccumulatedObjectSize() {
		try {
			// Same approach over the accumulation-point graphs, but it uses retained size.
			// Failures also give 0.
			return result.getAccumulationPointsGraphs().keySet().iterator().next().getRetainedSize();
		} catch (Exception e) {
			
		}
		return 0;
	}
	
	public Long relativeFactor; // largest object size divided by 10
	public Node<MemoryUnit> largestNode;
	public void computeRelativeFactor() {
		try {
			long largestObject1 = getLargestShallowObjectSize();
			long largestObject2 = getLargestAccumulatedObjectSize();
			long largestObject = Math.max(largestObject1, largestObject2);
			// Integer division. For example, a largest size of 5,000,000 gives a factor of
			// 500,000, so a 1,200,000-byte node is drawn with value 2.
			relativeFactor =  largestObject / 10;
		} catch (Exception e) {
		    s_logger.error("Failed to get relative Factor: " + ExceptionUtil.getDetails(e));
			// The value -1 tells the static toJsonString to derive its divisor from the graph's
			// own first node instead.
			relativeFactor = -1L;
		}
	}
	public Node<MemoryUnit> getLargestNode() {
		if(largestNode == null)
			computeRelativeFactor();
		return largestNode;
	}
	
	public long getRelativeFactor() {
		// relativeFactor is a boxed Long, so null marks "not yet computed". The first call fills
		// the cache.
		if(relativeFactor == null)
			computeRelativeFactor();
		return relativeFactor;
	}
	public String toJsonString(NetworkGraph<MemoryUnit> g, NetworkGraph.Size sizeType) {
		// Passes a null root node, so no node in these graphs is highlighted.
		return toJsonString(g, sizeType, null, getLargestNode(), getRelativeFactor(), result);
	}

	
	/**
	  Builds the JavaScript nodes and edges arrays for the given graph.
	 
	  @param rootNode node to highlight, may be null
	 */
	public static String toJsonString(NetworkGraph<MemoryUnit> g, NetworkGraph.Size sizeType, 
			Node<MemoryUnit> rootNode,
			Node<MemoryUnit> largestNode,
			long relativeFactor,
			HDAnalysisResult result) {
	    StringBuilder sbNodes = new StringBuilder();
		sbNodes.append("nodes = [");
		long maxSize = 1; // just initialization
		long relativeSize = 1;
		try {
			// A relativeFactor of -1 switches to a per-graph divisor: one tenth of the first
			// node's shallow size, or of its HeapUtil.totalSize for other size types. Any
			// exception during that lookup is ignored.
			relativeSize = relativeFactor;
			if(relativeSize == -1) {
				if(sizeType == NetworkGraph.Size.SHALLOW) {
					maxSize = g.getNodes().get(0).getEntity().getSize();
				} else {
					maxSize = HeapUtil.totalSize(g.getNodes().get(0));
				}
				
				relativeSize = maxSize / 10;
			}
		} catch (Exception e) {}
		int maxLevel = 0;
		for(Node<MemoryUnit> node : g.getNodes()) {
			MemoryUnit mU = node.getEntity();
			long size = 1;
			if(sizeType == NetworkGraph.Size.SHALLOW) {
				size = mU.getSize();
			} else {
 				size = HeapUtil.totalSize(node);
			}
			// Nodes that round down to 0 are forced to 1, so they stay visible. For example,
			// 30,000 bytes divided by 500,000 gives 0, which becomes 1.
			long finalSize = size / relativeSize;
			if(finalSize == 0)
				finalSize = 1;
			// The address is the node id, and edges below refer to the same address strings in
			// from and to.
			sbNodes.append("{id: '" + mU.getAddress() + "', value: " + finalSize + "");
			if(node.getLevel() != null) {
				sbNodes.append(", level: " + node.getLevel());
				if(node.getLevel() > maxLevel)
					maxLevel = node.getLevel();
			}
			
			// Only the node whose address matches the root node's address gets the green color.
			if(rootNode != null
			 	&& rootNode.getEntity().getAddress() == node.getEntity().getAddress())
				sbNodes.append(", color: '#7BE141'");
			
			// Title and label go inside single-quoted JavaScript literals, so both pass through
			// escapeJs. The label is wrapped in bold tags.
			sbNodes.append(", title: '" + escapeJs(Beautician.nodeTitle(node, sizeType, result.getClassDictionaryInverse())) + 
				"', label: '<b>" + escapeJs(Beautician.nodeLabel(node, result.getClassDictionaryInverse())) + "</b>'"
				+ "},");
		}
		
		sbNodes.append("];").append(BREAK);
		StringBuilder sbEdges = new StringBuilder();
		sbEdges.append("edges = [");
		for(Edge<MemoryUnit> edge : g.getEdges()) {
			sbEdges.append("{from: '" + edge.getStart().getEntity().getAddress() + "', to: '" +
					edge.getEnd().getEntity().getAddress() + "'");
			
			if(edge.getName() != null)
				sbEdges.append(", label: '" + escapeJs(edge.getName()) + "'");
			
			// Shallow graphs put the arrowhead at the edge's start node; all other size types put
			// it at the end node.
			if(sizeType == NetworkGraph.Size.SHALLOW) {
				sbEdges.append(", arrows:'from', dashes:true},");
			} else {
				sbEdges.append(", arrows:'to', dashes:true},");				
			}
		}
		sbEdges.append("];");
		// combine
		return sbNodes.append(sbEdges).toString();
	}
	
	/**
	 * Scales each object against one hundredth of the first object's size and takes a color from
	 * LargeObjectsHTMLBuilder.COLORS by position. Any failure is logged and replaced with an empty
	 * nodes assignment.
	 */
	private static Object toJSONString(List<ObjectUnit> topObjectsBySize,
			Map<Integer, String> inverseDictionary) {
		try {
			long maxSize = 1; // just initialization
			long relativeSize = 1;
			try {
				maxSize = topObjectsBySize.get(0).getSize();
				relativeSize = maxSize / 100;
			} catch (Exception e) {}
			StringBuilder sbNodes = new StringBuilder();
			sbNodes.append("nodes = [");
			int i = 0;
			
			for(ObjectUnit obj : topObjectsBySize) {
				long size = obj.getSize();
				long finalSize = size / relativeSize;
				if(finalSize == 0)
					finalSize = 1;
				sbNodes.append("{ color: '" + LargeObjectsHTMLBuilder.COLORS[i] + "', id: " + ++i + ", value: " + finalSize +
						", label: '" + escapeJs(Beautician.className(obj, inverseDictionary)) + "'},").append(BREAK);
			}
			
			sbNodes.append("];");

			return  sbNodes.toString();
		} catch (Exception e) {
		    s_logger.error("Failed to drawTopObjectGraph(): " + ExceptionUtil.getDetails(e));
			return "nodes = '';";
		}	
	}
		
	/**
	 * Full class name plus formatted retained size. On failure it logs and returns an empty
	 * string.
	 */
	public static String buildRetainedHeader(ObjectUnit unit, Map<Integer, String> inverseDictionary) {
		try {
			StringBuilder title = new StringBuilder().
			append(Beautician.fullClassName(unit, inverseDictionary)).
			append(" - ").
			append(BytesFormatter.toStringInputInBytes(unit.getRetainedSize()));
			
			return title.toString();
		} catch (Exception e) {
		    s_logger.error("Failed to buildHeader: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	/**
	 * Short class name plus the unit's pretty-printed size. It is used for the escaped panel
	 * headings.
	 */
	public static String buildHeader(MemoryUnit unit, Map<Integer, String> inverseDictionary) {
		try {
			StringBuilder title = new StringBuilder().
			append(Beautician.className(unit, inverseDictionary)).
			append(" - ").
			append(Beautician.getPrettySize(unit));
			
			return title.toString();
		} catch (Exception e) {
		    s_logger.error("Failed to buildHeader: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Uses HeapUtil.totalSize of the node rather than the entity's own size.
	 */
	public static String buildHeader(Node<MemoryUnit> node, Map<Integer, String> inverseDictionary) {
		try {
			StringBuilder title = new StringBuilder().
			append(Beautician.className(node.getEntity(), inverseDictionary)).
			append(" - ").
			append(BytesFormatter.toStringInputInBytes(HeapUtil.totalSize(node)));
			
			return title.toString();
		} catch (Exception e) {
		    s_logger.error("Failed to buildHeader: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	
	private static String escapeJs(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces the five HTML-significant characters with entities. Null becomes an empty string.
	 */
	private static String escapeHtml(String value) {
		if (value == null)
			return "";
		StringBuilder sb = new StringBuilder(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String topObjects3DJSON() {
		return "";
	}
	
	public String toTopObjectsContent() {
		return "";
	}
	public static final String BREAK = "\n";
	
	public static final String DRAW_SHALLOW_GRAPHS_START = 
		"function drawShallowObjectGraphs() {"; 
	/**
	 * An empty function body, returned when building the real function fails.
	 */
	public static final String DUMMY_DRAW_SHALLOW_FUNCTION = DRAW_SHALLOW_GRAPHS_START + "}"; 
	public static final String EMPTY_EDGES = "edges = '';";
	public static final String EMPTY_NODES = "nodes = '';";
	
}
