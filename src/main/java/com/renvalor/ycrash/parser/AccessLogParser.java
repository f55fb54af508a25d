/*
 * Reads access log lines into an AccessLog, using an explicit format when the content contains a
 * "LogFormat" line. Content without one goes to AccessLogParser2, which detects the format.
 * Otherwise parse walks the lines in order, lets each LogFormat line set the element list through
 * parseLogFormatLine, and maps each following line's regex tokens onto that list. The request-line
 * token goes through parseRequestLine.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.accesslog.AccessLog;
import com.renvalor.ycrash.entity.accesslog.AccessLog2;
import com.renvalor.ycrash.entity.accesslog.AccessLogElement;
import com.renvalor.ycrash.entity.accesslog.AccessLogLine;
import com.renvalor.ycrash.entity.accesslog.AccessLogLine2;
import com.renvalor.ycrash.entity.accesslog.RequestLine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses access.log
 *
 */
public class AccessLogParser {

	private static final Logger s_logger = LogManager.getLogger(AccessLogParser.class);

	/**
	 * Each match is a run without whitespace or quotes, a double-quoted string or a single-quoted
	 * string. A bracketed timestamp with zone therefore splits into two matches, while a quoted
	 * request line stays whole.
	 */
	public static final String ACCESS_LOG_REGEX = "[^\\s\"']+|\"[^\"]*\"|'[^']*'";

	/**
	 * Parses access.log. The format comes from a "LogFormat ..." line in the content; without one,
	 * AccessLogParser2 detects a known format (AccessLogFormatFinder) and reads the lines.
	 * 
	 * @param content
	 * @return
	 */
	public static AccessLog parse(List<String> content) {
		// Null or empty content gives null.
		if (content == null || content.isEmpty()) {
			return null;
		}
		// Without any LogFormat line, detection is delegated and a null from it is passed on. The
		// cast to AccessLogLine holds because AccessLogParser2.parseLogLine creates AccessLogLine
		// instances.
		if (content.stream().noneMatch(line -> line != null && line.contains("LogFormat"))) {
			AccessLog2 detected = AccessLogParser2.parse(content);
			if (detected == null) {
				return null;
			}
			AccessLog accessLog = new AccessLog();
			for (AccessLogLine2 line : detected.getLogLines()) {
				accessLog.addLogLine((AccessLogLine) line);
			}
			return accessLog;
		}
		AccessLog accessLog = new AccessLog();
		try {
			// The list starts empty, so lines before the first LogFormat line are added as
			// AccessLogLine objects with nothing set. A later LogFormat line replaces the format
			// for the lines after it.
			List<AccessLogElement> accessLogLineFormat = new ArrayList<AccessLogElement>();

			for (String line : content) {

				if (!StringUtil.isValid(line)) {
					continue;
				}

				if (line.contains("LogFormat")) {
					// Only the text after the first "LogFormat" is passed on.
					accessLogLineFormat = parseLogFormatLine(line.split("LogFormat")[1]);
				} else {
					// One match is consumed per format element. When a line runs out of matches
					// the remaining elements stay unset, and surplus matches are ignored.
					Pattern regex = Pattern.compile(ACCESS_LOG_REGEX);
					Matcher regexMatcher = regex.matcher(line);
					AccessLogLine accessLogLine = new AccessLogLine();

					for (AccessLogElement elementFormat : accessLogLineFormat) {
						if (regexMatcher.find()) {
							String token = regexMatcher.group();
							//skip header/UserInfo labels and take the following value
							if (token.contains("header") || token.contains("UserInfo")) {
								// A token containing header or UserInfo is treated as a label and
								// the next match is taken as the value; one more match is skipped
								// when that match itself contains UserInfo.
								if (regexMatcher.find()) {
									token = regexMatcher.group();
								}
								if (token.contains("UserInfo")) {
									if (regexMatcher.find()) {
										token = regexMatcher.group();
									}
								}
							}
							switch (elementFormat) {
							case REMOTE_HOST:
								accessLogLine.setIpAddress(token);
								break;
							case REMOTE_LOG_NAME:
								accessLogLine.setIdentityOfClient(token);
								break;
							case REMOTE_USER:
								accessLogLine.setUserId(token);
								break;
							case REQUEST_TIMESTAMP:
								// The timestamp takes two matches with the brackets stripped; "[t"
								// and "z]" give timestamp "t" and timezone "z".
								accessLogLine.setTimestamp(token.replace("[", ""));
								if (regexMatcher.find()) {
									token = regexMatcher.group();
								}
								accessLogLine.setTimezone(token.replace("]", ""));
								break;
							case REQUEST_FIRST_LINE:
								accessLogLine.setRequestLine(parseRequestLine(token));
								break;
							case STATUS_CODE:
								accessLogLine.setStatusCode(token);
								break;
							case BYTES_SENT:
								accessLogLine.setPreciseObjectSize(token);
								break;
							case RESPONSE_TIME:
								accessLogLine.setTimeInMS(token);
								break;
							case RESPONSE_SIZE_IN_BYTES:
								accessLogLine.setObjectSize(token);
								break;
							case RESPONSE_TIME_MICRO_SEC:
							case RESPONSE_TIME_IN_MICRO_SEC:
								accessLogLine.setCompleteDurtionInMicroSec(token);
								break;
							case REQUEST_HEADER:
								accessLogLine.setRequestHeader(token);
								break;
							case USER_INFO:
								accessLogLine.setUserInfo(token);
								break;
							case REFERER:
								accessLogLine.setReferer(token);
								break;
							case USER_AGENT:
								accessLogLine.setUserAgent(token.replace("\"", ""));
								break;
							case PORT:
								accessLogLine.setPort(token);
								break;
							case VIRTUAL_HOST:
								accessLogLine.setVirtualHost(token);
								break;
							default:
								break;
							}
						}
					}
					accessLog.addLogLine(accessLogLine);
				}
			}
		} catch (Exception e) {
			// An exception ends parsing, but the lines mapped so far are still returned.
			s_logger.error("Failed to parse accesslog statement: " + ExceptionUtil.getDetails(e));
		}
		return accessLog;
	}

