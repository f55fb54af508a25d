/*
 * Serializable bean for one account, filled by setters and read by session and plan checks. Plans
 * are kept per app in three separate UserType fields, and subscription start dates are kept only
 * for GC and fastthread. getEmailPrefix is the only derived value; every other getter returns its
 * field unchanged.
 */
package com.renvalor.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A signed-up user, kept in the session attribute "user". The password is stored as
 * base64(md5 hex) of what the user typed. Each app has its own plan: userType for GC,
 * ftUserType for fastthread and hhUserType for heap dumps.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A primitive, so an unset id reads 0 rather than null.
	 */
	private int userId;
	private String name;
	private String email;
	/**
	 * Holds only the encoded form, so a login check has to encode the typed text the same way
	 * before comparing.
	 */
	private String password;
	private String cookieId;
	/**
	 * Null until set, so plan checks must handle null as well as FREE.
	 */
	private UserType userType;
	private UserType ftUserType;
	private UserType hhUserType;
	/**
	 * Null while no GC subscription has begun; no such date is kept for heap dumps.
	 */
	private Date gcSubscriptionStartDate;
	private Date ftSubscriptionStartDate;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the part of the email before '@' (the whole email when it has none), or null
	 *         without an email.
	 */
	public String getEmailPrefix() {
		if (email == null) {
			return null;
		}
		// indexOf finds the first @, so "a@b@c" gives "a", and an email starting with @ gives the
		// empty string.
		int at = email.indexOf('@');
		return at < 0 ? email : email.substring(0, at);
	}

	/**
	 * @return the stored password: base64 of the md5 hex of the clear text.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the value of the REMEMBER_ME cookie that signs this user in again.
	 */
	public String getCookieId() {
		return cookieId;
	}

	public void setCookieId(String cookieId) {
		this.cookieId = cookieId;
	}

	/**
	 * @return the plan for the GC app.
	 */
	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	/**
	 * @return the plan for the fastthread app.
	 */
	public UserType getFtUserType() {
		return ftUserType;
	}

	public void setFtUserType(UserType ftUserType) {
		this.ftUserType = ftUserType;
	}

	/**
	 * @return the plan for the heap dump app.
	 */
	public UserType getHhUserType() {
		return hhUserType;
	}

	public void setHhUserType(UserType hhUserType) {
		this.hhUserType = hhUserType;
	}

	/**
	 * @return when the GC subscription started, or null when the user never subscribed.
	 */
	public Date getGcSubscriptionStartDate() {
		return gcSubscriptionStartDate;
	}

	public void setGcSubscriptionStartDate(Date gcSubscriptionStartDate) {
		this.gcSubscriptionStartDate = gcSubscriptionStartDate;
	}

	/**
	 * @return when the fastthread subscription started, or null when the user never subscribed.
	 */
	public Date getFtSubscriptionStartDate() {
		return ftSubscriptionStartDate;
	}

	public void setFtSubscriptionStartDate(Date ftSubscriptionStartDate) {
		this.ftSubscriptionStartDate = ftSubscriptionStartDate;
	}
}
