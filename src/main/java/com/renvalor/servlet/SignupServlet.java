/*
 * Static, stateless checks: validateEmail tests the shape of an address, and isCorporateEmailId
 * tests its domain against a fixed list of free providers. The two are independent, so a caller
 * that wants both must call both.
 */
package com.renvalor.servlet;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The sign-up rules other classes use: the default API quota of a new user and the e-mail checks.
 * The sign-up itself is done by the sign-in service.
 */
public class SignupServlet {

	/**
	 * API calls a new API key may make in one period of DEFAULT_TIME_PERIOD days.
	 */
	public static final int DEFAULT_MAX_COUNT = 100;

	/**
	 * Length of an API quota period, in days.
	 */
	public static final int DEFAULT_TIME_PERIOD = 30;

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private static final Set<String> FREE_EMAIL_DOMAINS = Set.of("gmail.com", "googlemail.com", "yahoo.com",
			"ymail.com", "hotmail.com", "outlook.com", "live.com", "msn.com", "aol.com", "icloud.com", "me.com",
			"mail.com", "gmx.com", "gmx.net", "yandex.com", "protonmail.com", "proton.me", "zoho.com", "qq.com",
			"163.com", "126.com", "rediffmail.com");

	/**
	 * True when the address has the form name@domain.tld.
	 */
	public static boolean validateEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	/**
	 * False for an address without a domain or at a free mail provider.
	 */
	public static boolean isCorporateEmailId(String email) {
		if (email == null || email.indexOf('@') < 0) {
			return false;
		}
		String domain = email.substring(email.lastIndexOf('@') + 1).trim().toLowerCase(Locale.ROOT);
		// An address ending in '@' leaves an empty domain and counts as not corporate.
		return !domain.isEmpty() && !FREE_EMAIL_DOMAINS.contains(domain);
	}
}
