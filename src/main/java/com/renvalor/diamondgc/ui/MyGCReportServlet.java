/*
 * Rebuilds a GC report for a shared file. The base64-encoded path comes from the "p" parameter,
 * falling back to the "p" request attribute. The path is decoded and the optional time filter and
 * initial timestamp are parsed. The log lines are then read, either from a storage bucket for S3
 * paths or from a local file that must sit inside the upload directory, and handed to
 * doProcessGCeasy. Every failure path stores a message in the session and writes the text
 * "./gc-error.jsp" as the response body instead of forwarding.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.api.InitialTimeStampInputParser;
import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.entity.Org;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyGCReportServlet extends CrossOverServlet {
	private static final Logger s_logger =  LogManager.getLogger(MyGCReportServlet.class);
	
	public static final String RAW_UPLOAD_TRUE = "t";
	
	public static final String RAW_UPLOAD = "isRawUpload"; 
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		try {
			
			// Set first, so the encoded app name is on the request on every path below.
			request.setAttribute("a", CodecUtil.base64Encode(App.GC_EASY.toString()));
			
			String filePath = request.getParameter("p");
			if(!StringUtil.isValid(filePath)) {
				filePath = (String) request.getAttribute("p");
			}
			
			if(!StringUtil.isValid(filePath)) {
				
				UserErrorUtil.setErrorMsgInSession("Sorry. Invalid request. Unable to share the report", request);
				
				response.getWriter().write("./gc-error.jsp");
				return;
			}
			
			// Everything after this uses the decoded path, so the incoming value must be base64.
			filePath = CodecUtil.base64Decode(filePath);
			s_logger.info("filePath: " + filePath);
			
			// Both parsers are optional: a failure is logged and leaves the value null, and
			// processing continues with it.
			TimeFilterInput tfInput = null;
			try {
				tfInput = TimeFilterInputParser.parse(request);
			} catch (Exception e) {
				s_logger.error("Failed to parse initialTimestamp: " + ExceptionUtil.getDetails(e));
			}
			
			
			GCEventCalendar initialTimeStamp = null;
			try {
				initialTimeStamp = InitialTimeStampInputParser.parse(request);
			} catch (Exception e) {
				s_logger.error("Failed to parse initialTimestamp: " + ExceptionUtil.getDetails(e));
			}
			
			OtherParameters oParams = new OtherParameters();
			oParams.setInitialTimeStamp(initialTimeStamp);
			
			// Only an isRawUpload parameter of exactly "t" gives true.
			boolean isNewReport = isRawUpload(request) ? Boolean.TRUE : Boolean.FALSE;
			
			if(StorageUtil.isS3FilePath(filePath)) {
				s_logger.info("S3 FilePath: " + filePath);
				
				String originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(filePath);
				
				Org org = CloudUtil.getOrg(request);
				
				// The bucket name follows the request type: App.YC for a yCrash report and
				// App.GC_EASY otherwise, each resolved for the request's org.
				String bucket = AppOffering.isYCrashReport(request) ? S3FormBuilder.getBucketName(App.YC, org) : S3FormBuilder.getBucketName(App.GC_EASY, org);
				StorageReader reader = StorageUtil.getReader();
				List<String> gcLines = reader.readStorageFileContents(bucket, filePath);
				doProcessGCeasy(request, response, filePath, originalFileName, gcLines, isNewReport, tfInput, oParams);
			} else {
				s_logger.info("Local FilePath: " + filePath);
				// Only local paths are checked for containment; S3 paths go straight to the
				// storage reader.
				if(!isInsideUploadDir(filePath)) {
					s_logger.error("Local FilePath is outside the upload folder: " + filePath);
					UserErrorUtil.setErrorMsgInSession("Sorry. Invalid request. Unable to share the report", request);
					response.getWriter().write("./gc-error.jsp");
					return;
				}
				doProcessGCeasy(request, response, filePath, FileUtil.extractFileNameWithOutSuffix(filePath), FileUtil.readFileContents(filePath), isNewReport, tfInput, oParams);
			}
		} catch (Exception e) {
			// getSession(true) creates a session if none exists, so reading the "FILE" attribute
			// here cannot hit a null session.
			s_logger.error("Failed to process: " + request.getSession(Boolean.TRUE).getAttribute("FILE") + ", Exception: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession("Unable to find Report file. Is this file deleted?", request);
			
			response.getWriter().write("./gc-error.jsp");
		}
	}
	
	/**
	 * The separator is added so that an upload folder /data/up does not admit /data/upload2/x.
	 * Both sides are canonical paths, so ".." segments and symbolic links are resolved before
	 * comparing.
	 */
	private static boolean isInsideUploadDir(String filePath) throws IOException {
		String baseDir = new File(FileUtil.getUploadDir()).getCanonicalPath();
		if(!baseDir.endsWith(File.separator)) {
			baseDir = baseDir + File.separator;
		}
		return new File(filePath).getCanonicalPath().startsWith(baseDir);
	}
	
	/**
	 * Returns true only for the exact value "t". A missing or invalid value, "T", "true", and any
	 * exception all give false.
	 */
	public static boolean isRawUpload(HttpServletRequest request) {
		try {
			String isRawUploadString = request.getParameter(RAW_UPLOAD);
			if(!StringUtil.isValid(isRawUploadString)) {
				return Boolean.FALSE;
			} else if(isRawUploadString.equals(RAW_UPLOAD_TRUE)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed to retrieve isRawUPlaod: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
