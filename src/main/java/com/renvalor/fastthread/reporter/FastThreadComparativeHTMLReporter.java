/*
 * Holds the script fragments that wrap a CanvasJS thread-count comparison chart, and the check
 * that decides whether a comparative report flags detected problems. A caller writes
 * THREAD_COMPARISON_GRAPH_START, then the chart's data series, then THREAD_COMPARISON_GRAPH_END.
 * The end fragment closes the data array and the chart options, renders the chart on window load,
 * loads the CanvasJS script and adds the container div the chart draws into.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastThreadComparativeHTMLReporter extends BaseFastThreadComparativeReporter {
    private static final Logger s_logger = LogManager.getLogger(FastThreadComparativeHTMLReporter.class);
    
    
	/**
	 * Ends inside the open data array, so the text written after it must be comma-separated series
	 * objects.
	 */
	public static final String THREAD_COMPARISON_GRAPH_START = "\t<script type=\"text/javascript\"> \n" + 
	        "\twindow.onload = function () { \n" +
	        "\t\tvar chart = new CanvasJS.Chart(\"threadCountComparisonChartContainer\", \n" + 
	        "\t\t{ \n" +
	        "\t\t\ttheme: \"theme3\", \n" + 
	        "                        animationEnabled: true, \n" + 
	        "\t\t\ttitle:{ \n" + 
	        "\t\t\t\ttext: \"Thread Count Comparison\", \n" + 
	        "\t\t\t\tfontSize: 30 \n" + 
	        "\t\t\t}, \n" + 
	        "\t\t\ttoolTip: { \n" + 
	        "\t\t\t\tshared: true \n" + 
	        "\t\t\t}, \n" + 
	        "\t\t\taxisX:{ \n" + 
	        "\t\t\t\ttitle: \"Thread States\" \n" + 
	        "\t\t\t}, \n" + 
	        " \n" + 
	        "\t\t\taxisY: { \n" + 
	        "\t\t\t\ttitle: \"Thread Count\" \n" + 
	        "\t\t\t}, \n" + 
	        "\t\t\taxisY2: { \n" + 
	        "\t\t\t\ttitle: \"million barrels/day\" \n" + 
	        "\t\t\t}, \n" + 
	        " \n" + 
	        "\t\t\tlegend:{ \n" + 
	        "\t\t\t\tverticalAlign: \"top\", \n" + 
	        "\t\t\t\thorizontalAlign: \"center\" \n" + 
	        "\t\t\t}, \n" + 
	        "\t\t\tdata: [  \n"; 

	
    /**
     * The itemclick handler flips a series' visibility, treating an unset flag as visible, and
     * then re-renders the chart. The div id must match the id passed to CanvasJS.Chart in the
     * start fragment.
     */
    public static final String THREAD_COMPARISON_GRAPH_END = "\t\t\t \n" + 
            "\t\t\t], \n" +
            "          legend:{ \n" +
            "            cursor:\"pointer\", \n" +
            "            itemclick: function(e){ \n" +
            "              if (typeof(e.dataSeries.visible) === \"undefined\" || e.dataSeries.visible) { \n" +
            "              \te.dataSeries.visible = false; \n" +
            "              } \n" +
            "              else { \n" +
            "                e.dataSeries.visible = true; \n" +
            "              } \n" +
            "            \tchart.render(); \n" +
            "            } \n" +
            "          }, \n" +
            "        }); \n" + 
            " \n" + 
            "chart.render(); \n" + 
            "} \n" + 
            "</script> \n" + 
            "<script type=\"text/javascript\" src=\"assets/canvasjs-1.6.0/canvasjs.min.js\"></script> \n" + 
            "\t<div id=\"threadCountComparisonChartContainer\" style=\"height: 300px; width: 100%;\"> \n" + 
            "\t</div> \n";
    
    
    /**
     * Returns true only when this is not a dashboard instance, the request qualifies for the
     * subscribe button, and the printer holds at least one problem or warning. Any exception,
     * including one from a null htmlContent, gives false.
     */
    public static boolean getProblemDetected(PatternsComparativeHTMLBuilder htmlContent, HttpServletRequest request){
    	try{
            if(CloudUtil.isDashboardInstance()){
                return Boolean.FALSE;
            }
        
    		if(AppOffering.showSubscribeButton(request) && (
    			htmlContent.pc.getProblemCountMap().size() > 0 || htmlContent.pc.getWarningCountMap().size() > 0
    		   )){
    			return Boolean.TRUE;
    		}else{
    			return Boolean.FALSE;
    		}
    	}catch(Exception e){
    		s_logger.error("Failed to get problem "+ ExceptionUtil.getDetails(e));
    		return Boolean.FALSE;
    	}
    }
}
