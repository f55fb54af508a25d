/*
 * Handles a multipart upload. It saves the first part that has a file name to a generated path,
 * reads its lines and archives the file. A file recognised as an hs_err crash report is analysed,
 * and the result goes to the session for hs-err-report.jsp. Any other file has its archived path,
 * display name and lines put in the session for DiamondGCProcessServlet, and the request is
 * forwarded to the progress page. A request with no file goes back to the index with an error
 * code. A size-limit failure becomes a ServletException carrying a fixed message.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.hserrpid.analyzer.HsErrPidAnalysisOrchestrator;
import com.renvalor.hserrpid.parser.HsErrPidParser;
import com.renvalor.util.App;
import com.renvalor.util.ErrorCode;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * This servlet handles the file upload.
 */
@MultipartConfig
public class DiamondGCUploadServlet extends HttpServlet {
	private final static Logger s_logger 			= LogManager.getLogger(DiamondGCUploadServlet.class);
	public static final String FILE_SIZE_EXCEED_LIMIT = "GC log file size exceed the limit 1 GB. Buy our 'Enterprise Edition' and enjoy unlimited file size upload feature.";

	public static final String HS_ERR_ANALYSIS_RESULT 		= "hsErrPidAnalysisResult";
	/**
	 * DataExporterServlet and GCDurationComputeServlet read the analysis result under this same
	 * key.
	 */
	public static final String DIAMOND_GC_ANALYSIS_RESULT 	= "diamondGCAnalysisResult";
	public static final String FILE_PATH 					= "filePath";
	public static final String ORIGINAL_FILE_NAME 			= "originalFileName";
	/**
	 * These values must match the literal keys that DiamondGCProcessServlet reads: "filePath",
	 * "originalFileName" and "gcLines".
	 */
	public static final String GC_LINES 					= "gcLines"; 
	
	
	
	/** Extracts the file name from request content disposition */
	private String extractFileName(Part part) {
		String contentDisp = part.getHeader("content-disposition");
		String[] items = contentDisp.split(";");
		
		for (String s : items) {
		   	if (s.trim().startsWith("filename")) {
		   		// Skips "=" and the opening quote, then drops the closing quote. For example, `
		   		// filename="gc.log"` gives gc.log. Plain form fields have no filename item and
		   		// give "".
		   		return s.substring(s.indexOf("=") + 2, s.length() - 1);
		    }
		}

		return "";
	}
	
	/* Post method - performs actual processing */

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			/* Reset session error */
		    UserErrorUtil.clearSessionError(request);
		    List<String> gcLines = new ArrayList<String>();
			response.setContentType("text/html");
		    String filePath 		= null;
		    String originalFilePath = null;
		    boolean isFilePassed 	= Boolean.FALSE;
			
			/* Read GC log content */	    
			for (Part part : request.getParts()) {
				originalFilePath = extractFileName(part);

				// Parts that are not files are skipped, so the first part with a file name wins.
				if (StringUtil.isValid(originalFilePath) == false) {
					continue;
				}
				
				try {
					isFilePassed 	= Boolean.TRUE;
					filePath 		= FileUtil.generateFilePath(originalFilePath);
					// The part is written first and then read back from disk. The finally block
					// archives the file even on failure, and filePath becomes the archived path
					// that is later stored in the session.
					part.write(filePath);
					gcLines			= FileUtil.readFileContents(filePath);
				} catch (Exception e){
					UserErrorUtil.routeToErrorPage(e.getMessage(), getServletContext(), request, response, App.GC_EASY);
					return;
				} finally {
					filePath = FileUtil.archiveFile(filePath);
				}
			   
			   // Only the first file part is processed; any later files are ignored.
			   break;
		   }
			
		   if (isFilePassed == false) {				
				// No file part was found, so the user goes back to the index page with the NO_GC
				// code and tool=d.
				getServletConfig().getServletContext().getRequestDispatcher("/gc-index.jsp?err=" + ErrorCode.NO_GC + "&tool=d")
								  .forward(request, response);
				return;
			}
			
		   // An hs_err crash file is analysed here and shown on its own page; a GC log goes on.
		   if (HsErrPidParser.isHsErrPidFile(gcLines, originalFilePath)) {
			   request.getSession( Boolean.TRUE ).setAttribute(HS_ERR_ANALYSIS_RESULT, HsErrPidAnalysisOrchestrator.analyze(
					   HsErrPidParser.analyze(gcLines, originalFilePath), filePath, FileUtil.extractFileName(originalFilePath)));
			   getServletConfig().getServletContext().getRequestDispatcher("/hs-err-report.jsp").forward(request, response);
			   return;
		   }
		   
		   // getSession(TRUE) creates the session if needed, so the plain getSession() calls that
		   // follow reuse it.
		   request.getSession( Boolean.TRUE ).setAttribute(FILE_PATH, filePath);
		   request.getSession().setAttribute(ORIGINAL_FILE_NAME, FileUtil.extractFileName(originalFilePath) );
		   request.getSession().setAttribute(GC_LINES, gcLines);
		   getServletConfig().getServletContext().getRequestDispatcher("/gc-easy-progress.jsp").forward(request, response);		   
		} catch (IllegalStateException e) {
			// Only a size-limit failure, detected by "exceeds " in the message, is turned into the
			// fixed message stored in the session. Any other IllegalStateException is rethrown
			// unchanged.
			if ( e.getMessage() != null && e.getMessage().contains("exceeds ") ) {
				request.getSession().setAttribute("error", FILE_SIZE_EXCEED_LIMIT);
				throw new ServletException(FILE_SIZE_EXCEED_LIMIT);
			}
			throw e;
		}			
    }
}
