/*
 * Enumerates Apache-style access log format directives and turns one field of a log line into
 * data. Each constant keeps the text after the '%', for example "{ms}T" for %{ms}T. isValid tests
 * whether a token fits the element, and setContent stores the token into an AccessLogLine2 field.
 * Both methods switch on the constant, and both catch and log any exception instead of throwing.
 * Static helpers do the per-kind checks. Two maps built at class load hold the accepted HTTP
 * methods and the user agent markers.
 */
package com.renvalor.ycrash.entity.accesslog;

import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Constants are grouped by directive letter. isValid has a case for each element that setContent
 * handles. Every other element, such as COOKIE_VARIABLE, FILE_NAME or SERVER_NAME, always fails
 * isValid and is ignored by setContent.
 */
public enum AccessLogElement {
    // %a's
    CLIENT_IP_ADDRESS("a"), // %a
    PEER_IP_ADDRESS("{c}a"), // %{c}a

    // %A's
    LOCAL_IP_ADDRESS("A"), // %A

    // %b's
    RESPONSE_SIZE_IN_BYTES_1("B"), // %B
    RESPONSE_SIZE_IN_BYTES("b"), // %b
    /**
     * VARNAME is kept as literal text, and no placeholder element has a case in isValid or
     * setContent.
     */
    COOKIE_VARIABLE("{VARNAME}C"), // %{VARNAME}C
    RESPONSE_TIME_MICRO_SEC("D"), // %D
    ENVIRONMENT_VARIABLE("{VARNAME}e"),
    FILE_NAME("f"),

    // %h's
    REMOTE_HOST("h"),
    REMOTE_HOST_UNDERLYING("{c}h"),

    // %H's
    REQUEST_PROTOCOL("H"), // %H

    // %i's
    REQUEST_HEADER_LINE("{VARNAME}i"),

    // %k
    KEEP_ALIVE_REQUEST("k"),

    // %l's
    REMOTE_LOG_NAME("l"),

    // %L's
    REQUEST_LOG_ID("L"),

    // %m's
    REQUEST_METHOD("m"), // %m

    // %n's
    ANOTHER_MODULE_NOTE("{VARNAME}n"),

    // %o's
    RESPONSE_HEADER_LINE("{VARNAME}o"),

    // %P's %p's
    PORT("p"), // %p
    /**
     * Each port variant is checked with isInteger and is parsed with Integer.parseInt into its own
     * AccessLogLine2 field.
     */
    PORT_CANONICAL("{canonical}p"), // %{canonical}p
    PORT_LOCAL("{local}p"), // %{local}p
    PORT_REMOTE("{remote}p"), // %{remote}p
    PROCESS_ID("P"), // %P
    PROCESS_ID_2("{pid}P"), // %{pid}P
    PROCESS_ID_THREAD_ID("{tid}P"),
    PROCESS_ID_THREAD_HEX_ID("{hextid}P"),

    // %q
    QUERY_STRING("q"), // %q

    // %r
    REQUEST_FIRST_LINE("r"), // %r

    // %R
    RESPONSE_HANDLER("R"),

    // %s
    STATUS_CODE("s"), // %s

    // %t's
    REQUEST_TIMESTAMP("t"), // %t
    /**
     * These timestamp variants reach the default branches: isValid returns false for them and
     * setContent stores nothing.
     */
    REQUEST_TIMESTAMP_SEC("{sec}t"),
    REQUEST_TIMESTAMP_MSEC("{msec}t"),
    REQUEST_TIMESTAMP_USEC("{usec}t"),
    REQUEST_TIMESTAMP_MSEC_FRAC("{msec_frac}t"),
    REQUEST_TIMESTAMP_USEC_FRAC("{usec_frac}t"),

    // %T's
    RESPONSE_TIME("T"), // %T
    /**
     * setContent converts by unit: T and {s}T are stored as given, while {ms}T and the two
     * microsecond forms go through TimeUnitType.normalizeSeconds.
     */
    RESPONSE_TIME_IN_MS("{ms}T"),
    RESPONSE_TIME_IN_MICRO_SEC("{us}T"),
    RESPONSE_TIME_IN_SEC("{s}T"),

    // %u
    REMOTE_USER("u"), // %u

    // %U's
    REQUESTED_URL_PATH("U"), // %U

