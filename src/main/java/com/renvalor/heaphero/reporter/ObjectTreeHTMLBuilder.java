/*
 * Renders the retention tree under a GC root as HTML for detail pages. buildObjectTree flattens
 * the tree through the report generator, ranking by retained memory across all generations, and
 * adds a stack trace first when the root's first heap GC root is a Java local variable. It then
 * prints the flattened nodes through a FormattedOutputBuffer.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.report.FormattedOutputBuffer;
import com.renvalor.heaphero.superpower.report.PrintObjTreeNode;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectTreeHTMLBuilder extends BaseHTMLBuilder{
    protected static final Logger s_logger = LogManager.getLogger(ObjectTreeHTMLBuilder.class);

    /**
     * LargeObjectsHTMLBuilder.isMemoryLeakSuspect looks for this exact phrase in root names, so
     * changing it changes which roots can be suspects.
     */
    public static final String GARBGE_OBJECTS =  "Unreachable (garbage) objects";

    public ObjectTreeHTMLBuilder(HeapStats hs, ReportGenerator generator){
        super(hs,generator);
    }

    /**
     * Uses only the first unfinalized-objects root; an empty list or any other failure is logged
     * and gives the text None.
     */
    public String buildFinalizationObjectTree(){
        try{
            ObjTreeNode.GCRoot root = hs.unfinalizedObjRoots.get(0);

            return buildObjectTree(root, hs, generator);
        } 
        catch (Exception e)
        {
            s_logger.error("Failed to buildFinalizationObjectTree: " + ExceptionUtil.getDetails(e));
            return "None";
        }

    }

    public static String buildObjectTree(ObjTreeNode.GCRoot root, HeapStats hs, ReportGenerator generator){
        try {
            StringBuilder builder = new StringBuilder();
            List<PrintObjTreeNode> flattenedObjTree = new ArrayList<>();

            generator.formatObjTreeNodesRecursive(root, -1, ObjTreeNode::getRetainedMemForAllGens, flattenedObjTree, generator.memNums);

            // The stack-trace step has its own try, so a failure there is logged and the reference
            // tree is still rendered, without the headings.
            try {
                HeapGCRoot firstHeapRoot = root.getFirstHeapGCRoot();
                if (firstHeapRoot != null && firstHeapRoot instanceof HeapGCRoot.JavaLocal) {
                    HeapGCRoot.JavaLocal jlRoot = (HeapGCRoot.JavaLocal) firstHeapRoot;
                    String stackTrace  = jlRoot.getStackTraceAsSingleString(hs.heap, generator.f);
                    builder
                        .append("<h3>Stack Trace</h3>")
                            .append(stackTrace)
                            .append("<hr/><br/>")
                            .append("<h3>Reference Tree</h3>");
                }
            } catch (Exception e) {
                s_logger.error("Failed to stack Trace: " + ExceptionUtil.getDetails(e));
            }


            FormattedOutputBuffer outputBuffer = new FormattedOutputBuffer();
            outputBuffer.printObjTreeCustomized(flattenedObjTree);
            builder.append(outputBuffer.getOutput());


            return builder.toString();
        } 
        catch (Exception e) {
            // An empty string here becomes the detail-page content stored by
            // LargeObjectsHTMLBuilder.
            s_logger.error("Failed to buildObjectTree(): " + ExceptionUtil.getDetails(e));
            return "";
        }
    }

    /** If root is a GCRootUnreachable, always return the phrase in GARBGE_OBJECTS
        Else return the root's name
    */
    public static String getRootNameString(ObjTreeNode.GCRoot root, HeapStats hs, ReportGenerator generator)
    {
        return (!(root instanceof ObjTreeNode.GCRootUnreachable)) ? root.getName(hs.heap, generator.f) : GARBGE_OBJECTS; 

    }
}
