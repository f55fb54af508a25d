/*
 * Processes a GC log that is already in cloud storage. It decodes the "key" parameter and derives
 * a display name from the key's last segment. It then reads the file's lines from the
 * organisation's bucket and passes them to the inherited doProcessGCeasy. On failure it logs the
 * error, stores a message in the session and writes the relative path of the error page as the
 * response body.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StorageReader;
import com.renvalor.util.StorageUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiamondGCS3ProcessServlet extends CrossOverServlet {
	private final static Logger s_logger 	= LogManager.getLogger(DiamondGCS3ProcessServlet.class);
	
	/**
	 * Request parameter holding the storage object key of the uploaded log.
	 */
	public static final String KEY			= "key"		;
	public static final String BUCKET		= "bucket"	;
	public static final String ETAG			= "etag"	;
	
	
	/** In order to support chinese characters, we need UTF-8 encoding. but it doesnt matter for non-chinese locales */
	public static String chineseCharacterCompatible(String key) {
		try {
			// The "+" is turned into "%2B" before decoding, so a literal plus in the key survives
			// instead of becoming a space. For example, "a+b%20c" decodes to "a+b c". A malformed
			// escape, or a null key, is logged and the key is returned unchanged.
			return URLDecoder.decode( key.replace("+", "%2B"), "UTF-8");
		} catch(Exception e) {
			s_logger.error("Failed to handle chinese character: " + key);
			return key;
		}
		
	}
	
	/** Post method - performs actual processing */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// This attribute is set before any other step, so it is already on the request if a
			// later step throws.
			request.setAttribute("a", CodecUtil.base64Encode(App.GC_EASY.toString() ) );
		
			String key 				= request.getParameter(KEY)		;
			String storageFilePath	= chineseCharacterCompatible(key);				// in case of chinese character 
			String originalFileName	= extractS3OriginalFileName(storageFilePath)	;	// extract the s3 file name
			StorageReader reader 	= StorageUtil.getReader()						;
			// The bucket depends on the organisation taken from the request, so the same key can
			// resolve to different buckets.
			String bucket           = S3FormBuilder.getBucketName(App.GC_EASY, CloudUtil.getOrg(request));
			
			List<String> gcLines 	= reader.readStorageFileContents(bucket, storageFilePath)	;	// read the file content from storage
			doProcessGCeasy(request, response, storageFilePath, originalFileName, gcLines, true, null, null);
			
		} catch(IllegalArgumentException iae) {
			s_logger.error("Failed to upload GC log file - " + ExceptionUtil.getDetails(iae));
			UserErrorUtil.setErrorMsgInSession(iae.getMessage(), request);
			response.getWriter().write("./gc-error.jsp");
		} catch(Throwable e) {
			s_logger.error(UserErrorUtil.FAILED_TO_UPLOAD_YOUR_GC_FILE + " - " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession(UserErrorUtil.FAILED_TO_UPLOAD_YOUR_GC_FILE, request);
			response.getWriter().write("./gc-error.jsp");
		}				
    }
	
	
	/**
	 * Extracts the original file name from the S3 file path: the last path segment is split
	 * by S3FormBuilder.FILE_DELIMITER and the first non-empty token is returned.
	 */
	public static String extractS3OriginalFileName(String s3FilePath) {
		try {
			if (StringUtil.isValid(s3FilePath) == false) {
		    	return null;
		    }
			
			String fileName		= ParserUtil.ploughFromLast(s3FilePath, "/", 1);
			
			// If no usable last segment comes back, the whole path is used as the name.
			if (StringUtil.isValid(fileName) == false) {
				return s3FilePath;
			}
			
			
			// split treats FILE_DELIMITER as a regular expression. A name that begins with the
			// delimiter yields an empty first token, which the loop below skips.
			String tokens[] 	= fileName.split(S3FormBuilder.FILE_DELIMITER);
			
			if (tokens == null) {
				return s3FilePath;
			}
			
			for(String token : tokens) {
				if (StringUtil.isValid(token) == true) {
					return token;
				}
			}
			
			// If every token is empty, the whole path is returned.
			return s3FilePath;
		} catch(Exception e) {
			s_logger.error("Failed to extract s3 file name: " + ExceptionUtil.getDetails(e));
			return s3FilePath;
		}
	}
	
	
	
	/** Extract file name from local file storage */
	public static String extractLocalOriginalFileName(String filePath) {
		
		if (StringUtil.isValid(filePath) == false) {
			return null;
		}
		
		// Only the platform separator is searched. A path without it, such as "gc.log", gives ""
		// rather than the path itself, while "/tmp/a/gc.log" on a "/" platform gives "gc.log".
		int startIndex = filePath.lastIndexOf(File.separator);
		
	    if (startIndex == -1) {
	    	return "";
	    }
	    
	    return filePath.substring(startIndex + 1);
	}
	
}
