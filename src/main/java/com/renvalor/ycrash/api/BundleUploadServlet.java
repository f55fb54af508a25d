/*
 * Takes an uploaded zip bundle and feeds each recognised artifact to the receiver servlets as
 * in-process mock requests. It checks the CSRF token and tags, then reads every supported zip
 * entry into memory, keyed by the data type matched from its base file name. It sends metadata
 * first, using a placeholder when the bundle has none, then the other artifacts, with heap dumps
 * going to YCReceiverServletHeap. It then posts the tags through TagServlet and asks YCFinServlet
 * for the dashboard URL. All child requests share one apiKey, ts and de, and the JSON response is
 * written in finally on every path.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.entity.Response;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.SupportedFileType;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.ui.TagServlet;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

@MultipartConfig
public class BundleUploadServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(BundleUploadServlet.class);
	
	public static final String SUCCESS_MSG 		= "Successfully analyzed file";
	public static final String ERROR_MSG		= "Sorry! Something went wrong. Failed to analyze file.";
	public static final String RAW_FILENAME		= "rawFileName";
	public static final String APP_NAME			= "appName";
	public static final String TAGS				= "tags";	
	public static final String BUNDLE_FILE		= "bundleFile";
	public static final String YC_CSRF_TOKEN	= "yc-csrf-token";
	public static final String APPNAME_FIELD	= "appName=";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		doProcess(request, response);
	}

	/**
	 * Each early return still passes through finally, so the client always gets the Response as
	 * JSON, with its status and message set by whichever step stopped.
	 */
	public void doProcess(final HttpServletRequest parentRequest, final HttpServletResponse response) throws IOException, ServletException {
		
		Response res = new Response();
		PrintWriter out = response.getWriter();
		response.setContentType("application/json");
		
    	try {
    		
    		// A bad or missing CSRF token gets only the generic error message.
    		if(!SecurityUtil.isCSRFRequest(parentRequest, parentRequest.getParameter(YC_CSRF_TOKEN)))
    		{
    			res.setStatus(Boolean.FALSE);
    			res.setMessage(ERROR_MSG);
    			return;
    		}
    		
    		String apiKey 	= APIServlet.getAPIKey(parentRequest);
    		// The same ts and de go into every child request and into getRCAURL, which looks up
    		// the report by these values.
    		String ts 		= getTimeStamp();
    		String de 		= "host";
    		String tags		= parentRequest.getParameter(TAGS);
    		Part part = parentRequest.getPart(BUNDLE_FILE);
    		
    		// On failure isValidateInput has already written the status and message into res.
    		if(!isValidateInput(tags, res))
    			return ;
    		
    		// Unsupported upload types are rejected only when the request is tight-secure.
    		// Otherwise they are read as a zip anyway.
    		if(!PayloadReaderOne.isFileSupported(part.getSubmittedFileName()) && SecurityUtil.isTightSecure(parentRequest)){
				
    			String fileExtension = FilenameUtils.getExtension(part.getSubmittedFileName());
    			String msg = "Sorry! " + fileExtension + " format not supported yet. We support only " + SupportedFileType.getSupportedEncodings() + ContentEncoding.getSupportedEncodings() + " formats.";
    			
    			res.setStatus(Boolean.FALSE);
    			res.setMessage(msg);
    			return ;
			}
    		
    		BufferedInputStream bis = new BufferedInputStream(part.getInputStream());  

			ZipInputStream zis = new ZipInputStream(bis);

			ZipEntry ze = zis.getNextEntry();
			
			MockHttpServletRequest childRequest = null;
			MockHttpServletResponse childResponse = new MockHttpServletResponse();
			
			Map<YCrashDataType, byte[]> artifacts = new HashMap<YCrashDataType, byte[]>();
			
			// An empty zip, or input that is not a zip, has no first entry and is reported as the
			// generic error.
			if(ze == null){
			
    			res.setStatus(Boolean.FALSE);
    			res.setMessage(ERROR_MSG);
    			return;
			}
			
			while (ze != null) {
	
				if (ze.isDirectory()) {
	
					ze = zis.getNextEntry();
					continue;
				}
				
				// One unsupported entry rejects the whole bundle under the tight-secure check,
				// before anything has been sent to a receiver.
				if(!PayloadReaderOne.isFileSupported(ze.getName()) && SecurityUtil.isTightSecure(parentRequest)){
					
	    			String fileExtension = FilenameUtils.getExtension(ze.getName());
	    			String msg = "Sorry! Zip file contains unsupported " + fileExtension + " file format. We support only "
	    							+ SupportedFileType.getSupportedEncodings() + ContentEncoding.getSupportedEncodings() + " formats.";
	    			
	    			res.setStatus(Boolean.FALSE);
	    			res.setMessage(msg);
	    			return ;
				}
	
				// Splits on either slash so only the base name is matched, for example
				// "a/b\\c.txt" gives "c.txt".
				String[] fileType = ze.getName().split("/|\\\\");
				
				// Entries whose names match no data type are skipped silently.
				YCrashDataType dataType = YCrashDataType.fromAgentFileName(fileType[fileType.length-1]);
				
				if(dataType == null){
					ze = zis.getNextEntry();
					continue;
				}
				
				// toByteArray reads only to the end of the current entry. Two entries of the same
				// type leave only the later one's bytes.
				artifacts.put(dataType, IOUtils.toByteArray(zis));
				
				ze = zis.getNextEntry();
			}
			
			byte[] metaDataBytes = artifacts.get(YCrashDataType.META_DATA);
			
			// Metadata is always sent before any other artifact, from the bundle when present and
			// otherwise as the placeholder host and process id.
			if(metaDataBytes != null){
				
				childRequest = buildChildRequest(metaDataBytes, de, ts, apiKey, YCrashDataType.META_DATA, parentRequest);
				new YCReceiverServlet().doProcess(childRequest, childResponse); 
			}
			else{
				
				String metaData = "hostName=host \nprocessId=0" ;
				
				childRequest = buildChildRequest(IOUtils.toByteArray(metaData), de, ts, apiKey, YCrashDataType.META_DATA, parentRequest);
				new YCReceiverServlet().doProcess(childRequest, childResponse);
			}
			
			// HashMap order is unspecified, so the other artifacts reach the receivers in no fixed
			// order. Metadata is skipped because it has already been sent.
			for(Map.Entry<YCrashDataType, byte[]> artifact  : artifacts.entrySet()){
				
				YCrashDataType dataType = artifact.getKey();
				s_logger.info("DataType - " + dataType);
				
				if(dataType.equals(YCrashDataType.HEAP_DUMP)){
					
					childRequest = buildChildRequest(artifact.getValue(), de, ts, apiKey, dataType, parentRequest);
					new YCReceiverServletHeap().doPost(childRequest, childResponse); 
				}else if(dataType.equals(YCrashDataType.META_DATA)){
					
					continue;
				} else{
					
					childRequest = buildChildRequest(artifact.getValue(), de, ts, apiKey, dataType, parentRequest);
					new YCReceiverServlet().doProcess(childRequest, childResponse);
				}
			}
			
			// The notes request carries no content. It prefixes the tags with "manual upload," and
			// copies the parent's CSRF token and session id for TagServlet.
			childRequest = buildChildRequest(null, de, ts, apiKey, YCrashDataType.NOTES, parentRequest);
			childRequest.setParameter(TAGS, "manual upload," + tags);
			childRequest.setParameter("isUploadsCall", "true");
			childRequest.setParameter(YC_CSRF_TOKEN, parentRequest.getParameter(YC_CSRF_TOKEN));
    		childRequest.setAttribute(YC_CSRF_TOKEN, parentRequest.getSession().getId());
			
			new TagServlet().doPost(childRequest, childResponse);
			
			res.setStatus(Boolean.TRUE);
			res.setMessage(SUCCESS_MSG);
			// If the dashboard URL cannot be obtained, the exception leads to the error response
			// instead of success.
			res.setResults(getRCAURL(parentRequest, de, ts, apiKey));
			
			return ;
		} catch (Exception e) {
  
			s_logger.error("Failed to parse zip file - " + ExceptionUtil.getDetails(e));
			res.setStatus(Boolean.FALSE);
			res.setMessage(ERROR_MSG);
		}finally {
					
			out.print(new Gson().toJson(res));
	   		out.flush();
		}
	}
	
	/**
	 * Builds a mock request that carries apiKey, ts, de and dt as parameters and in the session,
	 * with the parent's org copied across. A heap dump also gets the rawFileName parameter. On
	 * failure it returns null, and the caller's next use then throws into doProcess's catch.
	 */
	public static MockHttpServletRequest buildChildRequest(byte[] dumpBytes, String host,String ts, String apiKey, YCrashDataType dt, HttpServletRequest parentRequest) {
		
		try {
			
			MockHttpServletRequest childRequest = new MockHttpServletRequest();
			childRequest.setParameter("apiKey", 		apiKey);
			childRequest.setParameter("ts", 			ts);
			childRequest.setParameter("de", 			host);
			childRequest.setParameter("dt", 			dt.getText());
			childRequest.setContent(dumpBytes);
			
			if(dt.getText().equals(YCrashDataType.HEAP_DUMP.getText()))
				childRequest.setParameter(RAW_FILENAME,	YCrashDataType.HEAP_DUMP.agentFileName());
			
			HttpSession session = childRequest.getSession();
			session.setAttribute("apiKey", apiKey);
			CloudUtil.setOrgInChildRequest(parentRequest, childRequest);
			childRequest.setSession(session);
			
			return childRequest;

		} catch (Exception e) {

			s_logger.error("Failed to post request - " + ExceptionUtil.getDetails(e));
			
			return null;
		}
	}
	
	/**
	 * Reuses YCReceiverServlet.buildChildRequest on the parent, overrides apiKey, ts and de, and
	 * removes isUpload. It then reads dashboardReportURL from YCFinServlet's JSON output, and a
	 * missing key throws.
	 */
	public static String getRCAURL(HttpServletRequest parentRequest, String host, String ts, String apiKey) throws IOException, ServletException {

		MockHttpServletRequest childRequest = YCReceiverServlet.buildChildRequest(parentRequest);

		MockHttpServletResponse finResponse = new MockHttpServletResponse();

		childRequest.setParameter("apiKey",  apiKey);
		childRequest.setParameter("ts",  ts);
		childRequest.setParameter("de",  host);
		
		HttpSession session = childRequest.getSession();
		session.setAttribute("apiKey", apiKey);
		childRequest.setSession(session);
		
		childRequest.removeParameter("isUpload");

		new YCFinServlet().doProcess(childRequest, finResponse);

		return new JSONObject(finResponse.getContentAsString()).getString("dashboardReportURL");
	}
	
	/**
	 * Month, day, hour, minute and second are padded to two digits and the time is joined with
	 * hyphens. For example, the 7th of March at 9:05:02 gives YEAR-03-07T09-05-02.
	 */
	public static String getTimeStamp() {
		
		Calendar now = Calendar.getInstance();
		
		int year = now.get(Calendar.YEAR);
		int month = now.get(Calendar.MONTH) + 1;
		int day = now.get(Calendar.DAY_OF_MONTH);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int second = now.get(Calendar.SECOND);
		
		StringBuilder builder = new StringBuilder();
		builder.append(year).append("-").append(month >= 10 ? month : "0"+month).append("-").append(day >= 10 ? day : "0"+day).append("T")
				.append(hour >= 10 ? hour : "0"+hour).append("-").append(minute >= 10 ? minute : "0"+minute).append("-").append(second >= 10 ? second : "0"+second);
		
		return builder.toString();
	}
	
	/**
	 * Null or empty tags pass. Only non-empty tags that fail SecurityUtil.isSecureInput are
	 * rejected. Messages are joined with ", " so more checks can be added to the same builder.
	 */
	private static boolean isValidateInput(String tags, Response res) throws IOException {
		
		StringBuilder builder = new StringBuilder();
		
		if(StringUtil.isValid(tags) && !SecurityUtil.isSecureInput(tags))
			builder.append(builder.length() == 0 ? "Tag(s) are not valid" : ", Tag(s) are not valid");
		
		if(builder.length() > 0){
			
			res.setStatus(Boolean.FALSE);
			res.setMessage(builder.toString());
			
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
}
