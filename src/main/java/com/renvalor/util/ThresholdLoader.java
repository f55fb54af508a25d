package com.renvalor.util;

import com.renvalor.entity.Org;

/**
 * Reads the threshold settings: a setting for all (-Dthreshold.NAME=value), replaced for one app or
 * org by -Dthreshold.NAME.scope=value. entity.threshold.Threshold reads its limits through it.
 */
public class ThresholdLoader {

	private static final String PROPERTY_PREFIX = "threshold.";

	private static final String DEVICE_GENERIC_ERROR = "DEVICE_GENERIC_ERROR";

	/**
	 * @return the trimmed setting of the scope (an app or org name; blank for none), else the setting
	 *         for all, else null.
	 */
	public static String setting(String name, String scope) {
		String value = null;
		if (StringUtil.isValid(scope)) {
			value = System.getProperty(PROPERTY_PREFIX + name + "." + scope.trim());
		}
		if (!StringUtil.isValid(value)) {
			value = System.getProperty(PROPERTY_PREFIX + name);
		}
		return StringUtil.isValid(value) ? value.trim() : null;
	}

	/**
	 * @return whether M3 acts on device problems that no process can be blamed for; off unless set.
	 */
	public static Boolean isDeviceGenericErrorEnabled(Org org) {
		return Boolean.valueOf(Boolean.parseBoolean(setting(DEVICE_GENERIC_ERROR, org != null ? org.getOrgName() : null)));
	}
}
