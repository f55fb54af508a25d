/*
 * Builds shareable report URLs and packs lists of dump file paths into one delimited string, or
 * unpacks them. For heap report URLs, the code picks the remote or local JSON path from the
 * computed storage status, Base64-encodes it and appends it to a prefix. Thread report URLs encode
 * a one-line path into a relative link. convertTo1LineFilePath writes one of two forms, and
 * convertToS3FilePaths or convertToLocalFilePaths reverses it, so the caller must pair the decoder
 * with the form that was written. Errors while building a URL are logged, and the method returns
 * an empty string.
 */
package com.renvalor.fastthread.util;

import com.renvalor.entity.RemoteStoragePosition;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.heaphero.entity.HDFilesStorageStatus;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.util.HDStorageManager;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.URLBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShareURLUtil extends URLBuilder {

	private static final Logger s_logger = LogManager.getLogger(ShareURLUtil.class);
	
	/**
	 * Relative, with no leading slash, so the link resolves against the current page; the heap
	 * constants below start with "/" because they are appended to a host prefix.
	 */
	public static final String MY_THREAD_GENERATOR_URL = "my-thread-report.jsp?1LineFilePath=";
	public static String HEAP_PROGRESS = "/heap-progress.jsp?";
	public static String HEAP_S3_PROGRESS = "/heap-s3-progress.jsp?";
	public static String MY_HEAP_REPORT = "/my-heap-report.jsp?";
	
	public static final String URL_PREFIX = "URL_PREFIX";

	/**
	 * A valid urlPrefix is used as given; otherwise the inherited urlPrefix(request) supplies it.
	 * With prefix P, the result is P + "/my-heap-report.jsp?p=" + the Base64 path.
	 */
	public static String generateHeapHeroShareURL(HttpServletRequest request,
			String urlPrefix, HDMetaData hdMetaData) {
		try {
			HDFilesStorageStatus hDFilesStorageStatus = HDStorageManager.computeHDFilesRemoteStatus(hdMetaData);
			// Only RemoteStoragePosition.UPLOAD selects the S3 JSON path; any other position uses
			// the local JSON path.
			String filePath = (hDFilesStorageStatus.getStoreHDJSONRemotely() == RemoteStoragePosition.UPLOAD) 
					? hdMetaData.getS3JSONFilePath() : hdMetaData.getLocalJSONFilePath() ;
			
			String encodedFilePath = CodecUtil.base64Encode(filePath);
			urlPrefix = (StringUtil.isValid(urlPrefix)) ? urlPrefix : urlPrefix(request);
			return urlPrefix + MY_HEAP_REPORT + "p" + "=" + encodedFilePath;

		} catch (Exception ex) {
			s_logger.error("Failed to generate Share URL path: " + ExceptionUtil.getDetails(ex));
		}
		// Reached only after an exception, so callers get "" rather than null.
		return "";
	}
	
	public static String generateShareURLRequest(HttpServletRequest request,
			MultiDumpAnalysisResult analysisResult) {
		return generateShareURLRequest(request, analysisResult.getOneLineFilePath());
	}

	public static String generateShareURLRequest(HttpServletRequest request,
			AnalysisResult analysisResult) {
		return generateShareURLRequest(request, analysisResult.getOneLineFilePath());
	}
	
	/**
	 * Produces a relative link with no host prefix.
	 */
	public static String generateShareURLRequest(HttpServletRequest request,
			String oneLineFilePath) {
		try {
			String encodedFilePath = CodecUtil.base64Encode(oneLineFilePath);
			return MY_THREAD_GENERATOR_URL + encodedFilePath;
						
		} catch (Exception ex) {
			s_logger.error("Failed to generate Share URL path: " + ExceptionUtil.getDetails(ex));
		}
		return "";
	}	
	

	/**
	 * A null or empty list gives null. The form is chosen from the first path alone, so a mixed
	 * list follows whatever the first path is.
	 */
	public static String convertTo1LineFilePath(List<String> filePaths) {
		if((filePaths == null) || (filePaths.size() == 0)) {
			return null;
		}
		
		String first = filePaths.get(0);
		if(StorageUtil.isS3FilePath(first)) {
			return convertToS31LineFilePath(filePaths);
		} else {
			return convertToLocal1LineFilePath(filePaths);
		}

	}	
	
	// Keeps the first path in full; the rest are reduced to their file names,
	// assuming they share the first path's folder.
	private static String convertToS31LineFilePath(List<String> filePaths) {		
		StringBuilder result = new StringBuilder();
		String first = filePaths.get(0);
		result.append(first);
		for(int counter= 1; counter < filePaths.size(); counter++) {
			String filePath = filePaths.get(counter);

			// A later path with no "/" is skipped with no delimiter, so the output can hold fewer
			// names than the input. Example: ["b/x/a.dmp", "b/x/c.dmp"] becomes "b/x/a.dmp" + D +
			// "c.dmp", where D is FTS3FormBuilder.FILE_NAME_DELIMITER.
			int index = filePath.lastIndexOf("/");
			if(index == -1) {
				continue;
			}
			
			result.append(FTS3FormBuilder.FILE_NAME_DELIMITER);
			filePath = filePath.substring(index+1, filePath.length());
			result.append(filePath);
		}
		return result.toString();		

	}
	
	/**
	 * Every path, the last included, is followed by the delimiter. String.split drops trailing
	 * empty strings, so convertToLocalFilePaths still returns the original list.
	 */
	private static String convertToLocal1LineFilePath(List<String> filePaths) {
		StringBuilder result = new StringBuilder();
		for(int counter= 0; counter < filePaths.size(); counter++) {
			String filePath = filePaths.get(counter);
			result.append(filePath);
			result.append(FTS3FormBuilder.FILE_NAME_DELIMITER);
		}
		return result.toString();		
	}

	public static List<String> convertToS3FilePaths(String oneLineFilePath) {
		if(!StringUtil.isValid(oneLineFilePath)) {
			return null;
		}
		
		// String.split treats the delimiter as a regular expression, so any regex metacharacters
		// in it change how the string is cut.
		String[] initialPaths = oneLineFilePath.split(FTS3FormBuilder.FILE_NAME_DELIMITER);
		if(initialPaths == null) {
			return null;
		}

		List<String> filePaths = new ArrayList<String>();
		String firstFilePath = initialPaths[0];
		filePaths.add(firstFilePath);
		
		// The prefix runs up to and including the last "/" of the first path and is put in front
		// of each later name. Example: "b/x/a.dmp" D "c.dmp" gives ["b/x/a.dmp", "b/x/c.dmp"]. If
		// the first path has no "/", the whole result is null.
		int endIndex = firstFilePath.lastIndexOf("/");
		if(endIndex == -1) {
			return null;
		}
		
		String filePathPrefix = firstFilePath.substring(0, endIndex+1);
		for(int counter= 1; counter < initialPaths.length; counter++) {
			filePaths.add(filePathPrefix+initialPaths[counter]);
		}
		return filePaths;		
	}
	
	
	/**
	 * In the local form, each piece is already a full path, so the pieces are returned as they
	 * are.
	 */
	public static List<String> convertToLocalFilePaths(String oneLineFilePath) {
		if(!StringUtil.isValid(oneLineFilePath)) {
			return null;
		}
		
		String[] initialPaths = oneLineFilePath.split(FTS3FormBuilder.FILE_NAME_DELIMITER);
		if(initialPaths == null) {
			return null;
		}

		List<String> filePaths = new ArrayList<String>();

		for(int counter= 0; counter < initialPaths.length; counter++) {
			filePaths.add(initialPaths[counter]);
		}
		return filePaths;		
	}
	

	/**
	 * Standalone diagnostic that prints the local host's address and name.
	 */
	public static void main(String[] args) {
		InetAddress ipAddr;
		try {
			ipAddr = InetAddress.getLocalHost();
			System.out.println("Host Address: " + ipAddr.getHostAddress());
			System.out.println("Host Name: " + ipAddr.getHostName());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

	}
}
