/*
 * Guesses the layout of an access log by testing its first lines against four fixed sequences of
 * AccessLogElement. find tokenizes each line with AccessLogParser2.splitToTokens and asks
 * isFormatValid whether the token count equals a format's length and each token passes its
 * element's isValid check. The first line and format that match decide the result for the whole
 * file, and AccessLogParser2 then uses it to map every line.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.accesslog.AccessLogElement;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Tries to find the access log format
 *
 */
public class AccessLogFormatFinder {

    private static final Logger s_logger = LogManager.getLogger(AccessLogFormatFinder.class);
    /**
     * Upper bound on the lines inspected; a file shorter than this is scanned in full.
     */
    public static final int MAX_LINES = 10;

    /**
     * Public API to detect log line format.
     *
     * Access log format is a <i>sequence of AccessLogElement</i> (remote host, referer etc)
     *
     * We try multiple Access Log Format (in some sequence) at top 10 lines
     * of the log. If any one of them passes, we assume a valid format.
     *
     * Note:
     * - We don't support different formats within same access log file.
     * - We don't support different format of log lines between top 10 lines
     *
     * @param content
     * @return Format of log lines in the log file
     */
    public static AccessLogElement[] find(List<String> content){

        //find combination among TOP 10 lines that confirms to a known log format

        //limit = min of total number of log lines and MAX_LINES
        int logLineCount = Math.min(content.size(), MAX_LINES);
        // Lines are tried in order, and for each line the formats in the order common, virtual
        // host, combined, referer. Their lengths are 7, 8, 9 and 2 and the count must match
        // exactly, so a line can match at most one of them; the order only decides which line
        // wins. A blank line yields null tokens and fails every format.
        for(int counter = 0; counter < logLineCount; counter++){
            String logLine = content.get(counter);
            List<String> tokens = AccessLogParser2.splitToTokens(logLine);

            if(isFormatValid(COMMON_LOG_FORMAT, logLine, tokens)){
                s_logger.info("Log confirms to common log format: " + COMMON_LOG_FORMAT);
                return COMMON_LOG_FORMAT;
            }

            if(isFormatValid(COMMON_LOG_FORMAT_VIRTUAL_HOST, logLine, tokens)){
                s_logger.info("Log confirms to common log format with virtual host: " + COMMON_LOG_FORMAT_VIRTUAL_HOST);
                return COMMON_LOG_FORMAT_VIRTUAL_HOST;
            }

            if(isFormatValid(COMBINED_LOG_FORMAT, logLine, tokens)){
                s_logger.info("Log confirms to combined log format: " + COMBINED_LOG_FORMAT);
                return COMBINED_LOG_FORMAT;
            }

            if(isFormatValid(REFERER_LOG_FORMAT, logLine, tokens)){
                s_logger.info("Log confirms to combined log format: " + REFERER_LOG_FORMAT);
                return REFERER_LOG_FORMAT;
            }
        }

        // Null when none of the inspected lines matches, e.g. every one has 6 tokens;
        // AccessLogParser2 then stops without parsing.
        return null; //no access log format found
    }

    /**
     * These arrays are built at class initialization, before find can run, even though they are
     * declared after it, and find returns these same instances.
     */
    public static final AccessLogElement[] COMMON_LOG_FORMAT = buildCommonLogFormat();
    public static final AccessLogElement[] COMMON_LOG_FORMAT_VIRTUAL_HOST = buildCLF_VirtualHost();

    public static final AccessLogElement[] COMBINED_LOG_FORMAT = buildCombinedLogFormat();
    public static final AccessLogElement[] REFERER_LOG_FORMAT = buildRefererLogFormat();

    /**
     * Seven tokens: host, log name, user, bracketed timestamp, quoted request line, status and
     * size. A line like h - - [t z] "GET / HTTP/1.1" 200 512 gives exactly seven, because the
     * brackets and the quotes each keep their contents as one token.
     */
    private static AccessLogElement[] buildCommonLogFormat() {
        return new AccessLogElement[]{
                AccessLogElement.REMOTE_HOST,
                AccessLogElement.REMOTE_LOG_NAME,
                AccessLogElement.REMOTE_USER,
                AccessLogElement.REQUEST_TIMESTAMP,
                AccessLogElement.REQUEST_FIRST_LINE,
                AccessLogElement.STATUS_CODE,
                AccessLogElement.RESPONSE_SIZE_IN_BYTES,

        };
    }

    /**
     * The common format with the virtual host as an extra leading token, eight in all.
     */
    private static AccessLogElement[] buildCLF_VirtualHost() {
        return new AccessLogElement[] {
                AccessLogElement.VIRTUAL_HOST, //ServerName
                AccessLogElement.REMOTE_HOST,
                AccessLogElement.REMOTE_LOG_NAME,
                AccessLogElement.REMOTE_USER,
                AccessLogElement.REQUEST_TIMESTAMP,
                AccessLogElement.REQUEST_FIRST_LINE,
                AccessLogElement.STATUS_CODE,
                AccessLogElement.RESPONSE_SIZE_IN_BYTES
        };
    }

    /**
     * The common format plus the quoted referer and user agent, nine tokens.
     */
    private static AccessLogElement[] buildCombinedLogFormat() {
        return new AccessLogElement[] {
                AccessLogElement.REMOTE_HOST,
                AccessLogElement.REMOTE_LOG_NAME,
                AccessLogElement.REMOTE_USER,
                AccessLogElement.REQUEST_TIMESTAMP,
                AccessLogElement.REQUEST_FIRST_LINE,
                AccessLogElement.STATUS_CODE,
                AccessLogElement.RESPONSE_SIZE_IN_BYTES,
                AccessLogElement.REFERER,
                AccessLogElement.USER_AGENT
        };
    }

    /**
     * Two tokens, the referer and the requested path; an arrow between them is dropped by
     * splitToTokens and does not count.
     */
    private static AccessLogElement[] buildRefererLogFormat() {
        return new AccessLogElement[] {
                AccessLogElement.REFERER,
                AccessLogElement.REQUESTED_URL_PATH
        };
    }

    /**
     * Helper method that matches sequence of AccessLogElement with given tokens
     * @param accessLogElements
     * @param tokens
     * @return
     */
    protected static boolean isFormatValid(AccessLogElement[] accessLogElements, String logLine, List<String> tokens){
        // Returns false for a null format, empty tokens or a count mismatch, then compares tokens
        // to elements position by position and stops at the first failure. Every rejection is
        // logged at error level, so detection logs an error for each format a line fails.
        // Exceptions also give false.
        try {
            if(accessLogElements == null){
                s_logger.error("accessLogElements are not valid");
                return Boolean.FALSE;
            }

            //if tokens are not available
            if(tokens == null || tokens.size() == 0){
                s_logger.error("logLine is not valid");
                return Boolean.FALSE;
            }

            //count mismatch
            if(tokens.size() != accessLogElements.length){
                s_logger.error(tokens.size() + " tokens are present in the log line, whereas " + accessLogElements.length + " tokens are expected");
                return Boolean.FALSE;
            }

            int counter = 0;
            for (AccessLogElement accessLogElement : accessLogElements) {
                //fetch raw token
                String token = tokens.get(counter++);

                //token validation
                if(! accessLogElement.isValid(token)){
                    s_logger.error(accessLogElement + " didn't match: " + token);
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to handle: " + accessLogElements + ", " + logLine + ", " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

}
