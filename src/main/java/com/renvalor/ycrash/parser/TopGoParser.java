/*
 * Turns Go-agent top output into a list of TopData snapshots. Each line containing "top:" starts a
 * new GO snapshot stamped with the first hh:mm:ss it holds. Every non-blank line, header included,
 * is also tried as a tab-separated task row. A header fails as a task row and is skipped. An error
 * in the loop stops parsing but keeps the snapshots already collected.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopGoParser implements TopParser {
    private static final Logger s_logger = LogManager.getLogger(TopGoParser.class);
    public static final String TOP_COLON = "top:";
    public static final String TIME = "time - ";
    /**
     * Worked value: 4 + 7 + 1 = 12.
     */
    public static final int TOP_TIME_LEN = TOP_COLON.length() + TIME.length() + 1;
    /**
     * The time of day in "top:   time - Sat Dec  7 11:04:23 UTC 2019".
     */
    public static final Pattern TIME_OF_DAY = Pattern.compile("\\d{2}:\\d{2}:\\d{2}");

    @Override
    public List<TopData> parse(List<String> content) {
        List<TopData> topDatas = new ArrayList<>();
        // This placeholder lets task rows that come before any header still be collected.
        TopData topData = new TopData(OSType.GO);
        try {
            Iterator<String> iterator = content.iterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (StringUtil.isValid(line) == false) {
                    continue;
                }
//output:-
//    top:   time - Sat Dec  7 11:04:23 UTC 2019
//    941545   0.0    0.0    fortio server
//    941453   0.0    0.0    curl http://localhost:8080/fetch/url=http://localhost:8080/echo
//    941274   0.0    0.0    /usr/local/nginx/sbin/nginx
                if (line.contains(TOP_COLON)) {
                    topData = new TopData(OSType.GO);
                    Matcher timestamp = TIME_OF_DAY.matcher(line);
                    // The timestamp stays null when the line has no hh:mm:ss match.
                    topData.setTimestamp(timestamp.find() ? TopUnixParser.buildCalendar(timestamp.group()) : null);
                    topDatas.add(topData);
                }
                // This runs for header lines too; Long.valueOf fails on "top:", so they yield
                // null.
                TopTask topAgentTask = parseTopGoTask(line);
                if (topAgentTask != null) {
                    topData.addTopTask(topAgentTask);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse agent Top: " + ExceptionUtil.getDetails(e));
        }
        // Output with no "top:" line, or empty output, still returns this one snapshot.
        if (topDatas.contains(topData) == false) {
            topDatas.add(topData);
        }
        return topDatas;
    }

    public static TopTask parseTopGoTask(String line) {
        TopTask topGoTask = new TopTask();
        try {
            line = line.trim();
            // Needs at least four tab-separated fields, e.g. "941545\t0.0\t0.0\tfortio server"
            // gives pid 941545, cpu 0.0, mem 0.0 and the command "fortio server"; fewer fields
            // throw and the row is dropped.
            String[] tokens = line.split("\t");//pid cpu mem cmd
            topGoTask.setPid(Long.valueOf(tokens[0]));
            topGoTask.setCpu(Float.parseFloat(tokens[1]));
            topGoTask.setMem(Float.parseFloat(tokens[2]));
            topGoTask.setCommand(tokens[3]);
            return topGoTask;
        } catch (Exception e) {
            s_logger.error("Failed to parseTop yc agent Task: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

}
