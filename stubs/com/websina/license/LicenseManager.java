package com.websina.license;

/**
 * Stand-in for the commercial licence library's LicenseManager, which no package registry serves.
 * It has only the members the project calls, and it always refuses: no licence file is found,
 * the licence is never valid and it holds no features. Nothing can make it accept.
 */
public final class LicenseManager {

	private static final LicenseManager INSTANCE = new LicenseManager();

	private LicenseManager() {
	}

	/** @return the one manager of this program. */
	public static LicenseManager getInstance() {
		return INSTANCE;
	}

	/** @return always false: this stand-in never finds a licence file. */
	public boolean isLicenseFileFound() {
		return false;
	}

	/** @return always false: without a licence nothing is valid. */
	public boolean isValid() {
		return false;
	}

	/** @return always null: a missing licence has no features. */
	public String getFeature(String name) {
		return null;
	}
}
