/*
 * Lists logo images; each constant pairs an image file name with a generic "Customer N" alt label,
 * numbered from 1 in declaration order.
 */
package com.renvalor.diamondgc.entity;

public enum CustomerLogo 
{
		IBM("ibm-logo.png", "Customer 1"),
		ORACLE("oracle-logo.png", "Customer 2"),
		CISCO("cisco-logo.png", "Customer 3"),
		INTUIT("intuit-logo.png", "Customer 4"),
		KAYAK("kayak-logo.png", "Customer 5"),
		ESPN("espn-logo.png", "Customer 6"),
		LSEG("lseg-logo.png", "Customer 7"),
		LINKEDLN("linkedln-logo.png", "Customer 8"),
		TMOBILE("t-mobile-logo.png", "Customer 9"),
		SERVICENOW("servicenow-logo.png", "Customer 10"),
		WELLSFARGO("wellsfargo-logo.png", "Customer 11"),
		METLIFE("metlife-logo.png", "Customer 12"),
		ATLASSIAN("atlassian-logo.png", "Customer 13"),
		ZENDESK("zendesk-logo.png", "Customer 14"),
		CLOUDBEES("cloudbees-logo.png", "Customer 15"),
		WORKDAY("workday-logo.png", "Customer 16"),
		MOTOROLA("motorola-logo.png", "Customer 17"),
		SAMSUNG("samsung-logo.png", "Customer 18"),
		ALLYBANK("allybank-logo.png", "Customer 19"),
		CERNER("cerner-logo.png", "Customer 20"),
		TDBANK("td-bank.png", "Customer 21"),
		LIFERAY("life-ray-logo.png", "Customer 22"),
		TELUS("telus-logo.png", "Customer 23"),
		THALESGROUP("thalesgroup-logo.png", "Customer 24"),
		TIPICO("tipico-logo.png", "Customer 25"),
		SENTRY("sentry-logo.png", "Customer 26");
		
		
		/**
		 * fileName carries no directory part, and alt holds only the numbered label, never the
		 * constant's name. Some file names differ in spelling from their constant, so a file name
		 * cannot be built from name() and must be read through getFileName.
		 */
		private String fileName;
		private String alt;
		
		CustomerLogo(String fileName, String alt) {
			this.fileName = fileName;
			this.alt = alt;
		}
		
		public String getFileName() {
			return fileName;
		}
		
		public String getAlt() {
			return alt;
		}
		
		

}
