/*
 * Builds HTML and JavaScript fragments for the leak-suspect part of a heap report from an
 * HDAnalysisResult. drawAccumulationPointsGraphs emits a script function that calls drawGraph once
 * per accumulation-point graph, and buildAccumulationPointGraphDivs emits the divs those calls
 * draw into. Both walk the keys of the same map and number them from 1, so the ids match only
 * while the map keeps the same iteration order between the two calls. The buildTextTree overloads
 * pick a root from the retained-size graphs and render it as nested list items, bounded in depth
 * and node count by traverseBuildTreeHTML.
 */
package com.renvalor.heaphero.reporter;

import com.google.common.html.HtmlEscapers;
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

public class AccumulationPointHTMLBuilder
{
  public static final Logger s_logger = LogManager.getLogger(AccumulationPointHTMLBuilder.class);
  public static final String RQ_SEQUENCE_ID = "gid";
  private HDAnalysisResult result;
  /**
   * Passed on to NetworkGraphPainter.toJsonString. The three-argument constructor sets it to -1
   * when given null, and the one-argument constructor leaves it at 0.
   */
  private long relativeFactor;
  private Node<MemoryUnit> largestNode;
  public static final String DRAW_ACCUMULATION_GRAPHS_START = "function drawAccumulationPointsGraphs() {";
  public static final String DUMMY_ACCUMULATION_GRAPHS_FUNCTION = "function drawAccumulationPointsGraphs() {}";
  public static final String CONGRATULATIONS = "<i class=\"fa fa-smile-o fa-3x\"></i> Congratulations! No memory leaks detected.";
  public static final String SORRY_MSG = "Sorry unable to build Text";
  public static final String INVALID_ID = "Sorry, it looks like Invalid Id is passed";
  public static final String OBJ_START = "<span class='label label-success'><i class='fa fa-lg fa-minus-circle'></i>";
  public static final String OBJ_END = "</span>";

  public AccumulationPointHTMLBuilder(HDAnalysisResult result)
  {
    this.result = result;
  }

  public AccumulationPointHTMLBuilder(HDAnalysisResult result, Node<MemoryUnit> largestNode, Long relativeFactor)
  {
    this(result);
    this.largestNode = largestNode;
    this.relativeFactor = relativeFactor != null ? relativeFactor : -1;
  }

