/*
 * Runs a search over the thread dump analysis held in the session and answers with one JSON object
 * of rendered panels and statistics. doPost reads the query, the selections, the match mode and
 * the field list, builds a SearchFilter through FilterBuilder, and hands everything to
 * SearchEngine. A comparative multi-dump result is preferred over a single one. The outcome is
 * stored in the session under SEARCH_RESULT and turned into HTML fragments and JSON statistics by
 * SearchHTMLReporter.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.SearchResult;
import com.renvalor.fastthread.reporter.SearchHTMLReporter;
import com.renvalor.fastthread.search.FieldCriteria;
import com.renvalor.fastthread.search.FilterBuilder;
import com.renvalor.fastthread.search.MatchCriteria;
import com.renvalor.fastthread.search.SearchEngine;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Search servlet to search the thread dumps held in the session
 */
public class ThreadSearchServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(ThreadSearchServlet.class);
    
    public static final String SEARCH_RESULT = "search-result";
    public static final String MULTI_SEARCH_RESULT_PAGE = "/ft-search-multi.jsp"; 
    public static final String SINGLE_SEARCH_RESULT_PAGE = "/ft-search1.jsp";
    
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
        HttpSession session = request.getSession(Boolean.TRUE) ;

        String searchString = request.getParameter("search");
        String threadDumpValues = request.getParameter("threadDumpSelectedValues");
        String threadStateValues = request.getParameter("threadStateSelectedValues");
        // Without a match parameter the string NONE is passed to MatchCriteria.valueOf; any name
        // that is not a constant of that enum makes valueOf throw, and the catch below absorbs it.
        String matchCriteria = request.getParameter("match")==null?"NONE":request.getParameter("match");
        String fieldCriteria = request.getParameter("fields");
        // The number of panels the caller asks to render; a missing or empty value means 0, and
        // any other value has to parse as an int.
        int totalRecords = request.getParameter("totalShowMoreClick") != null 
        		&& !request.getParameter("totalShowMoreClick").isEmpty() ? Integer.parseInt(request.getParameter("totalShowMoreClick")) : 0;
        session.setAttribute("search", searchString);
        session.setAttribute("threadStateSelectedValues", threadStateValues);
        session.setAttribute("threadDumpSelectedValues", threadDumpValues);
        
        
        FilterBuilder builder = new FilterBuilder(threadStateValues,threadDumpValues);
        SearchFilter filter = builder.buildFilter();
        // Starts as an empty result so the finally block still has something to store and render
        // when the search throws.
        SearchResult searchResult = new SearchResult();
        MultiDumpAnalysisResult mResult = null;
        AnalysisResult aResult = null;
        boolean isMulti = false;
        
        try {
        	
        	// A comparative result takes precedence; the single-dump result is read only when it
        	// is absent, and always under the key ending in 1.
        	mResult = (MultiDumpAnalysisResult) session.getAttribute("ComparativeAnalysisResult");
            if(mResult != null) {
            	isMulti = true;
                searchResult = SearchEngine.search(mResult, filter, searchString, MatchCriteria.valueOf(matchCriteria), getFieldList(fieldCriteria));
            }
            else {
                aResult = (AnalysisResult) session.getAttribute("fastThreadAnalysisResult1");
                searchResult=SearchEngine.search(aResult, filter, searchString, MatchCriteria.valueOf(matchCriteria), getFieldList(fieldCriteria));
            } 
            
        } catch(Exception e) {
        	s_logger.error("Failed to do search: " + ExceptionUtil.getDetails(e));
        }
        finally {
            // Runs whether or not the search succeeded, so the client always gets a JSON reply
            // built from whatever searchResult holds.
            session.setAttribute(SEARCH_RESULT, searchResult);
            List<String> threadNames = SearchHTMLReporter.getAllThreadPanels(searchResult,isMulti, request);
            // Caps the requested count at the panels available: with 5 thread names and
            // totalRecords 20, only 5 panels are built.
            if(threadNames.size() < totalRecords) {
            	totalRecords = threadNames.size();
            }
            JSONObject result = new JSONObject();
            result.put("count", searchResult.getResultCount());
        	result.put("panels",SearchHTMLReporter.buildThreadPanel(threadNames, totalRecords));
        	result.put("headerPanels",SearchHTMLReporter.getAllThreadHeaderPanels(searchResult,isMulti));
        	result.put("threadStats",SearchHTMLReporter.threadStatesJSON(searchResult.getStateStats()));
        	result.put("dumpID",SearchHTMLReporter.dumpStatsJSON(searchResult.getDumpStats()));
        	result.put("stackLines", SearchHTMLReporter.stackSizeStatsJSON(searchResult.getStackSizeStats()));
        	result.put("threadStatesInWidget", SearchHTMLReporter.buildThreadStatesHTML(searchResult));
        	// For a comparative result the stack length widget is sent as the literal text null.
        	if(mResult == null)
        		result.put("stackLengthInWidget", SearchHTMLReporter.buildStackLengthHTML(searchResult));
        	else
        		result.put("stackLengthInWidget","null");
        	// Reported as expired only when neither a comparative nor a single-dump result was
        	// found in the session.
        	if(mResult == null && aResult==null) {
        		result.put("isSessionExpired","true");
        	}else {
        		result.put("isSessionExpired","false");
        	}
            response.setContentType("application/json");
            response.getWriter().write(result.toString());
        }//end of finally
    }
    
    /**
     * Returns null for a null or empty parameter. Otherwise it splits on commas and maps each
     * piece by exact enum name, so spaces around a name or an unknown name make valueOf throw
     * IllegalArgumentException.
     */
    public static List<FieldCriteria> getFieldList(String fieldCriteria) {
    	if(fieldCriteria == null || fieldCriteria.isEmpty()) {
    		return null;
    	}
    	String [] fieldsArray = fieldCriteria.split(",");
    	List<FieldCriteria> fields = new ArrayList<FieldCriteria>(fieldsArray.length);
    	
    	for (String field : fieldsArray) {
    		fields.add(FieldCriteria.valueOf(field));
    	}
    	return fields;
    }
}
