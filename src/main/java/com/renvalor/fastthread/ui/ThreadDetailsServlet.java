/*
 * Serves one thread from a dump analysis held in the HTTP session, serialized to JSON with Gson.
 * GET and POST both go through doProcess. It looks up the stored analysis by the dumpId parameter,
 * finds the thread named by tId through ThreadUtil, and writes that thread out. When the analysis
 * or tId is missing, the request ends with a one-line error message instead.
 */
package com.renvalor.fastthread.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Returns the details of a single thread of an analysed dump as JSON.
 */
public class ThreadDetailsServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(ThreadDetailsServlet.class);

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
		// Passing TRUE creates a session when none exists, so session is never null here; a new
		// session holds no analysis and falls into the error branch below.
		HttpSession session = request.getSession(Boolean.TRUE) ;
		
		response.setContentType("application/json");
	    PrintWriter writer = response.getWriter();
	    
	    String threadDumpId = request.getParameter("dumpId");
	    // The key is the prefix plus the raw dumpId: dumpId 2 reads fastThreadAnalysisResult2, and
	    // a missing dumpId concatenates as the text null.
	    Object obj = session.getAttribute("fastThreadAnalysisResult"+threadDumpId);
	    if (obj == null) {
	    	writer.println("Error. Sorry, couldn't handle your request!");
	    	return;
	    }
	    
	    String threadId = request.getParameter("tId");
	    if(threadId == null) {
	    	writer.println("Error. Sorry, inappropriate request!!");
	    	return;
	    }
    	
    	AnalysisResult result = (AnalysisResult) obj;
    	FThread thread = ThreadUtil.findThread(result.getThreadDump(), threadId);
    	
    	GsonBuilder builder = new GsonBuilder();
		Gson gson = builder.create();
		String jsonString = gson.toJson(thread);
		s_logger.info(jsonString);
	    writer.print(jsonString);
	}

}
