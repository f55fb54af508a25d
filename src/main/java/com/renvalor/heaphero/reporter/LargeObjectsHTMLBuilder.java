/*
 * Turns the aggregated GC roots in HeapStats, which the loop treats as ordered by retained memory,
 * into the large-objects section of a heap report: an HTML table, a chart data string, a map of
 * detail pages, and a short list for the API response. build walks the roots until one falls below
 * the reporter's minimum size, flags leak suspects and adds an RCA item for each, then sums the
 * rest into one trailing row. The row index doubles as the object id, so buildLargeObjectTreeTitle
 * and buildLargeObjectTree find the same root again by its position.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.util.RCAReportItemFactoryHH;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LargeObjectsHTMLBuilder extends BaseHTMLBuilder{
    private static final Logger s_logger = LogManager.getLogger(LargeObjectsHTMLBuilder.class);

    /**
     * Compared with a strict greater-than, so a root retaining exactly 30 percent is not flagged.
     */
    public static final int MEM_LEAK_SUSPECT_THRESHOLD = 30; // percentage of retained memory as compared to the heap size


    public static final String MEM_LEAK_SUSPECT_TEXT =
    		"Object might be causing memory leak.";

    /**
     * Format template whose single %s receives the object's detail-page link; the visible text is
     * MEM_LEAK_SUSPECT_TEXT inside escaped double angle brackets.
     */
    public static final String MEM_LEAK_SUSPECT_HTML =
    		"<br/><a href='%s' target='new' style='color:#FB4D2A;text-decoration:underline;'>&lt;&lt;" +
    				MEM_LEAK_SUSPECT_TEXT  + "&gt;&gt;</a>";

    public static final String MAIN_COLOR = "#FC603B";


    public LargeObjectsHTMLBuilder(HeapStats hs, ReportGenerator generator){
        super(hs,generator);
    }

    /**
     * Decides in two steps: the whole heap must exceed half a gigabyte, then the root must not be
     * the unreachable group and its retained memory across all generations must exceed the
     * threshold percentage. Example: in a 2 GB heap a root retaining 700 MB is about 34 percent
     * and is flagged, while in a 400 MB heap nothing is flagged however large its share.
     */
    public static boolean isMemoryLeakSuspect(ObjTreeNode.GCRoot root, HeapStats hs, ReportGenerator generator) {
        double totalSize = BytesFormatter.convertToFormatted(hs.totalObjSize(),
                BytesFormatter.Format.b, BytesFormatter.Format.gb);

        //if the heap is small then no need to display suspect
        if (totalSize <= 0.5) {
            return Boolean.FALSE;
        }

        long retainedMem = root.getRetainedMemForAllGens();
        double percentage = generator.f.percentDouble(retainedMem);
        String rootStr = ObjectTreeHTMLBuilder.getRootNameString(root, hs, generator);

        // getRootNameString returns GARBGE_OBJECTS for unreachable roots, so the contains check
        // keeps them out of the suspects.
        return (!rootStr.contains(ObjectTreeHTMLBuilder.GARBGE_OBJECTS) &&
                    percentage > MEM_LEAK_SUSPECT_THRESHOLD);
        // If the percentage of retained memory for an object is more than the above threshold then,
        //it is a suspect.
    }

    /**
     * Fills webResponse.largeObjectsResponse and, when apiResponse is not null, its large-objects
     * list; rcaReport gains one memory-leak item per suspect. Exceptions are logged and swallowed,
     * and because the response fields are assigned only after the loops, a failure inside them
     * leaves those fields unset.
     */
    public void build(ReportResponse webResponse, HeapHeroJSONResponse apiResponse, ProblemPrinter rcaReport, HttpServletRequest request){
        try {
            StringBuilder builder = new StringBuilder();
            StringBuilder builderJSON = new StringBuilder();
            
            // nPrintedRoots and counter advance together, so counter is always the root's index in
            // hs.sortedAggrRoots, which the link ids and detail pages depend on.
            int nPrintedRoots = 0;
            int counter = 0;
            
            Map<Integer, PageDetail> objectDetails = new HashMap<>();
            List<ObjectType> apiObjectTypes = new ArrayList<>();

            for(ObjTreeNode.GCRoot root : hs.sortedAggrRoots) {
                long retainedMem = root.getRetainedMemForAllGens();

                // Breaking instead of skipping relies on the descending order: every later root is
                // treated as smaller and goes into the trailing summary row.
                if (retainedMem < generator.memNums.minReportedSize)
                    break;
                
                nPrintedRoots++;
                
                String rootStr = ObjectTreeHTMLBuilder.getRootNameString(root, hs, generator);
                
                double percentage = generator.f.percentDouble(retainedMem);
                String percentageText = generator.f.percentText(retainedMem);

                String retainedMemSize = BytesFormatter.toStringInputInBytes(retainedMem);

                String startText = "<font class=\"ClsName\">";
                String endText = "</font>";
                // The chart label, RCA item and API entry use the name taken from the ClsName font
                // markup, while the HTML table keeps the full rootStr.
                String formattedObjectName = ParserUtil.plough(rootStr, startText, startText.length(), endText);

                boolean isMemoryLeakSuspect = isMemoryLeakSuspect(root, hs, generator);
                //in this case add an RCA to the issue printer
                if (isMemoryLeakSuspect){
            		ProblemCountDescription pc = RCAReportItemFactoryHH.buildMemoryLeakItem(formattedObjectName, rcaReport);
            		rcaReport.addProblemCount(pc);
                }

                // Each entry is a JavaScript object literal followed by a comma and space, of the
                // form {y:<percentage>, indexLabelFontSize: 12, label: "<name> <size> (<percent
                // text>)"}; the text parts go through escapeJs because they sit inside double
                // quotes.
                builderJSON
                    .append("{y:").append(percentage).append(", indexLabelFontSize: ").append(12)
                    .append(", label: \"").append(escapeJs(formattedObjectName)).append(" ").append(escapeJs(retainedMemSize)).append(" (").append(escapeJs(percentageText)).append(")")
                    .append("\"}, ");
                
                buildWebResponse(builder, isMemoryLeakSuspect, rootStr, retainedMemSize, percentage, percentageText, counter, objectDetails, request);
                buildAPIResponse(apiResponse, isMemoryLeakSuspect, formattedObjectName, retainedMemSize, percentage, percentageText, counter, apiObjectTypes, request);

                counter++;
            }
            
            // Example: with 12 roots of which 4 meet the minimum size, the second loop sums
            // indices 4 to 11 and the row reads "... and 8 more objects retaining" their total and
            // its share.
            int nUnprintedRoots = hs.sortedAggrRoots.size() - nPrintedRoots;
            if (nUnprintedRoots > 0)
            {
                long remainingMem = 0;
                
                for (int i = nPrintedRoots; i < hs.sortedAggrRoots.size(); i++)
                {
                    ObjTreeNode.GCRoot root = hs.sortedAggrRoots.get(i);
                    
                    remainingMem += root.getRetainedMemForAllGens();
                }
                
                String percentageText = generator.f.percentText(remainingMem);
                builder
                    .append("<tr><td>").append("... and " + nUnprintedRoots + " more objects retaining " + BytesFormatter.toStringInputInBytes(remainingMem)).append(" (" + percentageText + ")").append("</td><td></td><td></td></tr>");
            }
            
            webResponse.largeObjectsResponse.largeObjects = builder.toString();
            webResponse.largeObjectsResponse.largeObjectsJSON = builderJSON.toString();
            webResponse.largeObjectsResponse.objectDetails = objectDetails;
            
            if(apiResponse != null){
                apiResponse.setLargeObjects(apiObjectTypes);
            }
        } 
        catch (Exception e) {
            s_logger.error("Failed to buildHistogram(): " + ExceptionUtil.getDetails(e));
        }
    }

    


     /**
      * Appends one row with a link to detail page counter, a bomb icon and warning link for
      * suspects, a progress bar sized by percentageText, and the retained size; it then builds
      * that root's title and full object tree at once and stores both under the same id.
      */
     protected void buildWebResponse(StringBuilder builder, Boolean isMemoryLeakSuspect, String rootStr, String retainedMemSize, double percentage, 
                                    String percentageText, int counter, Map<Integer, PageDetail> objectDetails, HttpServletRequest request){
                                        

                            String hyperLink = "./heap-report-a-object.jsp?id=" + counter + ReportURL.ycParam(request);
                            builder.append("<tr class=\"item\">")
                            .append("<td>")
                            .append(isMemoryLeakSuspect?"<i class=\"fas fa-bomb orange fa-3x\"></i>&nbsp;" : "")
                            .append("<a target=\"_blank\" href=\"" + hyperLink + "\"><u>")
                            .append(rootStr)
                            .append(" <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i>")
                            .append("</u></a>")
                            .append(isMemoryLeakSuspect?String.format(MEM_LEAK_SUSPECT_HTML,hyperLink):"")
                            .append("</td>")
                            .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" " +
                                            "aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" "
                                            + "aria-valuemax=\"100\" style=\"width:" + percentageText +"\" title=\"" + percentageText + "\">" + percentageText + "</div></div></td>")
                            .append("<td>")
                            .append(retainedMemSize)
                            .append("</td>")
                            .append("</tr>");



                            PageDetail pageDetail = new PageDetail();
                            pageDetail.title = buildLargeObjectTreeTitle(counter);
                            pageDetail.content = buildLargeObjectTree(counter);

                            objectDetails.put(counter, pageDetail);

                    
    }
    /**
     * Keeps only the first five rows, the five largest roots given the order; problem is null for
     * non-suspects and the percentage is narrowed to float.
     */
    private void buildAPIResponse(HeapHeroJSONResponse apiResponse, boolean isMemoryLeak, String objectName, String retainedMemSize, double percentage, 
                                        String percentageText, int counter, List<ObjectType> apiObjectTypes, HttpServletRequest request){

        //In case, we do not need to generate API only response, then return.
        if (apiResponse == null)
        {
            return;
        }

        if(counter < 5){
            String problem = isMemoryLeak ? MEM_LEAK_SUSPECT_TEXT : null;

            
            apiObjectTypes.add(new ObjectType(objectName, (float)percentage, retainedMemSize, problem));
        }
    }
        
        
    /**
     * Reads the root by position, so objectId must be a valid index; an out-of-range id or any
     * other failure is logged and gives an empty title.
     */
    public String buildLargeObjectTreeTitle(int objectId) {
            try {
    
                ObjTreeNode.GCRoot root = hs.sortedAggrRoots.get(objectId);
    
                long retainedMem = root.getRetainedMemForAllGens();
    
                String rootStr = ObjectTreeHTMLBuilder.getRootNameString(root, hs, generator);
                String percentageText = generator.f.percentText(retainedMem);
    
                return "What does " + BytesFormatter.toStringInputInBytes(retainedMem) + " (" + percentageText + ") of " + rootStr + " contain? ";
            } 
            catch (Exception e) {
                s_logger.error("Failed to buildObjectTreeTitle(): " + ExceptionUtil.getDetails(e));
                return "";
            }
        }
    /**
     * This method does not catch, so an invalid objectId throws IndexOutOfBoundsException to the
     * caller; rendering errors inside buildObjectTree give an empty string instead.
     */
    public String buildLargeObjectTree(int objectId) {
        ObjTreeNode.GCRoot root = hs.sortedAggrRoots.get(objectId);
        return ObjectTreeHTMLBuilder.buildObjectTree(root, hs, generator);
    }

    /**
     * Escapes text for a quoted JavaScript string: backslash, both quotes, newline and carriage
     * return, angle brackets as unicode escapes so no HTML tag appears literally, and
     * U+2028/U+2029, which older JavaScript treats as line terminators. Null becomes the text null
     * through String.valueOf.
     */
    private static String escapeJs(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            switch (c) {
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
    
    /**
     * Palette of 21 hex colours whose first entry equals MAIN_COLOR.
     */
    public static final String[] COLORS =
        { "#FC603B", "#E28E41", "#07C8FA", "#C24642", "#86b402",
        "#004586", "#7E0021", "#FFD320", "#FF420E", "#4661EE",
        "#8dc21f", "#ea1515", "#1BCDD1", "#8FAABB", "#B08BEB",
        "#3EA0DD", "#578D1C", "#F5A52A", "#23BFAA", "#FAA586",
        "#EB8CC6"
        };
}
