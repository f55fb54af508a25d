package com.renvalor.heaphero.reporter;

import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.util.ExceptionUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShallowObjectsHTMLBuilder
{
	// <editor-fold defaultstate="collapsed" desc="VARIABLES">
	public static final Logger s_logger = LogManager.getLogger(ShallowObjectsHTMLBuilder.class);

	/**
	 * The RQ Sequence ID
	 */
	public static final String 	RQ_SEQUENCE_ID 		= "gid"; 

	/**
	 * The results of Analysis
	 */
	private HDAnalysisResult result;

	/**
	 * The Relative Factor
	 */
	private long relativeFactor;

	/**
	 * The largest node
	 */
	private Node<MemoryUnit> largestNode;
	// </editor-fold>

	// Strings
	public static final String 	DRAW_GRAPHS_START 			= "function drawShallowSizeGraphs() {";
	public static final String 	DUMMY_GRAPHS_FUNCTION 		= "function drawShallowSizeGraphs() {}";
	public static final String 	SORRY_MSG 					= "Sorry unable to build Text";
	public static final String 	INVALID_ID 					= "Sorry, it looks like Invalid Id is passed";

	public static final String 	OBJ_START 					= "<span class='label label-success'><i class='fa fa-lg fa-minus-circle'></i>";
	public static final String 	OBJ_END 					= "</span>";

	// Constrcutor
	public ShallowObjectsHTMLBuilder(HDAnalysisResult result)
	{
		this.result = result;
	}

	// Constrcutor
	public ShallowObjectsHTMLBuilder(HDAnalysisResult result, Node<MemoryUnit> largestNode, Long relativeFactor)
	{
		this(result);
		this.largestNode		= largestNode;
		// A null factor is stored as -1.
		this.relativeFactor 	= (relativeFactor!= null) ? relativeFactor : -1;
	}

	/**
	 * To Draw the Raw javascript Graphs for Shallow Sizes.
	 */
	public String drawShallowSizeGraphs() 
	{
		StringBuilder builder = new StringBuilder();
		builder.append(DRAW_GRAPHS_START);

		try
		{
			int graphCounter =1;

			for(ObjectUnit largeClass : result.getShallowSizeGraphs().keySet())
			{
				// Each graph is built in its own buffer, so a failure leaves no partial script in
				// the output; the graph is logged and skipped.
				StringBuilder graphBuilder = new StringBuilder();
				int idx = graphCounter++;
				try
				{
					NetworkGraph<MemoryUnit> graph = result.getShallowSizeGraphs().get(largeClass);
					if(graph == null) continue;

					// The counter advances for every key, also when a graph fails, so each graph goes
					// to the div numbered for its key.
					graphBuilder
					.append(NetworkGraphPainter.toJsonString(graph, largeClass, relativeFactor, NetworkGraph.Size.SHALLOW, result))
					.append("\n")
					.append("drawGraph('shallowGraph"+ idx + "', nodes, edges);")
					.append("\n");
				}
				catch (Exception e) 
				{
					s_logger.error("Failed to networkGraph for: " +largeClass +", because of:" +com.renvalor.util.ExceptionUtil.getDetails(e));
				}

				// Append at the end
				builder.append(graphBuilder);
			}

			builder.append("}");
			return builder.toString();
		} 
		catch(Exception e)
		{
			s_logger.error("Failed to buildDrawFunction(): " +com.renvalor.util.ExceptionUtil.getDetails(e));
			// Returning an empty function keeps drawShallowSizeGraphs defined on the page when
			// building fails.
			return DUMMY_GRAPHS_FUNCTION;				
		}
	}

	/**
	 * Draw the divs to contain data for Shallow Sizes
	 */
	public String buildShallowSizeGraphDivs()
	{
		try
		{
			StringBuilder builder = new StringBuilder();

			int divCount = 1;
			// Divs are numbered shallowGraph1, shallowGraph2 and so on, in the same key order that
			// drawShallowSizeGraphs uses for its drawGraph ids.
			for(ObjectUnit m : result.getShallowSizeGraphs().keySet())
			{
				NetworkGraph<MemoryUnit> graph = result.getShallowSizeGraphs().get(m);

				builder .append("<div class=\"panel panel-default\"><div class=\"panel-heading\">")
				.append("#" +divCount +" Large Object: " +HDHTMLReporter.buildHeader(m, result.getClassDictionaryInverse()) +"</div>")
				.append("<div class=\"panel-body\">")
				.append("<style type=\"text/css\">")
				.append("#shallowGraph" +divCount +" {")
				.append("\twidth: 100%;")
				.append("\theight: 700px;")
				.append("}")
				.append("</style>").append("\n")

				.append("<div id=\"shallowGraph" +divCount++ +"\"></div>")
				.append("</div></div>").append("\n").append("\n");
			}			

			return builder.toString();
		}
		catch(Exception e)
		{
			// Any failure yields no divs at all and is not logged.
			return "";
		}
	}

	// <editor-fold defaultstate="collapsed" desc="Text Tree">

	//  Text Tree of the first retained size graph
	public String buildTextTree()
	{
		try
		{
			StringBuilder textTree 		= new StringBuilder();

			Iterator<Node<MemoryUnit>> tIterator		= result.getRetainedSizeGraphs().keySet().iterator();

			// Only the first retained-size tree is rendered. With no trees, the result is an empty
			// string.
			if(tIterator.hasNext())
			{
				Node<MemoryUnit> next = tIterator.next();

				textTree.append(buildTextTree(next));
				textTree.append("<br/>");
				textTree.append("<br/>");
			}
			
			return textTree.toString();
		} 
		catch(Exception e)
		{
			s_logger.error("Failed to build Text Tree: " +com.renvalor.util.ExceptionUtil.getDetails(e));
		}

		// Return empty String
		return "";
	}

	/**
	 * Build Text Tree for particular RQ ID
	 */
	public String buildTextTree(String rqID)
	{
		try
		{
			int rootID = 0;
			try 
			{
				// A non-numeric id returns INVALID_ID before the graphs are touched.
				rootID =Integer.valueOf(rqID);	
			}
			catch (Exception e) 
			{
				return INVALID_ID;
			}
			
			if(result != null && result.getRetainedSizeGraphs() != null && result.getRetainedSizeGraphs().keySet() != null)
			{
				// The id is a zero-based position in the key iteration order. For example, "2"
				// selects the third tree. Negative or out-of-range ids fall through to SORRY_MSG.
				int treeCounter = 0;		
				for(Node<MemoryUnit> next : result.getRetainedSizeGraphs().keySet())
				{
					if(treeCounter++ != rootID) continue;
					
					return buildTextTree(next);
				}

			}

			// Return Failed Message
			return SORRY_MSG;
		} 
		catch(Exception e)
		{
			s_logger.error("Failed to buildTextTree(int): " +com.renvalor.util.ExceptionUtil.getDetails(e));
		}

		// Return Failed Message
		return SORRY_MSG;
	}

	/**
	 * Build the Text Tree for this particular Node
	 */
	public String buildTextTree(Node<MemoryUnit> rootNode) 
	{
		try
		{
			StringBuilder builder = new StringBuilder();		
			
			builder .append("<div class='col-sm-12 col-md-12 col-lg-6'>")
					.append(" <div class='panel panel-default'>")
					.append("  <div class='panel-heading'>Tree Menu</div>")
					.append("  <div class='panel-body'>")
					.append("   <div class='tree'>")
					.append("\t<ul>");

			// Call the Recursive Method
			traverseBuildTreeHTML(rootNode, 0, builder);
			
			
			builder		.append("\t</ul>" )
						.append("   </div>" )
						.append("  </div>" )
						.append(" </div>")
						.append("</div>");
			
			// return the String
			return builder.toString();
		} 
		catch(Exception e)
		{
			s_logger.error("Failed to build Text Tree: " +com.renvalor.util.ExceptionUtil.getDetails(e));
		}

		// return empty String
		return "";
	}

	/**
	 * Limit the depth to 6 and the Number of Nodes to 1500
	 */
	private int totalNodeCount =0; 
	/**
	 * Renders the tree as nested list items, at most five levels deep: the root arrives with depth
	 * 0 and is counted as 1, and a node reaching 6 is dropped. The node budget lives in a field
	 * that is never reset, so it counts across every tree built by this instance; at most 1499
	 * nodes are rendered in total.
	 */
	private StringBuilder traverseBuildTreeHTML(Node<MemoryUnit> rootNode, int depthCount, StringBuilder builder)
	{
		// Null Check
		if(rootNode == null) return builder;
		
		// Depth constraints
		if(++depthCount >= 6) return builder;
		
		// Traversal constraints
		if(++totalNodeCount >= 1500) return builder;
		
		// Array nodes are never expanded. With more than one child, the label carries the child
		// count, for example 3 children give the class name followed by "3 enteries of ".
		if(rootNode.getEntity().getType() == MemoryUnit.MemoryUnitType.ARR)
		{
			List<Node<MemoryUnit>> childNodes = rootNode.getChildNodes();
			
			String className = Beautician.fullClassName(rootNode.getEntity(), result.getClassDictionaryInverse());
			
			if(childNodes != null  && childNodes.size() > 1)
			{
				className += (childNodes.size() +" enteries of ");

				builder.append(" <li>")
						.append("  " +OBJ_START +className +OBJ_END)
						.append(" </li>");
				
				return builder;
			}

			// append the Start
			builder.append(" <li>")
					.append("  " +OBJ_START +className +OBJ_END)
					.append(" </li>");
			
			//
			// Not a good idea to drill into Array Object
			// *****************************************
			return builder;
		}

		builder	.append( " <li>")
				.append( "  " +OBJ_START +Beautician.fullClassName(rootNode.getEntity(), result.getClassDictionaryInverse()) +OBJ_END);

		// return for no child
		if(rootNode.getChildNodes() == null)
		{
			// append the end
			builder.append( " </li>");
			
			// append the new StringBuilder
			return builder;
		}

		builder.append("<ul>");
		int childCount = 0;
		for(Node<MemoryUnit> child : rootNode.getChildNodes())
		{
			childCount++;

			boolean isLastChild = (childCount == rootNode.getChildNodes().size());

			// Recursive call for the depth
			traverseBuildTreeHTML(child, depthCount, builder);
		}
		builder.append("</ul>");

		// Return the builder
		return builder;
	}
	// </editor-fold>
}
