package com.renvalor.util;

import com.renvalor.entity.Org;

/**
 * Reads the on/off threshold settings, in the way of entity.threshold.Threshold: a setting for
 * all orgs (-Dthreshold.NAME=true|false), replaced for one org by -Dthreshold.NAME.orgName.
 */
public class ThresholdLoader {

	private static final String DEVICE_GENERIC_ERROR = "threshold.DEVICE_GENERIC_ERROR";

	/**
	 * @return whether M3 acts on device problems that no process can be blamed for; off unless set.
	 */
	public static Boolean isDeviceGenericErrorEnabled(Org org) {
		String value = null;
		if (org != null && StringUtil.isValid(org.getOrgName())) {
			value = System.getProperty(DEVICE_GENERIC_ERROR + "." + org.getOrgName().trim());
		}
		if (!StringUtil.isValid(value)) {
			value = System.getProperty(DEVICE_GENERIC_ERROR);
		}
		return Boolean.valueOf(StringUtil.isValid(value) && Boolean.parseBoolean(value.trim()));
	}
}
