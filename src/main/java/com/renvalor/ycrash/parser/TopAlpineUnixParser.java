/*
 * Turns top output, with lines that start "Mem", "CPU" and contain "Load average: ", followed by a
 * task table, into one TopData per snapshot. parse walks the lines, starts a new TopData at each
 * Mem line, and routes CPU, load-average and task lines into the current one. Afterwards
 * computeTaskCount tallies task states for each snapshot. Each Mem line must come before the other
 * lines of its snapshot, since it creates the TopData they fill. Every line parser except
 * parseLoadAverage catches and logs its own errors.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Top parser for AlpineDash Linux.
 * Refer TopUnixParser for GNU/Linux
 * 
 *
 */
public class TopAlpineUnixParser implements TopParser {
    private static final Logger s_logger = LogManager.getLogger(TopAlpineUnixParser.class);

    /**
     * Compared with startsWith against the trimmed line, case-sensitively.
     */
    public static final String CPU = "CPU";
    public static final String MEM = "Mem";
    public static final String LOAD_AVERAGE_COLON = "Load average: ";

    /**
     * parse acts on the stats and TASK lines only; TASK_HEADLINE and OTHER lines are ignored.
     */
    public static enum LineType {
        MEM_STATS,
        CPU_STATS,
        LOAD_AVERAGE_STATS,
        TASK_HEADLINE, TASK,
        OTHER
    }

    @Override
    public List<TopData> parse(List<String> content) {
        // A null first line makes the loop start by fetching from the iterator.
        return parse(null, content.iterator());
    }

    /**
     * line may be a line the caller has already read from the iterator, and it is processed before
     * any further lines. The loop handles the current line first and then fetches the next, which
     * is why it starts from a possibly null line.
     */
    public static List<TopData> parse(String line, Iterator<String> iterator) {
        List<TopData> topDatas = new ArrayList<>();
        TopData topData = new TopData(OSType.LINUX);
        try {
            do {
                if (line != null) {
                    LineType lineType = computeLineType(line);
                    switch (lineType) {
                        case MEM_STATS:
                            topData = new TopData(OSType.LINUX);
                            topDatas.add(topData);
                            parseMemStats(topData, line);
                            break;
                        case CPU_STATS:
                            parseCPUStats(topData, line);
                            break;
                        case LOAD_AVERAGE_STATS:
                            parseLoadAverage(topData, line);
                            break;
                        case TASK:
                            TopTask taskRow = parseTopTask(line);
                            topData.addTopTask(taskRow);
                    }
                }
                if (!iterator.hasNext()) {
                    break;
                }
                line = iterator.next();
            } while (true);

        } catch (Exception e) {
            s_logger.error("Failed to parse Top Data: " + ExceptionUtil.getDetails(e));
        }
        // If no Mem line was seen, the initial TopData was never listed and is added here, so the
        // result has at least one entry.
        if (!topDatas.contains(topData)) {
            topDatas.add(topData);
        }
        for (TopData tData : topDatas) {
            computeTaskCount(tData);
        }
        return topDatas;
    }

    /**
     * Counts tasks per TaskType and skips tasks with no type. For example, types S, S, R give S=2
     * and R=1. The total is the size of the whole list, including untyped tasks.
     */
    private static void computeTaskCount(TopData topData) {
        try {
            List<TopTask> tasks = topData.getTopTasks();
            if (tasks == null || tasks.size() == 0) {
                return;
            }

            Map<TaskType, Integer> taskTypeMap = new HashMap<TaskType, Integer>();
            for (TopTask topTask : tasks) {
                TaskType taskType = topTask.getTaskType();
                if (taskType == null) {
                    continue;
                }

                Integer value = taskTypeMap.get(taskType);
                value = value == null ? 1 : ++value;
                taskTypeMap.put(taskType, value);
            }

            if (taskTypeMap.size() == 0) {
                // If no task has a type, neither the counts nor the total are set.
                return;
            }

            // The entries follow HashMap iteration, so their order is unspecified.
            List<TaskTypeCount> taskTypeStats = new ArrayList<>();
            for (TaskType taskType : taskTypeMap.keySet()) {
                Integer count = taskTypeMap.get(taskType);
                taskTypeStats.add(new TaskTypeCount(taskType, count));
            }
            topData.setTotalTasks(tasks.size());
            topData.setTaskTypesCount(taskTypeStats);
        } catch (Exception e) {
            s_logger.error("Failed to compute Task: " + ExceptionUtil.getDetails(e));
        }
    }