    // %v
    VIRTUAL_HOST("v"), // %v

    // %V
    SERVER_NAME("V"),

    // %X
    CONNECTION_STATUS("X"),

    // %I
    BYTES_RECEIVED("I"), // %I

    // %O
    BYTES_SENT("O"), // %O

    // %S
    BYTES_TRANSFERED("S"), // %S

    // %{VARNAME}^ti
    TRAILER_LINES_IN_REQUEST("{VARNAME}^ti"), // %{VARNAME}^ti
    TRAILER_LINES_IN_RESPONSE("{VARNAME}^to"), // %{VARNAME}^to

    /**
     * Unlike REQUEST_HEADER_LINE, these four name one specific request header each, so each gets
     * its own validation and its own AccessLogLine2 field.
     */
    REFERER("{Referer}i"), // %{Referer}i

    USER_INFO("{X-Track-Id}i"), // %{X-Track-Id}i

    REQUEST_HEADER("{X-Request-Id}i"), // %{X-Request-Id}i

    USER_AGENT("{User-Agent}i") // %{User-Agent}i
    ;

    /**
     * Static fields initialize after the enum constants, in textual order, so this logger exists
     * before initHTTPMethods runs and can log from it.
     */
    private static final Logger s_logger = LogManager.getLogger(AccessLogElement.class);

    /**
     * Set only by the constructor, for example "{User-Agent}i"; element() and getText() both
     * return it.
     */
    private String elementText;

    private AccessLogElement(String elementText) {
        this.elementText = elementText;
    }

    public String element() {
        return this.elementText;
    }

    public String getText() {
        return this.elementText;
    }

    /**
     * Matches text such as "10/Oct/2000:13:55:36 -0700", with no surrounding brackets. The month
     * name is parsed in English.
     */
    public static final String TIMESTAMP_FORMAT = "dd/MMM/yyyy:HH:mm:ss Z";