  /**
   * Returns the complete JavaScript function as a string. If the graphs map itself cannot be read,
   * for instance when it is null, the empty stub is returned instead, so the page still defines
   * the function.
   */
  public String drawAccumulationPointsGraphs()
  {
    StringBuilder builder = new StringBuilder();
    builder.append(DRAW_ACCUMULATION_GRAPHS_START);

    try
    {
      int counter = 1;

      Iterator<ObjectUnit> iterator = result.getAccumulationPointsGraphs().keySet().iterator();
      while (iterator.hasNext())
      {
        ObjectUnit objectUnit = iterator.next();
        StringBuilder aNetworkGraph = new StringBuilder();
        int idx = counter++;
        try
        {
          @SuppressWarnings("unchecked")
          NetworkGraph<MemoryUnit> networkGraph = (NetworkGraph<MemoryUnit>) result.getAccumulationPointsGraphs().get(objectUnit);

          // A key mapped to null draws nothing, but its number is already taken, so later graphs
          // stay aligned with their divs.
          if (networkGraph == null)
          {
            continue;
          }

          // The counter advances for every key, also when a graph fails, so each graph goes to the
          // div numbered for its key by buildAccumulationPointGraphDivs.
          aNetworkGraph
            .append(NetworkGraphPainter.toJsonString(networkGraph, objectUnit, relativeFactor, NetworkGraph.Size.RETAINED, result))
            .append("\n")
            .append("drawGraph('accumulationGraph" + idx + "', nodes, edges);")
            .append("\n");
        }
        catch (Exception e)
        {
          s_logger.error("Failed to networkGraph for: " + objectUnit + ", because of:" + ExceptionUtil.getDetails(e));
        }

        // After a failure the buffer for this key is still empty, because toJsonString throws
        // before anything is appended, so the key adds no script.
        builder.append(aNetworkGraph);
      }
      builder.append("}");
      return builder.toString();
    }
    catch (Exception e)
    {
      s_logger.error("Failed to buildDrawFunction(): " + ExceptionUtil.getDetails(e));
    }

    return DUMMY_ACCUMULATION_GRAPHS_FUNCTION;
  }

  
  /**
   * Returns the congratulations message when there are no graphs, and an empty string if building
   * fails.
   */
  public String buildAccumulationPointGraphDivs()
  {
    try
    {
      StringBuilder builder = new StringBuilder();
      int counter = 1;

      if (result.getAccumulationPointsGraphs() == null || result.getAccumulationPointsGraphs().size() == 0)
      {
        return CONGRATULATIONS;
      }
      Iterator<ObjectUnit> iterator = result.getAccumulationPointsGraphs().keySet().iterator();
      while (iterator.hasNext())
      {
        ObjectUnit objectUnit = iterator.next();

        @SuppressWarnings("unused")
        NetworkGraph<MemoryUnit> networkGraph = (NetworkGraph<MemoryUnit>) result.getAccumulationPointsGraphs().get(objectUnit);

        // The style rule uses the counter's current value and the post-increment in the div id
        // moves it on afterwards, so the rule and its div share one id, for example
        // accumulationGraph1 for the first key.
        builder
          .append("<div class=\"panel panel-default\"><div class=\"panel-heading\">")
          .append("#" + counter + " Leak Suspect: " + HDHTMLReporter.buildRetainedHeader(objectUnit, result.getClassDictionaryInverse()) + "</div>")
          .append("<div class=\"panel-body\">")
          .append("<style type=\"text/css\">")
          .append("#accumulationGraph" + counter + " {")
          .append("\twidth: 100%;")
          .append("\theight: 700px;")
          .append("}")
          .append("</style>")
          .append("\n")
          .append("<div id=\"accumulationGraph" + counter++ + "\"></div>")
          .append("</div></div>")
          .append("\n")
          .append("\n");
      }

      return builder.toString();
    }
    catch (Exception e)
    {
    }

    return "";
  }
  
  /**
   * Renders only the first key of the retained-size graphs, followed by two line breaks; an empty
   * map gives an empty string.
   */
  public String buildTextTree()
  {
    try
    {
      StringBuilder builder = new StringBuilder();

      Iterator<Node<MemoryUnit>> iterator = result.getRetainedSizeGraphs().keySet().iterator();
      if (iterator.hasNext())
      {
        Node<MemoryUnit> rootNode = iterator.next();
        builder.append(buildTextTree(rootNode));
        builder.append("<br/>");
        builder.append("<br/>");        
      }

      return builder.toString();
    }
    catch(Exception e)
    {
      s_logger.error("Failed to build Text Tree: " + ExceptionUtil.getDetails(e));
    }

    return "";
  }

  /**
   * Picks a root by its zero-based position in the key order of the retained-size graphs, so "2"
   * selects the third key. Text that is not an integer gives INVALID_ID, and a position past the
   * last key or a missing map gives SORRY_MSG.
   */
  public String buildTextTree(String nodeSequenceIdString)
  {
    try
    {
      int nodeSequenceId = 0;
      try
      {
        nodeSequenceId = Integer.valueOf(nodeSequenceIdString);
      }
      catch(Exception e)
      {
        return INVALID_ID;
      }

      if(result != null && result.getRetainedSizeGraphs() != null && result.getRetainedSizeGraphs().keySet() != null)
      {
        int counter = 0;
        Iterator<Node<MemoryUnit>> iterator = result.getRetainedSizeGraphs().keySet().iterator();
        while(iterator.hasNext())
        {
          Node<MemoryUnit> rootNode = iterator.next();
          if(counter++ == nodeSequenceId)
          {
            return buildTextTree(rootNode);
          }
        }
      }
    }
    catch(Exception e)
    {
      s_logger.error("Failed to buildTextTree(int): " + ExceptionUtil.getDetails(e));
    }

    return SORRY_MSG;
  }
  
