/*
 * Supplies the S3 upload form's redirect target; everything else about the form comes from
 * S3FormBuilder, and only the success address is specific to GC logs.
 */
package com.renvalor.diamondgc.util;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.S3FormBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * The browser's direct upload form for GC logs to S3. After the upload S3 sends the browser to
 * gc-s3-progress.jsp, which hands the stored key to the GC analysis.
 */
public class GCEasyS3FormBuilder extends S3FormBuilder {

	public static String SUCCESS_URL_PATH = "gc-s3-progress.jsp";

	/**
	 * @return the address of gc-s3-progress.jsp under the request's URL prefix.
	 */
	@Override
	public String getSuccessURL(HttpServletRequest request) {
		return ShareURLUtil.urlPrefix(request) + "/" + SUCCESS_URL_PATH;
	}
}