    public static void parseCPUStats(TopData topData, String line) {
        try {
            if (!StringUtil.isValid(line)) {
                return;
            }
            // The text after the first ':' is split on double spaces. Trimming each piece removes
            // the padding left by wider runs of spaces, so "   2% usr   1% sys" yields pieces like
            // "2% usr".
            String[] allTokens = line.split(":");
            String[] tokens = allTokens[1].split("  ");
            List<CPUTypeUsage> cpuTypeStats = new ArrayList<>(tokens.length);
            for (String cpuToken : tokens) {
                cpuToken = cpuToken.trim();
                for (CPUType cpuType : CPUType.values()) {
                    if (!cpuToken.contains(cpuType.unixParser2Value())) {
                        continue;
                    }
                    // The number is the text before '%', or before the first space when there is
                    // no '%'.
                    int endIndex = cpuToken.indexOf("%");
                    if (endIndex == -1) {
                        endIndex = cpuToken.indexOf(" ");
                    }
                    String cpuString = cpuToken.substring(0, endIndex);
                    if (StringUtil.isValid(cpuString)) {
                        float cpu = GCLineParser.getFloatValueOf(cpuString);
                        cpuTypeStats.add(new CPUTypeUsage(cpuType, cpu));
                    }
                    // Each piece yields at most one usage, for the first CPUType in declaration
                    // order whose code it contains.
                    break;
                }
            }
            topData.addCpuTypesUsage(cpuTypeStats);
        } catch (Exception e) {
            s_logger.error("Failed to parseCPUStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Takes the text after "Load average: ", splits it on single spaces and adds the first three
     * values. For "Load average: 0.52 0.58 0.59 1/123 45", it adds 0.52, 0.58 and 0.59 and stops
     * before the rest. There is no try block here, so a failure reaches parse's catch and ends
     * reading of all later lines.
     */
    public static void parseLoadAverage(TopData topData, String line) {
        String loadAverageString = ParserUtil.plough(line, LOAD_AVERAGE_COLON, LOAD_AVERAGE_COLON_LEN);

        String[] loadAverageTokens = loadAverageString.split(" ");
        int counter = 0;
        for (String loadAverage : loadAverageTokens) {
            topData.addLoadAverage(GCLineParser.getFloatValueOf(loadAverage.trim()));
            if (++counter == 3) {
                break;
            }
        }
    }

    /**
     * 161 root      S    1387m 173.6   1 704.3 /usr/local/openj9-0.21.0-jre/bin/java -Xms2048m -Xmx8000m -Xshareclasses -Xaggressive -Xjit -Xshareclasses:name=test,cacheDir=/tmp,reset -Xjit:exclude={dont/exclude/me/java.lang.*},禁abc/ ...and..斯禁ァ 
     * @param line
     * @return
     */
    public static TopTask parseTopTask(String line) {
        try {
            if (!StringUtil.isValid(line)) {
                return null;
            }
            // Tokens are read by position: pid, one skipped, user, state code, one skipped, the
            // %VSZ column used as mem, one skipped, the %CPU column, then the command. A
            // non-numeric first token makes parseLong throw, and null is returned.
            StringTokenizer stringTokenizer = new StringTokenizer(line, " ");
            long pid = Long.parseLong(stringTokenizer.nextToken());
            stringTokenizer.nextToken();
            String user = stringTokenizer.nextToken();
            TaskType taskType = TaskType.fromCode(stringTokenizer.nextToken());

            stringTokenizer.nextToken();
            String vsz = stringTokenizer.nextToken();
            vsz = ParserUtil.ploughFromStart(vsz, "%");
            float mem = GCLineParser.getFloatValueOf(vsz);

            stringTokenizer.nextToken();
            String cpuPercent = stringTokenizer.nextToken();
            cpuPercent = ParserUtil.ploughFromStart(cpuPercent, "%");
            float cpu = GCLineParser.getFloatValueOf(cpuPercent);

            // other tokens will be false
            boolean isFirstSegment = Boolean.TRUE;
            StringBuilder command = new StringBuilder();
            // The remaining tokens are rejoined with single spaces, so runs of spaces inside the
            // command collapse to one.
            while (stringTokenizer.hasMoreElements()) {
                if (!isFirstSegment) {
                    command.append(" ");
                }
                String nextToken = stringTokenizer.nextToken();
                command.append(nextToken);
                isFirstSegment = Boolean.FALSE;
            }

            TopTask task = new TopTask(pid, user, null, 0, 0.0D, 0.0D, 0.0D,
                    taskType, cpu, mem, null, command.toString());
            return task;
        } catch (Exception e) {
            s_logger.error("Failed to parse Top Task: " + line + ", " + ExceptionUtil.getBriefDetails(e));
        }
        return null;
    }

    public static void parseMemStats(TopData topData, String line) {
        try {
            if (!StringUtil.isValid(line)) {
                return;
            }
            // Mem: 16016156K used, 2185696K free, elapsed 2840.16s, 0K shrd, 0K buff, 280588K cached
            String[] allTokens = line.split(":");
            // The pieces after ':' are split at ", " or "." and read by index: the first is used,
            // the second free, the fourth buff and the fifth cached; the third is not read.
            String[] tokens = allTokens[1].split(", |\\.");
            // Only the first word of each piece, cut at a space or '+', is converted to bytes.
            String[] usedTokens = tokens[0].trim().split(" |\\+");
            double used = BytesFormatter.convertToBytes(usedTokens[0]);

            String[] freeTokens = tokens[1].trim().split(" |\\+");
            double free = BytesFormatter.convertToBytes(freeTokens[0]);

            String[] buffTokens = tokens[3].trim().split(" |\\+");
            double buff = BytesFormatter.convertToBytes(buffTokens[0]);

            String[] cacheTokens = tokens[4].trim().split(" |\\+");
            double cached = BytesFormatter.convertToBytes(cacheTokens[0]);
            // Shared memory is left out of the total. Used already includes buff and cached, so
            // used 1000K and free 500K give a total of 1500K, held in bytes.
            double total = used + free;

            TotalUsedFree tuf = new TotalUsedFree(total, used, free, cached, buff);
            topData.setMemStats(tuf);
        } catch (Exception e) {
            s_logger.error("Failed to parseMemStats: " + line + ", " + ExceptionUtil.getBriefDetails(e));
        }
    }

    public static final int LOAD_AVERAGE_COLON_LEN = LOAD_AVERAGE_COLON.length();
    /**
     * The task table heading contains this, which marks it as TASK_HEADLINE.
     */
    public static final String PERCENTAGE_VSZ = "%VSZ";

    /**
     * Tests are applied in order, and any other non-blank line falls through to TASK. parseTopTask
     * returns null for such a line when its first token is not a number.
     */
    public static LineType computeLineType(String line) {
        try {
            line = line.trim();
            if (!StringUtil.isValid(line)) {
                return LineType.OTHER;
            }
            if (line.startsWith(CPU)) {
                return LineType.CPU_STATS;
            } else if (line.startsWith(MEM)) {
                return LineType.MEM_STATS;
            } else if (line.contains(LOAD_AVERAGE_COLON)) {
                return LineType.LOAD_AVERAGE_STATS;
            } else if (line.contains(PERCENTAGE_VSZ)) {
                return LineType.TASK_HEADLINE;
            } else {
                return LineType.TASK;
            }
        } catch (Exception e) {
        }
        return LineType.OTHER;
    }
}
