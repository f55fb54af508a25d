/*
 * Serializes a call tree of stack lines into nested JSON-like text for a flame graph.
 * toCallTreeContent starts the recursive walk at the root and then appends the root's closing
 * brace. Each recursive step opens its own node's object and writes its children, but leaves its
 * own closing brace for the caller to write.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlameGraphHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(CallTreeHTMLBuilder.class);
    public static String HELP_TEXT = "All threads stack trace is combined in to one single flame graph. See <a href=\"https://blog.example/2018/12/07/benefits-of-a-flame-graph/\" target=\"_blank\"><u>it's benefits</u></a>.";
    
    public static String toCallTreeContent(Node<CallTreeLine> rootNode){
        try {
            if(rootNode == null){
                return "";
            }
            StringBuilder builder = new StringBuilder("");
            traverseAndGetNodes(rootNode , builder);  
            builder.append("}");
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build toCallTreeContent(): " + ExceptionUtil.getDetails(e));
            return "";
        }
    }
    
    /**
     * Gives the index of the last element, or -1 for an empty list.
     */
    public static <T> int getLast(final List<T> list) {
        final int st = list.size() -1;
        return st;
    }
    
    private static <T> boolean traverseAndGetNodes(Node<CallTreeLine> rootNode, StringBuilder builder) {
        CallTreeLine callTreeLine = rootNode.getEntity();
        // The count is written as a quoted string, and double quotes are stripped from the stack
        // line so they cannot end the name string early.
        String callTreeString = new StringBuilder()
                .append("\"value\":\"").append(callTreeLine.getCount()).append('\"').append(",")
                .append("\"name\":").append('\"').append(
                        callTreeLine.getStackLine().replace("\"", "")).append('\"').append(",")
                .toString();
        
        if(rootNode.getChildNodes() == null) {
            builder.append("{" + callTreeString);
            builder.append("\"children\": [ ]");
            return Boolean.TRUE;
        }
        
        if(rootNode.getChildNodes() != null) {
            builder.append("{" +callTreeString);
            builder.append("\"children\": [ ");
        }
        
        // Example: a root with count 5 named a and one leaf child with count 3 named b gives
        // {"value":"5","name":"a","children": [ {"value":"3","name":"b","children": [ ]}]}.
        for(Node<CallTreeLine> childNode : rootNode.getChildNodes()){
            boolean continueLooping = traverseAndGetNodes(childNode, builder);
            builder.append("}");
            int last_child_size = getLast(rootNode.getChildNodes());
            int store = rootNode.getChildNodes().indexOf(childNode);
            // A comma follows every child except the one whose position, found with indexOf,
            // equals the last index.
            if(store != last_child_size) {
                builder.append(",");
            }
            
            if(!continueLooping) {
                break;
            }
        }
        
        if(rootNode.getChildNodes() != null) {
            builder.append("]");
        }
        
        return Boolean.TRUE;
    }
}
