/*
 * The edition is read from the licence once and cached in s_offering; isFree, isTrial and
 * isEnterprise all compare against that cached value. The hosted-client checks instead read
 * -Denterprise on every call and do not depend on the licence.
 */
package com.renvalor.util;

import com.websina.license.LicenseManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The edition this program runs as. The licence's Feature_1 names it in its first entry, e.g.
 * "ENTERPRISE, CONCURRENT=25, IC=100". A missing licence, or a Feature_1 that names no edition,
 * means FREE, the edition with every limit in force. Whether the vendor hosts the program for an
 * enterprise client is a deployment setting: -Denterprise=clientName, off by default.
 */
public enum AppOfferingEnum {
	FREE, TRIAL, ENTERPRISE;

	private final static Logger s_logger = LogManager.getLogger(AppOfferingEnum.class);

	/** The licence feature naming the edition and the user limits. */
	public static final String FEATURE_1 = "Feature_1";

	/** The setting naming the hosted enterprise client (AppOffering.ENTERPRISE_PROPERTY). */
	private static final String ENTERPRISE_PROPERTY = "enterprise";

	/**
	 * Volatile so that a value set by one thread is seen by the others; null until the first
	 * check.
	 */
	private static volatile AppOfferingEnum s_offering;

	/**
	 * @return the edition from the licence, read once; FREE when there is no licence. Never throws.
	 */
	private static AppOfferingEnum getOffering() {
		// readOffering never returns null, so after the first call the licence is not read again,
		// and a later licence change has no effect while the program runs.
		if (s_offering == null) {
			s_offering = readOffering();
		}
		return s_offering;
	}

	private static AppOfferingEnum readOffering() {
		try {
			LicenseManager manager = LicenseManager.getInstance();
			if (!manager.isLicenseFileFound()) {
				s_logger.info("No licence file: running as " + FREE);
				return FREE;
			}
			String feature = manager.getFeature(FEATURE_1);
			if (StringUtil.isValid(feature)) {
				// Only the first comma-separated entry counts: "Trial, CONCURRENT=5" gives
				// "Trial", which matches TRIAL, ignoring case.
				String first = feature.split(",")[0].trim();
				for (AppOfferingEnum offering : values()) {
					if (offering.name().equalsIgnoreCase(first)) {
						return offering;
					}
				}
			}
			s_logger.info("Licence " + FEATURE_1 + " '" + feature + "' names no edition: running as " + FREE);
		} catch (Throwable t) {
			s_logger.error("Failed to read the edition from the licence: " + ExceptionUtil.getDetails(t));
		}
		return FREE;
	}

	/** @return true for the free edition, also without a licence. */
	public static boolean isFree() {
		return getOffering() == FREE;
	}

	/** @return true for a trial licence. */
	public static boolean isTrial() {
		return getOffering() == TRIAL;
	}

	/** @return true for an enterprise licence. */
	public static boolean isEnterprise() {
		return getOffering() == ENTERPRISE;
	}

	/**
	 * @return true when the vendor hosts this program for an enterprise client (-Denterprise set).
	 */
	public static boolean isEnterpriseHosted() {
		return StringUtil.isValid(getEnterpriseHostClient());
	}

	/**
	 * @return the enterprise client this hosted program serves (-Denterprise), or null.
	 */
	public static String getEnterpriseHostClient() {
		String client = System.getProperty(ENTERPRISE_PROPERTY);
		// A blank setting counts as unset; a set one is trimmed.
		return StringUtil.isValid(client) ? client.trim() : null;
	}
}
