package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopParserFactory {
    public static final int LINES_TO_PARSE = 5;

    private static final Logger s_logger = LogManager.getLogger(TopParserFactory.class);
    public static final String NAME = "Name";
    public static final String ID = "ID";

    /**
     * Picks a parser from markers in the first LINES_TO_PARSE lines. The first line holding any
     * marker decides. Within that line the checks run in the order below.
     */
    public static TopParser chooseParser(List<String> content) {
        try {
            // Only the first few lines are inspected to detect the format
            int linesToParse = Math.min(LINES_TO_PARSE, content.size());
            int counter = 0;
            for (String line : content) {
                if (++counter > linesToParse) {
                    break;
                }
                // PowerShell Get-Process header: Handles NPM(K) PM(K) WS(K) CPU(s) Id SI ProcessName
                if (line.contains(TopWindowsParser.HANDLES) && line.contains(TopWindowsParser.PROCESS_NAME)) {
                    return new TopWindowsParser();
                }
                // Both tokens are matched case-sensitively anywhere in the line, so "PID" supplies
                // "ID" but "Name" is still needed.
                if (line.contains(NAME) && line.contains(ID)) {
                    return new TopWindowsParser2();
                }
                if (line.contains("%VSZ")) {//USER       PID %CPU %MEM    VSZ   RSS TTY      STAT START   TIME COMMAND
                    return new TopAlpineUnixParser();
                }
                // In macOS output MemRegions is the fourth line, inside the five-line window.
                if (line.contains("MemRegions: ")) {
                    return new TopMacParser();
                }
                if (line.contains("top:")) {
                    //output:-
                    //    top:   time - Sat Dec  7 11:04:23 UTC 2019
                    //    941545   0.0    0.0    fortio server
                    //    941453   0.0    0.0    curl http://localhost:8080/fetch/url=http://localhost:8080/echo
                    //    941274   0.0    0.0    /usr/local/nginx/sbin/nginx
                    return new TopGoParser();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to choose parser: " + ExceptionUtil.getDetails(e));
        }
        // Used when no marker appears in the window, including for empty content, or when
        // inspection throws.
        return new TopUnixParser();
    }
}
