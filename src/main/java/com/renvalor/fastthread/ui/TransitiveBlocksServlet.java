/*
 * Returns the transitive lock chain rooted at one node of a stored dump analysis, as a string
 * built by a depth-first traversal. GET and POST share doProcess. It finds the analysis in the
 * session by dumpId, parses the nId parameter and passes the analysis's transitive lock trees to
 * buildTranistiveNodeJSON.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.framework.tree.DepthFirstTraverser;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet implementation class TransitiveBlocksServlet
 */
public class TransitiveBlocksServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(TransitiveBlocksServlet.class);

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
    
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		HttpSession session = request.getSession(Boolean.TRUE) ;
		response.setContentType("text/html");
	    PrintWriter writer = response.getWriter();
	    
	    String threadDumpId = request.getParameter("dumpId");
	    // The key is the fixed prefix followed by the raw dumpId: dumpId 3 reads
	    // fastThreadAnalysisResult3.
	    Object obj = session.getAttribute("fastThreadAnalysisResult"+threadDumpId);
	    if (obj == null) {
	    	writer.println("Error. Sorry, couldn't handle your request!");
	    	return;
	    }
	    
	    String nodeIdStr = request.getParameter("nId");
	    Integer nodeId = null;
	    try {
	    	// A missing or non-numeric nId makes valueOf throw NumberFormatException; the catch
	    	// writes an error, logs the input and stops before any lookup.
	    	nodeId = Integer.valueOf(nodeIdStr);
	    }catch(Exception e) {
	    	writer.println("Error. Sorry, couldn't handle your request");
	    	s_logger.error("Couldn't generate Node Id: " +nodeIdStr  +", " + ExceptionUtil.getDetails(e));
	    	return;
	    }
	    
	    AnalysisResult result = (AnalysisResult) obj;
	    String json = buildTranistiveNodeJSON(result.getTransitiveLocks(), nodeId);
	    writer.println(json);
	}//end of doProcess()
	    
	/**
	 * Scans the root nodes in list order and serializes only the first whose id equals nodeId.
	 * equals compares the boxed values, so ids outside the small Integer cache still match. When
	 * no node matches, the result is an empty string.
	 */
	protected String buildTranistiveNodeJSON(List<Node<FThread>> transitiveLocks, Integer nodeId) {
		StringBuilder json = new StringBuilder();
		
		for(Node<FThread> node : transitiveLocks) {
			if(nodeId .equals( node.getId())) {
				DepthFirstTraverser<FThread> traverser = new DepthFirstTraverser<FThread>();
				json.append(traverser.traverseBuildJsonString(node));
				break;
			}
		}
		return json.toString();
		
	}
	
}
