/*
 * Static checks on incoming requests and user text. isRequestSecure screens the raw path and the
 * decoded query, and isSecureInput limits free text to a whitelist. isCSRFRequest matches a token
 * against the session id, and forHtmlContent escapes text for output. isTightSecure reads a system
 * property on every call, so a change to that property takes effect without a restart.
 */
package com.renvalor.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks of the input that reaches the program.
 */
public class SecurityUtil {

	private final static Logger s_logger = LogManager.getLogger(SecurityUtil.class);

	/** Off only with -DtightSecurity=false. */
	private static final String TIGHT_SECURITY_PROPERTY = "tightSecurity";

	/** Letters, digits, white space and the punctuation of host names, ports, tags and tokens. */
	private static final Pattern SECURE_INPUT = Pattern.compile("[\\p{L}\\p{N}\\s._,:@/#=+-]*");

	/**
	 * @return false when the request's path climbs out of its folder or carries a NUL or markup, or
	 *         when its query string carries markup or quotes; such requests are refused.
	 */
	public static boolean isRequestSecure(HttpServletRequest request, HttpServletResponse response) {
		String uri = request.getRequestURI();
		if (uri != null) {
			// getRequestURI is not decoded, so both the literal and the percent-encoded forms are
			// checked. Lower-casing lets one test cover both %2E%2E and %2e%2e.
			String lower = uri.toLowerCase(Locale.ROOT);
			if (lower.contains("..") || lower.contains("%2e%2e") || lower.contains("%00") || lower.contains("<")
					|| lower.contains("%3c")) {
				s_logger.error("Refused request path: " + uri);
				return false;
			}
		}
		String query = request.getQueryString();
		if (query != null) {
			String decoded;
			try {
				// Decoding first exposes encoded markup such as %3C. A stray or incomplete %
				// escape makes decode throw, and the request is then refused.
				decoded = URLDecoder.decode(query, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				s_logger.error("Refused malformed query string: " + query);
				return false;
			}
			if (decoded.indexOf('<') >= 0 || decoded.indexOf('>') >= 0 || decoded.indexOf('"') >= 0) {
				s_logger.error("Refused query string: " + query);
				return false;
			}
		}
		return true;
	}

	/**
	 * @return true when input holds only letters, digits, white space and . _ , : @ / # = + -;
	 *         null and "" are secure.
	 */
	public static boolean isSecureInput(String input) {
		// matches() must cover the whole string, so "host-1.example:8080" passes while "a;b"
		// fails, and the * admits the empty string. The hyphen at the end of the class is literal,
		// and \p{L} and \p{N} admit letters and digits of any script, not only ASCII.
		return input == null || SECURE_INPUT.matcher(input).matches();
	}

	/**
	 * @return true while tight security is on (the default; -DtightSecurity=false turns it off):
	 *         then remote capture checks its input, token and host list and uploads accept only
	 *         the supported file types.
	 */
	public static boolean isTightSecure(HttpServletRequest request) {
		// An unset property, or any value other than false in any letter case, keeps tight
		// security on.
		return !"false".equalsIgnoreCase(System.getProperty(TIGHT_SECURITY_PROPERTY));
	}

	/**
	 * @return true when token is the CSRF token of the request's session (its id); false without a
	 *         session or token.
	 */
	public static boolean isCSRFRequest(HttpServletRequest request, String token) {
		if (request == null || !StringUtil.isValid(token)) {
			return false;
		}
		// getSession(false) does not create a session, so a request without one never passes.
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}
		// MessageDigest.isEqual compares every byte wherever they differ. Only the token is
		// trimmed; the session id is compared as it is.
		return MessageDigest.isEqual(session.getId().getBytes(StandardCharsets.UTF_8),
				token.trim().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return text with &amp; &lt; &gt; &quot; and ' escaped, for HTML content and attributes; null stays null.
	 */
	public static String forHtmlContent(String text) {
		if (text == null) {
			return null;
		}
		// Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. Escaping & in the same single pass
		// keeps the inserted entities from being escaped again; the 16 extra characters only
		// presize the buffer.
		StringBuilder builder = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					builder.append("&amp;");
					break;
				case '<':
					builder.append("&lt;");
					break;
				case '>':
					builder.append("&gt;");
					break;
				case '"':
					builder.append("&quot;");
					break;
				case '\'':
					builder.append("&#39;");
					break;
				default:
					builder.append(c);
			}
		}
		return builder.toString();
	}
}