  /**
   * Wraps the traversal output in panel and tree markup; any failure while building yields an
   * empty string rather than a partial tree.
   */
  public String buildTextTree(Node<MemoryUnit> node)
  {
    try
    {
      StringBuilder builder = new StringBuilder();

      builder.append("<div class='col-sm-12 col-md-12 col-lg-6'>")
             .append(" <div class='panel panel-default'>")
             .append("  <div class='panel-heading'>Tree Menu</div>")
             .append("  <div class='panel-body'>")
             .append("   <div class='tree'>")
             .append("\t<ul>");
      traverseBuildTreeHTML(node, 0, builder);
      builder
             .append("\t</ul>")
             .append("   </div>")
             .append("  </div>")
             .append(" </div>")
             .append("</div>");

      return builder.toString();
    }
    catch(Exception e)
    {
      s_logger.error("Failed to build Text Tree: " + ExceptionUtil.getDetails(e));
    }

    return "";
  }

  /**
   * Counts nodes across every traversal on this builder and is not reset here, so the 1500 limit
   * is shared by all trees this instance renders.
   */
  private int totalNodeCount = 0;
  // Depth is limited to 5 levels and the total output to 1500 nodes
  private StringBuilder traverseBuildTreeHTML(Node<MemoryUnit> rootNode, int depthCount, StringBuilder builder)
  {
    if (rootNode == null)
    {
      return builder;
    }

    // The first call passes 0, which becomes 1 here, and a call reaching 6 returns, so five levels
    // are drawn. depthCount is a local copy, so siblings all get their parent's depth.
    if(++depthCount >= 6)
    {
      return builder;
    }

    // Because of the pre-increment, the 1500th visit returns without output, so at most 1499 nodes
    // are drawn.
    if(++totalNodeCount >= 1500)
    {
      return builder;
    }
    
    // Array nodes are drawn as a single item and their children are never visited. When there is
    // more than one child, the child count is added to the label instead.
    if(rootNode.getEntity().getType() == MemoryUnit.MemoryUnitType.ARR)
    {
      List<Node<MemoryUnit>> childNodes = rootNode.getChildNodes();
      // Class names are HTML-escaped because they are inserted straight into the markup.
      String className = HtmlEscapers.htmlEscaper().escape(Beautician.fullClassName(rootNode.getEntity(), result.getClassDictionaryInverse()));

      if(childNodes != null && childNodes.size() > 1)
      {
        className = className + childNodes.size() + " enteries of ";
        builder.append(" <li>").append("  <span class='label label-success'><i class='fa fa-lg fa-minus-circle'></i>" + className + "</span>");
        builder.append(" </li>");
        return builder;
      }
      else
      {
        builder.append(" <li>").append("  <span class='label label-success'><i class='fa fa-lg fa-minus-circle'></i>" + className + "</span>").append(" </li>");
        return builder;
      }
    }
    else
    {
      builder.append(" <li>").append("  <span class='label label-success'><i class='fa fa-lg fa-minus-circle'></i>" + HtmlEscapers.htmlEscaper().escape(Beautician.fullClassName(rootNode.getEntity(), result.getClassDictionaryInverse())) + "</span>");
    }

    // A node without a child list closes its item here; otherwise its children are rendered inside
    // a nested list.
    if (rootNode.getChildNodes() == null)
    {
      builder.append(" </li>");
      return builder;
    }
    builder.append("<ul>");

    int counter = 0;
    for (Node<MemoryUnit> childNode : rootNode.getChildNodes())
    {
      ++counter;
      boolean isLastnode = counter == rootNode.getChildNodes().size();

      traverseBuildTreeHTML(childNode, depthCount, builder);
    }
    builder.append("</ul>");

    return builder;
  }

}