    /**
     * Dispatches to the helper for this element's kind. For example, STATUS_CODE with "404" goes
     * to isHTTPStatusCode and returns true, while FILE_NAME returns false for any text. Any
     * exception is logged at info level and gives false.
     */
    public boolean isValid(String text) {
        try {
            switch (this) {
                case CLIENT_IP_ADDRESS:
                case LOCAL_IP_ADDRESS:
                case VIRTUAL_HOST:
                case REMOTE_HOST:
                    return isHost(text);

                case RESPONSE_SIZE_IN_BYTES:
                case RESPONSE_SIZE_IN_BYTES_1:
                    return isBytes(text);

                case REQUEST_METHOD:
                    return isHTTPMethod(text);

                case REQUEST_PROTOCOL:
                    // isText accepts any text, so every protocol token passes.
                    return isText(text);

                case REQUEST_TIMESTAMP:
                    return isTimestamp(text);

                case QUERY_STRING:
                    return isQueryString(text);

                case REQUEST_FIRST_LINE:
                    return isFirstRequestLine(text);

                case REQUESTED_URL_PATH:
                    return isHTTPURL(text);

                case STATUS_CODE:
                    return isHTTPStatusCode(text);

                case REFERER:
                case REMOTE_LOG_NAME:
                case REMOTE_USER:
                    return isText(text);

                // The X-Track-Id and X-Request-Id headers and BYTES_SENT pass for any text, null
                // included, because text is never read.
                case USER_INFO:
                    return Boolean.TRUE;

                case REQUEST_HEADER:
                    return Boolean.TRUE;

                case USER_AGENT:
                    return isUserAgent(text);

                case PORT:
                case PORT_CANONICAL:
                case PORT_LOCAL:
                case PORT_REMOTE:
                    return isInteger(text);

                // These pass any text that Double.parseDouble accepts, such as "0.25" or "1e3".
                case RESPONSE_TIME:
                case RESPONSE_TIME_MICRO_SEC:
                case RESPONSE_TIME_IN_MS:
                case RESPONSE_TIME_IN_MICRO_SEC:
                case RESPONSE_TIME_IN_SEC:
                    return isNumeric(text);

                case BYTES_SENT:
                    return Boolean.TRUE;

                default:
                    return Boolean.FALSE;
            }
        } catch (Exception e) {
            s_logger.info("Failed to execute isValid: " + this + ", text: " + text + ", exception: "
                    + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Writes one token into the matching AccessLogLine2 field; the return value is null on every
     * path. A parse failure, such as "abc" for PORT, throws NumberFormatException. It is logged at
     * info level, and the field keeps its default (-1 for ports).
     */
    public Object setContent(AccessLogLine2 logLine, String text) {
        try {
            // A lone dash, Apache's marker for a missing value, leaves the line untouched, so no
            // branch ever sees a dash. Null text throws here and is caught below.
            if (text.equals(DASH)) {
                return null;
            }

            switch (this) {
                case CLIENT_IP_ADDRESS:
                    logLine.setClientIPAddress(text);
                    break;

                case LOCAL_IP_ADDRESS:
                    logLine.setLocalIPAddress(text);
                    break;

                case VIRTUAL_HOST:
                    logLine.setVirtualHost(text);
                    break;

                case REMOTE_HOST:
                    logLine.setRemotHost(text);
                    break;

                // convertToBytes returns -1 for text that is neither a long nor a dash, such as
                // "12k", so the size becomes -1 instead of the call failing.
                case RESPONSE_SIZE_IN_BYTES_1:
                case RESPONSE_SIZE_IN_BYTES:
                    long responseBytes = convertToBytes(text);
                    logLine.setResponseSizeInBytes(responseBytes);
                    break;

                case REQUEST_METHOD:
                    logLine.setRequestMethod(text);
                    break;

                case REQUEST_PROTOCOL:
                    logLine.setRequestProtocol(text);
                    break;

                case REQUEST_TIMESTAMP:
                    // The timestamp is stored as raw text and is not parsed.
                    logLine.setRequestTimestamp(text);
                    break;

                case QUERY_STRING:
                    logLine.setQueryString(text);
                    break;

                case REQUEST_FIRST_LINE:
                    logLine.setFirstRequestLine(text);
                    break;

                case REQUESTED_URL_PATH:
                    logLine.setRequestedURLPath(text);
                    break;

                case STATUS_CODE:
                    logLine.setStatusCode(text);
                    break;

                case REFERER:
                    logLine.setReferer(text);
                    break;

                case REMOTE_LOG_NAME:
                    logLine.setRemoteLog(text);
                    break;

                case REMOTE_USER:
                    logLine.setRemoteUser(text);
                    break;

                case USER_AGENT:
                    logLine.setUserAgent(text);
                    break;

                case PORT:
                    // "8080" becomes 8080; the four port cases differ only in the field they set.
                    logLine.setPort(Integer.parseInt(text));
                    break;

                case PORT_CANONICAL:
                    logLine.setCanonicalPort(Integer.parseInt(text));
                    break;

                case PORT_LOCAL:
                    logLine.setLocalPort(Integer.parseInt(text));
                    break;

                case PORT_REMOTE:
                    logLine.setRemotePort(Integer.parseInt(text));
                    break;

                // Seconds are stored as given: "0.25" becomes 0.25f.
                case RESPONSE_TIME:
                case RESPONSE_TIME_IN_SEC:
                    float responseTimeFloat = Float.valueOf(text);
                    logLine.setResponseTime(responseTimeFloat);
                    break;

                case RESPONSE_TIME_MICRO_SEC:
                case RESPONSE_TIME_IN_MICRO_SEC:
                    responseTimeFloat = Float.valueOf(text);
                    // The raw count is passed with its unit to TimeUnitType.normalizeSeconds; in
                    // Apache's format, %D and %{us}T count microseconds.
                    responseTimeFloat = TimeUnitType.normalizeSeconds(responseTimeFloat, TimeUnitType.MICROSECOND);
                    logLine.setResponseTime(responseTimeFloat);
                    break;

                case RESPONSE_TIME_IN_MS:
                    responseTimeFloat = Float.valueOf(text);
                    responseTimeFloat = TimeUnitType.normalizeSeconds(responseTimeFloat, TimeUnitType.MILLISECOND);
                    logLine.setResponseTime(responseTimeFloat);
                    break;

                case USER_INFO:
                    logLine.setUserInfo(text);
                    break;

                // The %O text is kept as a string, unlike %b, which convertToBytes turns into a
                // long.
                case BYTES_SENT:
                    logLine.setPreciseObjectSize(text);
                    break;

                case REQUEST_HEADER:
                    logLine.setRequestHeader(text);
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            s_logger.info("Failed to execute getFormattedContent(): " + this + ", text: " + text + ", exception: "
                    + ExceptionUtil.getDetails(e));
        }

        return null;

    }

    public static boolean isHost(String text) {
        try {
            InetAddress iAddress = InetAddress.getByName(text);
            if (iAddress != null) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.info("Failed to validate isHost: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Builds a new SimpleDateFormat on each call, because that class is not thread-safe.
     * Non-lenient parsing rejects out-of-range parts such as day 32, while "10/Oct/2000:13:55:36
     * -0700" passes. parse(String) reads from the start of the text and need not consume all of
     * it.
     */
    public static boolean isTimestamp(String text) {
        try {
            SimpleDateFormat df = new java.text.SimpleDateFormat(TIMESTAMP_FORMAT, Locale.ENGLISH);
            df.setLenient(false);

            df.parse(text);

            return true;
        } catch (Exception e) {
            s_logger.error(
                    "Failed to compute isTimestamp for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));

            return Boolean.FALSE;
        }
    }

    /**
     * Accepts integers from 100 through 599: "200" is true, while "99" and "600" are false.
     * Non-numeric text throws inside Integer.valueOf and is logged at error level.
     */
    public static boolean isHTTPStatusCode(String text) {
        try {
            int intValue = Integer.valueOf(text);
            if (intValue >= 100 && intValue <= 599) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isHTTPStatusCode for: " + text + ", exception: "
                    + ExceptionUtil.getBriefDetails(e));
        }

        return Boolean.FALSE;

    }

    /**
     * Built once at class load; isHTTPMethod tests only whether a key maps to a non-null value.
     * The map is public and mutable, so entries added elsewhere change what passes.
     */
    public static Map<String, Boolean> s_httpMethods = initHTTPMethods();

    /**
     * Keys are lower case to match the lower-casing in isHTTPMethod. The empty map is returned
     * only if filling the map throws.
     */
    public static Map<String, Boolean> initHTTPMethods() {
        try {
            Map<String, Boolean> methods = new HashMap<>();
            methods.put("get", Boolean.TRUE);
            methods.put("head", Boolean.TRUE);
            methods.put("post", Boolean.TRUE);
            methods.put("put", Boolean.TRUE);
            methods.put("patch", Boolean.TRUE);
            methods.put("delete", Boolean.TRUE);
            methods.put("options", Boolean.TRUE);
            methods.put("trace", Boolean.TRUE);

            return methods;
        } catch (Exception e) {
            s_logger.error("Failed to initHTTPMethods: " + ExceptionUtil.getBriefDetails(e));
        }

        return new HashMap<String, Boolean>();
    }

    /**
     * Lower-cases the token before the lookup, so "GET" and "get" pass but "CONNECT" does not.
     * Null text is caught and gives false.
     */
    public static boolean isHTTPMethod(String text) {
        try {
            Boolean method = s_httpMethods.get(text.toLowerCase());
            return method != null ? Boolean.TRUE : Boolean.FALSE;
        } catch (Exception e) {
            s_logger.error(
                    "Failed to compute isHTTPMethod for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Case-insensitive substring check, so "HTTP/1.1" passes.
     */
    public static boolean isHTTPProtocol(String text) {
        try {
            return text.toLowerCase().contains("http");
        } catch (Exception e) {
            s_logger.error("Failed to compute isFirstRequestLine for: " + text + ", exception: "
                    + ExceptionUtil.getBriefDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Requires only a leading slash: "/index.html?x=1" passes, and "index.html" does not.
     */
    public static boolean isHTTPURL(String text) {
        try {
            return text.startsWith("/");
        } catch (Exception e) {
            s_logger.error("Failed to compute isFirstRequestLine for: " + text + ", exception: "
                    + ExceptionUtil.getBriefDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Splits on single spaces and requires exactly three parts: method, path and protocol. "GET
     * /index.html HTTP/1.1" passes. A path containing a space, or a double space, adds a part and
     * fails the count. String.split drops trailing empty strings, so one trailing space still
     * gives three parts. Comparing each primitive result with Boolean.FALSE unboxes it and
     * compares values.
     */
    public static boolean isFirstRequestLine(String text) {
        try {
            String[] splits = text.split(" ");
            if (splits.length != 3) {
                return Boolean.FALSE;
            }

            // HTTPMETHOD
            if (isHTTPMethod(splits[0]) == Boolean.FALSE) {
                return Boolean.FALSE;
            }

            if (isHTTPURL(splits[1]) == Boolean.FALSE) {
                return Boolean.FALSE;
            }

            if (isHTTPProtocol(splits[2]) == Boolean.FALSE) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to compute isFirstRequestLine for: " + text + ", exception: "
                    + ExceptionUtil.getBriefDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Initialized after s_httpMethods at class load; isUserAgent reads only its keys.
     */
    private static Map<String, Boolean> userAgents = initUserAgents();

    /**
     * Returns true at the first key found anywhere in the lower-cased text, so the match is by
     * substring and not by whole token. Text that contains no key, such as "curl/7.68.0", gives
     * false.
     */
    private static boolean isUserAgent(String text) {
        try {
            String lowerCaseText = text.toLowerCase();

            // Matches when the lower-cased agent contains a key, e.g. "Mozilla/5.0 (X11; Linux
            // x86_64) AppleWebKit/537.36".
            for (String userAgent : userAgents.keySet()) {
                if (lowerCaseText.contains(userAgent)) {
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            s_logger.error(
                    "Failed to compute isUserAgent for: " + text + ", exception: " + ExceptionUtil.getBriefDetails(e));
        }

        return Boolean.FALSE;
    }

    private static Map<String, Boolean> initUserAgents() {
        // keys are lower case, lookups lower-case the text
        Map<String, Boolean> userAgents = new ConcurrentHashMap<>();
        userAgents.put("mozilla", Boolean.TRUE);
        userAgents.put("chrome", Boolean.TRUE);
        userAgents.put("edg", Boolean.TRUE);
        userAgents.put("applewebkit", Boolean.TRUE);

        return userAgents;
    }

    private static boolean isReferer(String text) {
        return true;
    }

    /**
     * Accepts any text, null included, for fields that have no format check.
     */
    private static boolean isText(String text) {
        return true;
    }

    /**
     * Rejects text that StringUtil.isValid reports as invalid, then requires Integer.parseInt to
     * succeed. "8080" passes, while "80.5" and "3000000000" (beyond int range) fail.
     */
    public static boolean isInteger(String text) {
        if (StringUtil.isValid(text) == Boolean.FALSE) {
            return Boolean.FALSE;
        }

        try {
            double retVal = Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Uses the same gate, then Double.parseDouble: "0.25", "1e3" and "-2" pass, and surrounding
     * whitespace is trimmed.
     */
    public static boolean isNumeric(String text) {
        if (StringUtil.isValid(text) == Boolean.FALSE) {
            return Boolean.FALSE;
        }

        try {
            double retVal = Double.parseDouble(text);
        } catch (NumberFormatException ex) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Accepts non-negative longs such as "2326", and a negative number such as "-5" fails. A lone
     * dash passes if StringUtil.isValid lets it through, because parseLong throws and the catch
     * checks for DASH.
     */
    public static boolean isBytes(String text) {
        if (StringUtil.isValid(text) == Boolean.FALSE) {
            return Boolean.FALSE;
        }

        try {
            long retVal = Long.parseLong(text);
            if (retVal >= 0) {
                return Boolean.TRUE;
            }
        } catch (NumberFormatException ex) {
            if (text.equals(DASH)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Maps %b text to a count: "2326" gives 2326, a dash gives 0, and any other unparseable text
     * gives -1, which setContent stores as it is.
     */
    public static long convertToBytes(String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException ex) {
            if (text.equals(DASH)) {
                return 0;
            }
        }

        return -1; // minus 1
    }

    /**
     * True for a single space or for text starting with "?", such as "?id=7". An empty string
     * gives false, and null throws inside the try and gives false.
     */
    public static boolean isQueryString(String text) {
        try {
            if (text.equals(SPACE)) {
                return Boolean.TRUE;
            }

            if (text.startsWith("?")) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            // do nothing
        }

        return Boolean.FALSE;
    }

    /**
     * These are compile-time constants, so they are ready before any static initializer or method
     * that uses them runs.
     */
    public static final String DASH = "-";
    public static final String SPACE = " ";
}
