/*
 * Serializable bean for a tenant, holding its name, bucket, monthly limits and owner. Both limits
 * start at NO_LIMIT, so an org whose limit setters are never called is unlimited. The setters
 * store any int as given.
 */
package com.renvalor.entity;

import java.io.Serializable;

/**
 * A dashboard tenant, kept in the session or request attribute "org". Its reports live in its
 * own bucket when bucketName is set. The monthly incident (IC) and agent (AC) limits are -1 when
 * the org has no limit, as LLCFilter reads them.
 */
public class Org implements Serializable {

	/**
	 * Fixed version id for sessions that hold this class in serialized form.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The only value with the meaning of no limit; every other value is stored and returned as
	 * given.
	 */
	private static final int NO_LIMIT = -1;

	private String orgName;
	private String bucketName;
	private int icMonthlyLimit = NO_LIMIT;
	private int acMonthlyLimit = NO_LIMIT;
	private User userOrg;

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	/**
	 * @return the org's own bucket, or null to use the app's default bucket.
	 */
	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	/**
	 * @return the incidents allowed a month, or -1 for no limit.
	 */
	public int getICMonthlyLimit() {
		return icMonthlyLimit;
	}

	public void setICMonthlyLimit(int icMonthlyLimit) {
		this.icMonthlyLimit = icMonthlyLimit;
	}

	/**
	 * @return the agents allowed a month, or -1 for no limit.
	 */
	public int getACMonthlyLimit() {
		return acMonthlyLimit;
	}

	public void setACMonthlyLimit(int acMonthlyLimit) {
		this.acMonthlyLimit = acMonthlyLimit;
	}

	/**
	 * @return the user who holds the org's account.
	 */
	public User getUserOrg() {
		return userOrg;
	}

	public void setUserOrg(User userOrg) {
		this.userOrg = userOrg;
	}
}
