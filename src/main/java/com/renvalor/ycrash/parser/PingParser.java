/*
 * Reads ping output lines into PingData: a header target, one time entry per reply, and error
 * lines. Lines are handled in order. A one-line output is treated as an error message. A line
 * mentioning "Ping" or "ping" that is neither a header nor a reply ends parsing. Any other
 * non-blank line is recorded as an error. Exceptions are logged, and the data gathered so far is
 * returned.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.PingData;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ping parser.
 * TODO: Capture rtt min/avg/max/mdev
 *
 */
public class PingParser {
    private static final Logger s_logger = LogManager.getLogger(PingParser.class);
    public static final String PING = "PING";
    public static final String PINGING = "Pinging";
    public static final String TIME_EQUALS = "time=";
    public static final String TIME_LESSTHAN = "time<";
    public static final String LESS_THAN = "<";

    public static PingData parse(List<String> pingContent) {
        PingData pingData = new PingData();
        try {
            if (pingContent == null || pingContent.isEmpty())
                return pingData;

            for (String line : pingContent) {
                if (!StringUtil.isValid(line)) {
                    continue;
                }
                // a single line is recorded as an error and yields no times
                if (pingContent.size() == 1) {
                    pingData.addPingError(line);
                    setHeader(line, pingData);
                    pingData.setTimes(new ArrayList<>());
                    return pingData;
                    // header line
                } else if (line.startsWith(PING) || line.startsWith(PINGING)) {
                    setHeader(line, pingData);
                    // if contains time= or time<
                } else if (line.contains(TIME_EQUALS) || line.contains(TIME_LESSTHAN)) {
                    // Each token holding a time marker adds the text after it, units included.
                    // "time=12.3" adds "12.3", and "time<1ms" adds "1ms".
                    StringTokenizer stringTokenizer = new StringTokenizer(line.trim());
                    String token = null;
                    while (stringTokenizer.hasMoreTokens()) {
                        token = stringTokenizer.nextToken();
                        if (line.contains(TIME_EQUALS) || line.contains(TIME_LESSTHAN)) {
                            // "time<" is checked first because a token holding it has no '=' to
                            // split on.
                            if (token.contains(TIME_LESSTHAN)) {
                                pingData.addTime(token.split(LESS_THAN)[1]);
                            } else if (token.contains(TIME_EQUALS)) {
                                pingData.addTime(token.split("=")[1]);
                            }
                        }
                    }
                    // if due to ping issue
                } else if (line.contains("Ping") || line.contains("ping")) {
                    // Header lines start with "PING" and were handled above, so this only catches
                    // later lines such as a statistics line. Any lines after it are not read.
                    return pingData;
                } else {
                    pingData.addPingError(line);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse ping data: " + ExceptionUtil.getBriefDetails(e));
        }
        return pingData;
    }

    /**
     * Drops the line's last character, such as a closing '.', splits on single spaces and keeps
     * the first segment that contains a dot. For "PING example.com ...", the header is
     * "example.com". If a header is already set, the loop stops without replacing it.
     */
    public static void setHeader(String line, PingData pingData) {
        String[] headerArray = line.substring(0, line.length() - 1).split(" ");
        for (String segment : headerArray) {
            if (segment.contains(".")) {
                if (pingData.getHeader() != null) {
                    break;
                }
                pingData.setHeader(segment);
            }
        }
    }
}