	/**
	 * Process Log format - LogFormat "%h %l %u %t \"%r\" %>s %b" combined
	 * 
	 * @param line
	 * @return
	 */
	public static List<AccessLogElement> parseLogFormatLine(String line) {
		// For example, ` "%h %l %u %t \"%r\" %>s %b" combined` is cut to the text between its
		// first and last quote and split on '%' into pieces such as "h ", "t \"" and ">s ". Each
		// piece is then stripped of punctuation and spaces to "h", "t", "s". A piece is kept only
		// when it equals some element's getText(); others are dropped without notice, so the list
		// can be shorter than the format.
		List<AccessLogElement> elements = new ArrayList<AccessLogElement>(AccessLogElement.values().length);
		// only the quoted format counts, not the nickname after it ("combined")
		if (line.lastIndexOf('"') > line.indexOf('"')) {
			line = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
		}
		String tokens[] = line.split("%");

		for (String token : tokens) {
			if (StringUtil.isValid(token)) {
				if (token.contains("header") || token.contains("UserInfo")) {
					token = token.replace("header", "");
					token = token.replace("UserInfo", "");
				}

				token = token.replaceAll("[+.^:, \" ><'/\\\\]", "");

				for (AccessLogElement element : AccessLogElement.values()) {
					if (token.equals(element.getText())) {
						elements.add(element);
						break;
					}
				}
			}
		}
		return elements;
	}

	/**
	 * Splits on single spaces into method, path and protocol, with quotes removed; "\"GET /a
	 * HTTP/1.1\"" gives GET, /a and HTTP/1.1. Blank input or fewer than three parts give null.
	 */
	public static RequestLine parseRequestLine(String requestLine) {
		if (!StringUtil.isValid(requestLine)) {
			return null;
		}
		try {
			String[] tokens = requestLine.split(" ");
			return new RequestLine(tokens[0].replace("\"", ""), tokens[1], tokens[2].replace("\"", ""));
		} catch (Exception e) {
			return null;
		}

	}

}
