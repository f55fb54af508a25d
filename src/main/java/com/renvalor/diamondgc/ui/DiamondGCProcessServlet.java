/*
 * Second step after an upload: it reads the log lines, stored path and original name that
 * DiamondGCUploadServlet put in the session and hands them to the inherited doProcessGCeasy.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.framework.servlet.CrossOverServlet;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiamondGCProcessServlet extends CrossOverServlet {
	@SuppressWarnings("unchecked")
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {		
		try {
			List<String> gcLines 			= (List<String>) request.getSession().getAttribute("gcLines");
			String filePath 				= (String) request.getSession().getAttribute("filePath");
			String originalFileName 		= (String) request.getSession().getAttribute("originalFileName");
			doProcessGCeasy(request, response, filePath, originalFileName, gcLines, true, null, null);
		} finally {
			// The finally block drops the lines from the session whether processing succeeds or
			// throws, so the full log content is not kept after this request.
			request.getSession().removeAttribute("gcLines");
		}		
    }
}
