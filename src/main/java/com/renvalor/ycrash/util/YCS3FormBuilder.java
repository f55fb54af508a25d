package com.renvalor.ycrash.util;

import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.URLBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * The S3 form builder of the incident storage: a browser upload into the incident bucket returns
 * to the incident upload page.
 */
public class YCS3FormBuilder extends S3FormBuilder {

	public static final String SUCCESS_URL_SUFFIX = "/yc-dashboard-upload-incident.jsp";

	@Override
	public String getSuccessURL(HttpServletRequest request) {
		return URLBuilder.urlPrefix(request) + SUCCESS_URL_SUFFIX;
	}
}
