/*
 * Serves a fixed sample table as JSON for both GET and POST. buildCoolTable builds a SmartTable
 * with a name and two headlines, the second carrying a warning decorator. It then adds a
 * four-column header row and three data rows, each assembled by buildRow. Gson serialises the
 * table, and HttpResponseUtil writes it with the JSON accept type. Any failure is logged and
 * rethrown as a ServletException.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.table.Decorator;
import com.renvalor.framework.table.SmartRow;
import com.renvalor.framework.table.SmartTable;
import com.renvalor.framework.table.SmartText;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StaticTableServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(StaticTableServlet.class);

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }
    
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	try {
    		// A new table is built on every request, so requests share no table state.
    		SmartTable table = buildCoolTable();
    		
    		String json = new Gson().toJson(table);
    		HttpResponseUtil.writeResponse(response, json, AcceptType.JSON);
    		
    	}catch(Throwable e) {
    		s_logger.error("Failed to handle API request: "+ExceptionUtil.getDetails(e));
    		// Catching Throwable means Errors are wrapped as well, and the container handles the
    		// failure response.
    		throw new ServletException(e);
    	}
    }
    
    /**
     * Cells in each data row follow the header order: id, name, age, course. A cell can carry a
     * Decorator with an icon type and an optional message, as the second cell of the first row
     * does.
     */
    private SmartTable buildCoolTable() {
    	SmartTable coolTable = new SmartTable();
    	coolTable.setName("Students");
    	
    	//headline: e.g. This table gives [metric] of student by [age | Id]
    	List<SmartText> headlines = new ArrayList<>();
    	headlines.add(new SmartText("This table gives details about the students"));
    	
    	//headline: Notes w/ decorator
    	Decorator decorator = new Decorator(Decorator.IconType.WARNING);
    	// This headline's decorator has an icon type but no message, unlike the one on the first
    	// row's name cell.
    	headlines.add(new SmartText("Less students in all the courses", decorator));
    		
    	coolTable.setHeadlines(headlines);
    	
    	//Row Header
    	coolTable.setRowHeader(buildRow(new SmartText("Student Id"), new SmartText("Name"), new SmartText("Age"), new SmartText("Course")));
    	
    	//Row 1
    	SmartRow row1 = buildRow(new SmartText("1"), 
    			new SmartText("Alex Sample", new Decorator(Decorator.IconType.WARNING, "This student is taking same course again")),
    			new SmartText("48"), 
    			new SmartText("BS physics"));
    	
    	//Row 2
    	SmartRow row2 = buildRow(new SmartText("2"), 
    			new SmartText("Chris Example"),
    			new SmartText("52"), 
    			new SmartText("MS Computer Science"));
    	
    	//Row 3
    	SmartRow row3 = buildRow(new SmartText("3"), 
    			new SmartText("Sam Placeholder"),
    			new SmartText("48"), 
    			new SmartText("BE Electrical & Electronics"));
    	
    	// Rows are added after the header is set, and the addRow call order is the order in which
    	// rows are given to the table.
    	coolTable.addRow(row1);
    	coolTable.addRow(row2);
    	coolTable.addRow(row3);
    	
    	return coolTable;
    }
    
    /**
     * Each argument becomes one column, in argument order. Calling it with no arguments yields an
     * empty row.
     */
    private SmartRow buildRow(SmartText... cellDatas) {
    	SmartRow row = new SmartRow();
    	for(SmartText cellData : cellDatas) {
    		row.addColumn(cellData);
    	}
    	return row;
    }
}
