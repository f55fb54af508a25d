/*
 * Supplies upload-form settings for heap dumps on top of S3FormBuilder: a success redirect to the
 * progress page under the request's URL prefix, a fixed upload size cap, and edition-dependent
 * limits.
 */
package com.renvalor.heaphero.util;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.AppOffering;
import com.renvalor.util.S3FormBuilder;

import javax.servlet.http.HttpServletRequest;

public class HDS3FormBuilder extends S3FormBuilder {

	public static String SUCCESS_URL_PATH = "heap-s3-progress.jsp";

	public static String SUCCESS_URL_SUFFIX = "/" + SUCCESS_URL_PATH;

	public static String FILE_NAME_DELIMITER = ";;";

	/**
	 * These limits are evaluated once at class load: 500 for enterprise editions, otherwise 4, or
	 * 1 for the compressed variant.
	 */
	public static int EDITION_LIMIT = (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted())? 500:4;

	public static int EDITION_LIMIT_COMPRESSED = (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted())? 500:1;

	@Override
	public String getSuccessURL(HttpServletRequest request) {
		return ShareURLUtil.urlPrefix(request) + SUCCESS_URL_SUFFIX;
	}

	/**
	 * 2 × 1024 × 1024 × 1024 = 2,147,483,648 bytes; the 2L keeps the product in long, since int
	 * would overflow.
	 */
	private static long CONTENT_SIZE = 2L * 1024 * 1024 * 1024;

	@Override
	public long permittedUploadSize(HttpServletRequest request) {
		return CONTENT_SIZE;
	}
}
