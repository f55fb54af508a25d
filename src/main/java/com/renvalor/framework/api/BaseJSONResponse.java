/*
 * Holds the fields shared by all answers. Callers set the three report links;
 * BaseAPIResponseBuilder sets isSuccess and either the message or the fault.
 */
package com.renvalor.framework.api;

/**
 * The fields every API answer shares: the report links, a message on success and the fault on a
 * failure. Gson writes the field names and org.json's XML writer the getter names, so the two
 * must match. Null fields are left out of both.
 */
public class BaseJSONResponse {

	/**
	 * Boxed, so an answer that was never built carries no isSuccess at all.
	 */
	private Boolean isSuccess;
	private String message;
	private Fault fault;
	private String graphURL;
	private String webReport;
	private String pdfReport;

	/**
	 * Why a request failed: a short reason and its details.
	 */
	public static class Fault {
		/**
		 * Fault has getters only, and org.json writes it under the key "fault" with "reason" and
		 * "details" inside.
		 */
		private String reason;
		private String details;

		public Fault(String reason, String details) {
			this.reason = reason;
			this.details = details;
		}

		public String getReason() {
			return reason;
		}

		public String getDetails() {
			return details;
		}
	}

	public Boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(Boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Fault getFault() {
		return fault;
	}

	public void setFault(Fault fault) {
		this.fault = fault;
	}

	public String getGraphURL() {
		return graphURL;
	}

	public void setGraphURL(String graphURL) {
		this.graphURL = graphURL;
	}

	public String getWebReport() {
		return webReport;
	}

	public void setWebReport(String webReport) {
		this.webReport = webReport;
	}

	public String getPdfReport() {
		return pdfReport;
	}

	/**
	 * Named setPDFReport, unlike getPdfReport; it sets the same pdfReport field that Gson writes
	 * as "pdfReport".
	 */
	public void setPDFReport(String pdfReport) {
		this.pdfReport = pdfReport;
	}
}
