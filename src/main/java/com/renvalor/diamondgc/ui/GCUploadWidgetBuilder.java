/*
 * Assembles the HTML for uploading a GC log. It opens the form according to the storage mode: an
 * S3 browser POST carrying signed policy fields, a form posting to ./gcs-upload, or a local-disk
 * form posting to ./diamondGCUpload. It then adds the file input, the optional terms notice, the
 * submit button and the closing tag. Because buildUploadPanel extends whatever builder the opener
 * returns, each opener must leave its <form> unclosed. It also supplies a paste-in raw log form,
 * the S3 upload and success URLs, upload failure messages and a greeting name.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.entity.User;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.lang.util.ContentProvider;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.Storage;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class GCUploadWidgetBuilder {
	
	private static final Logger s_logger = LogManager.getLogger(GCUploadWidgetBuilder.class);

	
	public static final String ANALYZE = "Analyze";
	
	public static final String S3_FRIENDLY_MSG = "Sorry, failed to upload. For immediate resolution, please report to ";
	
	public static final String INCIDENT_ID = "with incident Id: ";
	
	/**
	 * Computed once when the class is initialised, so the region read from StorageConfigurations
	 * at that moment is fixed for the life of the class.
	 */
	public static final String AWS_S3_DOMAIN = ".s3." + StorageConfigurations.region() + ".amazonaws.com";
	
	
	/**
	 * Remote storage goes through buildRemoteStorageUploadForm; otherwise the local-disk form is
	 * used, which also marks the session's storage as LOCAL_DISK. Visible text goes through
	 * cp.getContent, so the strings passed here act as content keys.
	 */
	public static String buildUploadPanel(HttpServletRequest request, ContentProvider cp) {
		
		boolean isRemoteStorage = AppOffering.isRemoteStorage();
		
		StringBuilder builder = new StringBuilder();
		builder = isRemoteStorage ? buildRemoteStorageUploadForm(request) : buildEEUploadForm(request);
		
		builder.append("<div class=\"form-group\">").
			append("<p class=\"font-15\">").
			append(cp.getContent("Tip: Compress GC logs (*.zip, *.gz, *.xz, *.lzma) for fast uploads")).
			append("</p>").
        	append("<input type=\"file\" placeholder=\"Your GC Log file\" name=\"file\" id=\"file\" class=\"form-control upload-input\" required=\"required\" autocomplete=\"off\" />").
        	append("<div class=\"display-none m-b-5\" id=\"upload_gcLog_err_msg\"></div>").
        	append("</div>");
		
		builder.append(getTermsLink(request, cp));
		
		builder.append(getSubmitButton(ANALYZE, cp)).
				append("</form>");
		
		return builder.toString();
	}

	/**
	 * S3 wins when both S3 and GCS are configured, and S3 is also chosen when neither is. GCS is
	 * used only when it alone is configured.
	 */
	private static StringBuilder buildRemoteStorageUploadForm(HttpServletRequest request) {
		if(StorageConfigurations.isS3Configured()) {
			return buildS3UploadForm(request);
		} else if(StorageConfigurations.isGCSConfigured()) {
			return buildGCSUploadForm(request);
		} else {
			// S3 being default
			return buildS3UploadForm(request);
		}
	}
	
	
	/**
	 * build(request, App.GC_EASY) runs first, and the key, success URL, credential, policy and
	 * signature below are all read afterwards from that same instance. The form has no action
	 * attribute, and its submission goes through the s3Upload() script, whose return value decides
	 * whether the browser submits.
	 */
	public static StringBuilder buildS3UploadForm(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		GCEasyS3FormBuilder s3FormBuilder = new GCEasyS3FormBuilder();
		s3FormBuilder.build(request, App.GC_EASY);
		
		
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
		// The X-Amz-Date field is this UTC day in yyyyMMdd followed by T000000Z, which is midnight
		// UTC of the current day.
		String dateStamp = LocalDateTime.now(ZoneOffset.UTC).format(formatter); 
		
		String xAMZCredentials = s3FormBuilder.getAWSCredentials();
		
		builder.append("<form id=\"upload_form\" name=\"upload_form\" class=\"form\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\" onSubmit=\"return s3Upload()\">").
        	append("<input type=\"hidden\" id=\"key\" name=\"key\" value=\"" + s3FormBuilder.getUploadFilePath() + "\">").
        	append("<input type=\"hidden\" id=\"acl\" name=\"acl\" value=\"private\" />").
        	append("<input type=\"hidden\" id=\"success_action_redirect\" name=\"success_action_redirect\" value=\"" + s3FormBuilder.getSuccessURL(request) + "\">").
        	
        	append("<input type=\"hidden\" id=\"x-amz-meta-uuid\" name=\"x-amz-meta-uuid\" value=\"14365123651274\" />").
        	append("<input type=\"hidden\" id=\"x-amz-server-side-encryption\" name=\"x-amz-server-side-encryption\" value=\"AES256\" />").
        	append("<input type=\"hidden\" id=\"x-amz-credential\" name=\"X-Amz-Credential\" value=\"" + xAMZCredentials + "\">").
        	append("<input type=\"hidden\" id=\"x-amz-algorithm\" name=\"X-Amz-Algorithm\" value=\"AWS4-HMAC-SHA256\">").
        	append("<input type=\"hidden\" id=\"x-amz-date\" name=\"X-Amz-Date\" value=\"" + dateStamp + "T000000Z\">").
        	append("<input type=\"hidden\" id=\"policy\" name=\"Policy\" value=\"" + s3FormBuilder.getPolicyDocument() + "\">").
        	append("<input type=\"hidden\" id=\"x-amz-signature\" name=\"X-Amz-Signature\" value=\"" + s3FormBuilder.getSignature() + "\">");
		
		return builder;
	}
	
	
	/**
	 * The request is not used. The app name is sent base64-encoded in the hidden field "a"
	 * alongside the file posted to ./gcs-upload.
	 */
	public static StringBuilder buildGCSUploadForm(HttpServletRequest request) {		
		StringBuilder builder = new StringBuilder();
		
		builder.append("<form id=\"upload_form\" name=\"upload_form\" action=\"./gcs-upload\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\" onSubmit=\"return preSubmitCall('upload')\">").
			append("<input type=\"hidden\" id=\"app\" name=\"a\" value=\"" + CodecUtil.base64Encode(App.GC_EASY.toString()) + "\">");
		
		return builder;
	}

	/**
	 * Writes Storage.LOCAL_DISK to the "storage" session attribute as a side effect, even if the
	 * page is never submitted.
	 */
	public static StringBuilder buildEEUploadForm(HttpServletRequest request) {
		request.getSession().setAttribute("storage", Storage.LOCAL_DISK);
		StringBuilder builder = new StringBuilder();
		builder.append("<form id=\"upload_form\" name=\"upload_form\" action=\"./diamondGCUpload\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\" onSubmit=\"return preSubmitCall('upload')\">");
		return builder;
	}
	
	/**
	 * A form with neither action nor enctype, left open like the other openers. buildUploadPanel
	 * never uses it.
	 */
	public static StringBuilder build1AppUpload() {
		StringBuilder builder = new StringBuilder();
		builder.append("<form id=\"EEupload_form\" name=\"upload_form\" method=\"post\" accept-charset=\"utf-8\" onSubmit=\"return preSubmitCall('upload')\">");
		return builder;
	}
	
	/**
	 * Pasted text travels in the textarea named file1. The button has type "button", so the form
	 * is sent only by the apiUpload(null) script, never by a native submit.
	 */
	public static String buildRawUpload(HttpServletRequest request, ContentProvider cp) {
		StringBuilder builder = new StringBuilder();
		builder.append("<form id=\"raw_upload\" name=\"raw_upload\" method=\"post\" enctype=\"multipart/form-data\" accept-charset=\"utf-8\">").
		append("<div class=\"form-group\">").
		append("<textarea name=\"file1\" id=\"gcLog\" class=\"form-control raw-textarea\" placeholder='" + cp.getContent("Copy & paste GC log here") + "' onKeyDown=\"keydown(event)\" autocomplete=\"off\"></textarea>").
		append("<div class=\"display-none m-b-5\" id=\"gcLog_err_msg\"></div>").
		append("</div>");
		
		builder.append(getTermsLink(request, cp));
		
		builder.append("<button type=\"button\" name=\"submitBtn\" id=\"submitBtn\" class=\"btn btn-submit btn-effect w-150\" onclick=\"apiUpload(null);\">").
        	append(cp.getContent(ANALYZE)).
        	append("</button>").
        	append("</form>");
		
		return builder.toString();
	}
	
	/**
	 * Returns an empty string when displayTerms is false, so callers can append the result
	 * unconditionally. A dashboard instance links yc-terms.jsp; every other instance links
	 * terms.jsp.
	 */
	public static String getTermsLink(HttpServletRequest request, ContentProvider cp) {
		StringBuilder builder = new StringBuilder();
		
		String termsLink = CloudUtil.isDashboardInstance() ? "yc-terms.jsp" : "terms.jsp";
		
		if(AppOffering.displayTerms(request)) {
			builder.append("<div class=\"form-group forgetpass-style\">").
					append("<label class=\"font-12 display-flex\">").
					append("<span>").
					append(cp.getContent("I accept the")).
					append("<a href=\"" + termsLink +"\" target=\"_blank\">").
					append(cp.getContent(" terms of service")).
					append("</a></span>").
					append("</label>").
					append("</div>");
		}
		return builder.toString();
	}
	
	
	/**
	 * The label passes through cp.getContent, so callers pass the untranslated key, for example
	 * ANALYZE.
	 */
	public static String getSubmitButton(String displayLabel, ContentProvider cp) {
		StringBuilder builder = new StringBuilder();
		builder.append("<button class=\"btn btn-submit btn-effect w-150\" type=\"submit\" name=\"submitBtn\" id=\"submitBtn\">").
				append(cp.getContent(displayLabel)).
				append("</button>");
		return builder.toString();
	}
	
	/**
	 * Two address forms are possible. A non-AWS endpoint gives endpoint/bucket. An AWS endpoint
	 * gives a protocol-relative host: bucket b in region r yields //b.s3.r.amazonaws.com. On an
	 * exception the text appended so far is returned, which is empty when the bucket lookup itself
	 * fails.
	 */
	public static String getS3UploadURL(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		try {
			String endpoint = StorageConfigurations.endPointURL();
			// another S3 server: the bucket in the path, as S3ClientFactory addresses it
			if(!StorageConfigurations.isS3Endpoint(endpoint)) {
				return endpoint + "/" + S3FormBuilder.getBucketName(App.GC_EASY, CloudUtil.getOrg(request));
			}
			builder.append("//").
				append(S3FormBuilder.getBucketName(App.GC_EASY, CloudUtil.getOrg(request))).
				append(AWS_S3_DOMAIN);
		} catch(Exception e) {
			s_logger.error("Failed to build s3 upload URL - " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}
	

	/**
	 * Gives SUCCESS_URL_PATH?oTxnId_value=<txnId>, reading txnId from the Log4j ThreadContext of
	 * the current thread. When that key is absent, ThreadContext.get returns null and the text
	 * "null" is appended.
	 */
	public static String getS3SuccessURL() {
		StringBuilder builder = new StringBuilder();
		builder.append(GCEasyS3FormBuilder.SUCCESS_URL_PATH).
		append("?").
			append("oTxnId_value").
			append("=").
			append(ThreadContext.get("txnId"));
		return builder.toString();
	}
	
	
	/**
	 * Uses <br/> line breaks, so the text is meant to be rendered as HTML.
	 */
	public static String getS3FriedlyLargeSizeMsg() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("File size is too large. We recommend:<br/>").
		append("1. Break down the file in to smaller files and upload once again<br/>").
		append("2. ").
		append(BusinessOppurtunity.PURCHASE_ENTERPRISE);
		
		return builder.toString();
	}
	
	
	/**
	 * Concatenates the fixed message, the support email, INCIDENT_ID and the current incident id
	 * in that order, adding no separators of its own.
	 */
	public static String getS3FriedlyMsg() {
		StringBuilder builder = new StringBuilder();
		builder.append(S3_FRIENDLY_MSG).
			append(EmailConfig.supportEmail()).
			append(INCIDENT_ID).
			append(UserErrorUtil.getIncidentId());
		
		return builder.toString();
	}

	/**
	 * Returns the user's name followed by "!" or an empty string, never null. An invalid name, a
	 * missing user and an exception from the session lookup all give the empty string.
	 */
	public static String getUserName(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		
		try {
			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			if(user != null && StringUtil.isValid(user.getName())) {
				return builder.append(user.getName()).append("!").toString();
			} else {
				return builder.toString();
			}
		} catch (Exception e) {
			s_logger.error("Failed to get user name - " + ExceptionUtil.getDetails(e));
		}
		
		return builder.toString();
	}
}
