/*
 * Serialises a NetworkGraph of memory units into JavaScript source that declares a nodes array and
 * an edges array, using object addresses as node ids. Node sizes are scaled into the range 1 to
 * 10, and one optional node, matched by address, is drawn larger, in red and with its retained
 * size.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.framework.network.Edge;
import com.renvalor.framework.network.NetworkGraph;
import com.renvalor.framework.network.NetworkGraph.Size;
import com.renvalor.framework.tree.Node;
import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.heaphero.entity.MemoryUnit;

public class NetworkGraphPainter
{

    /**
     * Matches by address rather than object identity; a null highlight matches no node.
     */
    public static boolean isHighlightingNode(MemoryUnit highlightMU, Node<MemoryUnit> node)
    {
        return (highlightMU != null && highlightMU.getAddress() == node.getEntity().getAddress());
    }

    public static String toJsonString(NetworkGraph<MemoryUnit> networkGraph, MemoryUnit highlightMU, long relativeFactor, Size sizeType, HDAnalysisResult result)
    {
        StringBuilder builder = new StringBuilder();

        builder.append("nodes = [");

        long highestValue = 1;
        long divValue = -1;

        // Example: with relativeFactor -1 and a first node of 5000 bytes, divValue is 500, so a
        // 1200-byte node gets 2, a 300-byte node is raised to 1 and an 8000-byte node is capped at
        // 10. If reading the first node throws, the exception is ignored and divValue keeps the
        // value passed in.
        try {
            //relativeFactor is the divisor; if it is -1, use a tenth of the first node's size (at least 1)
            divValue = relativeFactor;

            if(divValue == -1){
                highestValue = networkGraph.getNodes().get(0).getEntity().getSize();
                divValue = Math.max(1L, ((long) highestValue /10));
            }
        }
        catch (Exception e){

        }

        //highest node level seen so far
        int maxDepthLevel = 0;

        for (Node<MemoryUnit> node : networkGraph.getNodes())
        {
            MemoryUnit memoryUnit = node.getEntity();
            // The highlighted node is measured by retained memory and every other node by shallow
            // size, both scaled by the same divisor.
            long size = isHighlightingNode(highlightMU, node) ? memoryUnit.getRetainedSize() : memoryUnit.getSize();
            long value = size / divValue;


            //if the size of the object is smaller than the divValue then set the value as 1
            if(value == 0)
            {
                value = 1;
            }

            //cap the value at 10
            if(value > 10)
            {
                value = 10;
            }


            //we may have situations where the retained memory is less than the divValue. In that case the network graph does not clearly show the highlighted node.
            //we intervene in the rendering process and set the value as 2 to make the node stick out.
            if(isHighlightingNode(highlightMU, node) && value == 1)
            {
                value = 2;
            }


            builder.append("{id: '" + memoryUnit.getAddress() + "', value: " + value);

            if(node.getLevel() != null) {
                builder.append(", level: " + node.getLevel());
                if(node.getLevel() > maxDepthLevel)
                    maxDepthLevel = node.getLevel();
            }

            if (isHighlightingNode(highlightMU, node))
            {
                builder.append(", color: '#FF0000'");
                // Only the highlighted node's tooltip follows sizeType; every other node always
                // shows shallow size.
                if(sizeType == Size.RETAINED)
                    builder.append(", title: '" + Beautician.nodeTitle(node, Size.RETAINED, result.getClassDictionaryInverse()) + "'");
                else

                    builder.append(", title: '" + Beautician.nodeTitle(node, Size.SHALLOW, result.getClassDictionaryInverse()) + "'");
            }
            else
            {
                builder.append(", title: '" + Beautician.nodeTitle(node, Size.SHALLOW, result.getClassDictionaryInverse()) + "'");
            }
              
            if ( ( node.getSameTypeNodeCount() > 0) )
            {
                // Appended after any red colour, so a highlighted node that also has same-type
                // nodes carries two color keys; in a JavaScript object literal the later key wins,
                // so it shows yellow.
                builder.append(", color: '#FFFF00'");
            }

            builder.append(", label: '<b>" + Beautician.nodeLabel(node, result.getClassDictionaryInverse()) + "</b>'},");
          
        }

        // Every node and edge entry ends with a comma, including the last, which JavaScript array
        // literals accept.
        builder.append("];\n\n");

        builder.append("edges = [");

        for (Edge<MemoryUnit> edge : networkGraph.getEdges())
        {
            builder.append("{from: '" + edge.getStart().getEntity().getAddress() + "', to: '" + edge.getEnd().getEntity().getAddress() + "'");

            if (edge.getName() != null)
            {
                builder.append(", label: '" + escapeJs(edge.getName()) + "'");
            }

            // arrows:'from' puts the arrowhead at the start node, and every edge is drawn dashed.
            builder.append(", arrows:'from', dashes:true},");
        }
        
        builder.append("];\n\n");
        
        return builder.toString();
    }

    /**
     * Same escaping as in the large-objects builder: quotes, backslash, line breaks, angle
     * brackets and U+2028/U+2029 for a quoted JavaScript string; null becomes the text null.
     */
    private static String escapeJs(String s)
    {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray())
        {
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
