package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TaskType;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses macOS top output. Each "Processes:" line opens a new MAC snapshot, and the stat and task
 * lines after it attach to that snapshot until the next one.
 */
public class TopMacParser implements TopParser {
    private static final Logger s_logger = LogManager.getLogger(TopMacParser.class);

    public enum LineType {
        TASKS_STATS, CPU_STATS, MEM_STATS, VM_STATS, TASK_HEADLINE, TASK, OTHER
    }

    @Override
    public List<TopData> parse(List<String> content) {
        return parse(null, content.iterator());
    }

    /**
     * The given line is classified before anything is read from the iterator. A null line becomes
     * OTHER because computeLineType catches the failed trim. For empty content the result holds
     * only the placeholder.
     */
    public static List<TopData> parse(String line, Iterator<String> iterator) {
        List<TopData> topDatas = new ArrayList<>();
        // Collects rows seen before the first "Processes:" line. It is appended at the end unless
        // it is already in the list.
        TopData topData = new TopData(OSType.LINUX);
        try {
            do {
//output:-
//    Processes: 637 total, 3 running, 634 sleeping, 2165 threads                                 19:55:44
//    Load Avg: 2.14, 2.85, 4.05  CPU usage: 4.34% user, 25.21% sys, 70.43% idle
//    SharedLibs: 423M resident, 91M data, 44M linkedit.
//    MemRegions: 141601 total, 3160M resident, 117M private, 833M shared.
//    PhysMem: 14G used (2258M wired), 1778M unused.
//    VM: 2363G vsize, 1811M framework vsize, 1718199(58) swapins, 1887371(0) swapouts.
//    Networks: packets: 13481304/9870M in, 12641175/8471M out.
//    Disks: 15448715/350G read, 7915090/236G written.
//    PID    COMMAND      %CPU TIME     #TH   #WQ  #PORTS MEM    PURG   CMPRS  PGRP  PPID  STATE    BOOSTS %CPU_ME %CPU_OTHRS UID  FAULTS   COW   MSGSENT  MSGRECV  SYSBSD     SYSMACH    CSW        PAGEINS IDLEW  POWER INSTRS    CYCLES
//    0      kernel_task  9.4  21:16:40.62 236/6 0     2369  34G+   0B     0B     0     0     running  *0[1]  0.00000 0.00000    0    135077 1652  329576   39877    42686      329588     11785485   0       0     588.39B 828.56B
//    96     WindowServer 9.7  176:29:37   21     2   3026  1598M  18M    357M   96    1     sleeping +     0       0           88   295337 416   288699   237510   484785     21890684   116411860  0       18.5B 16929591546965   4176619785350
//    2821   Brave        68.9 55:07:16    70    18  575-  1737M  58M    0B     2821  1     sleeping *6[135] 0.00108 0.00026    501  2828-  16298 26298295 18637544 13348      50320116   57162429   0       10.9T   12731125395628  15067922692631
//    Or
//    PID   COMMAND        %CPU  TIME   #TH    #PRTS  #MREGS RPRVT  RSHRD  RSIZE  VPRVT  VSIZE  PGRP  PPID  STATE    UID  FAULTS  COW    MSGSENT  MSGRECV  SYSBSD  SYSMACH  CSW   PAGEINS  PSP  USER  INSTRS  CYCLES
//    664   Xorg           0.0   00:00.06 3      53     210    12K    35M    0B     180M+  0B     664   1     sleeping  0    223     232    273      352      57      203      1     0        0    0     0       0
//    568   WindowServer   0.0   00:01.44 24     4      424    34M    19M    55M+   60M    29M    568   1     sleeping  88   1866+   1274   1231     4243     7       1662     14    0        0    0     0       0
                LineType lineType = computeLineType(line);
                switch (lineType) {
                    case TASKS_STATS:
                        topData = new TopData(OSType.MAC);
                        topDatas.add(topData);
                        TopUnixParser.parseTaskStats(topData, line);
                        break;
                    case CPU_STATS:
                        parseCPUStats(topData, line);
                        break;
                    case MEM_STATS:
                        parseMemStats(topData, line);
                        break;
                    case VM_STATS:
                        parseVMStats(topData, line);
                        break;
                    // The column header row carries no values.
                    case TASK_HEADLINE:
                        break;
                    case TASK:
                        parseTopTask(topData, line);
                        break;
                    default:
                        break;
                }
                if (!iterator.hasNext()) {
                    break;
                }
                line = iterator.next();
            } while (true);
        } catch (Exception e) {
            s_logger.error("Failed to parse Top Data: " + ExceptionUtil.getDetails(e));
        }
        if (topDatas.contains(topData) == false) {
            topDatas.add(topData);
        }
        return topDatas;
    }

    public static TopTask parseTopTask(TopData topData, String line) {
        try {
//    0      kernel_task  9.4  21:16:40.62 236/6 0     2369  34G+   0B     0B     0     0     running  *0[1]  0.00000 0.00000    0    135077 1652  329576   39877    42686      329588     11785485   0    0    588.39B 828.56B
//    96     WindowServer 9.7  176:29:37   21     2   3026  1598M  18M    357M   96    1     sleeping +     0       0           88   295337 416   288699   237510  484785     21890684   116411860  0    18.5B 16929591546965   4176619785350
//    2821   Brave        68.9 55:07:16    70    18  575-  1737M  58M    0B     2821  1     sleeping *6[135] 0.00108 0.00026    501  2828-  16298 26298295 18637544 13348      50320116   57162429   0    10.9T   12731125395628  15067922692631
//    Or
//    PID   COMMAND        %CPU  TIME   #TH    #PRTS  #MREGS RPRVT  RSHRD  RSIZE  VPRVT  VSIZE  PGRP  PPID  STATE    UID  FAULTS  COW    MSGSENT  MSGRECV  SYSBSD  SYSMACH  CSW   PAGEINS  PSP  USER  INSTRS  CYCLES
//    664   Xorg           0.0   00:00.06 3      53     210    12K    35M    0B     180M+  0B     664   1     sleeping  0    223     232    273      352      57      203      1     0        0    0     0       0
//    568   WindowServer   0.0   00:01.44 24     4      424    34M    19M    55M+   60M    29M    568   1     sleeping  88   1866+   1274   1231     4243     7       1662     14    0        0    0     0       0
            String[] tokens = line.split("[ ]+");
            TopTask task = new TopTask();
            int pointer = -1;
            task.setPId(Long.valueOf(tokens[++pointer]));
            String command = tokens[++pointer];
            // A command spans at most two words. The next token is joined only when it starts with
            // a letter, since %CPU starts with a digit. A three-word command shifts every later
            // offset.
            if (Character.isAlphabetic(tokens[pointer + 1].charAt(0))) {
                command = command + " " + tokens[++pointer];
            }
            task.setCommand(command);
            task.setCpu(GCLineParser.getFloatValueOf(tokens[++pointer]));
            String time = tokens[++pointer];
            // Same rule for TIME: at most one following token that starts with a letter is joined.
            if (Character.isAlphabetic(tokens[pointer + 1].charAt(0))) {
                time = time + " " + tokens[++pointer];
            }
            task.setTime(time);
            // Offsets count from the TIME column in the layout with #WQ and #PORTS: +4 is MEM, +9
            // STATE, +13 UID. In the kernel_task row TIME is token 3, so MEM is "34G+", STATE is
            // "running" and the user is "0".
            task.setMem(extractMem(tokens[pointer + 4]));
            task.setTaskType(TaskType.fromText(tokens[pointer + 9]));
            task.setUser(tokens[pointer + 13]);
            topData.addTopTask(task);
            return task;
        } catch (Exception e) {
            s_logger.error("Failed to parseTopTask: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * converts a size such as 633M+ to bytes
     *
     * @param s 633M+
     */
    private static float extractMem(String s) {
        try {
//            12K
//            35M
//            0B
//            180M+
//            0B
//            60M+
            String[] split = s.split("[+-]");
            // Splitting on + or - drops the change marker, so "180M+" becomes "180M" before
            // conversion.
            ValueBytes valueBytes = BytesFormatter.extractValueBytes(split[0]);
            double convertToBytes = BytesFormatter.convertToBytes(valueBytes.getValue(), valueBytes.getFormat());
            return (float) convertToBytes;
        } catch (Exception e) {
            s_logger.error("Failed to extractMem: " + ExceptionUtil.getDetails(e));
        }
        // -1 marks a size that could not be read, and it is stored as the task's memory.
        return -1;
    }

    private static void parseVMStats(TopData topData, String line) {
        // TODO
    }

    public static final String PHYSICAL_MEM_COLON = "PhysMem: ";
    public static final int PHYSICAL_MEM_COLON_LEN = PHYSICAL_MEM_COLON.length();
    /**
     * <pre>
     *     PhysMem: 14G used (2258M wired), 1778M unused.
     * </pre>
     */
    public static void parseMemStats(TopData topData, String line) {
        try {
            String physicalMemString = ParserUtil.plough(line, PHYSICAL_MEM_COLON, PHYSICAL_MEM_COLON_LEN);
            String usedMemString = ParserUtil.ploughBeforeLastIndex(physicalMemString, USED, USED_LEN);
            String unusedMemString = ParserUtil.ploughFromLast(physicalMemString, BRACE_COMMA_SPACE, BRACE_COMMA_SPACE_LEN, UNUSED);
            ValueBytes usedMem = BytesFormatter.extractValueBytes(usedMemString);
            ValueBytes unusedMem = BytesFormatter.extractValueBytes(unusedMemString);
            double used = BytesFormatter.convertToBytes(usedMem.getValue(), usedMem.getFormat());
            double free = BytesFormatter.convertToBytes(unusedMem.getValue(), unusedMem.getFormat());
            // top prints no total here, so total is derived as used + unused. The wired figure in
            // parentheses is not added. For the sample this is 14G + 1778M.
            double total = used + free;
            TotalUsedFree totalUsedFree = new TotalUsedFree(total, used, free);
            topData.setMemStats(totalUsedFree);
        } catch (Exception e) {
            s_logger.error("Failed to parseMemStats: " + ExceptionUtil.getDetails(e));
        }
    }

    public static final String USED = " used ";
    public static final int USED_LEN = USED.length();
    public static final String BRACE_COMMA_SPACE = "), ";
    public static final int BRACE_COMMA_SPACE_LEN = BRACE_COMMA_SPACE.length();
    public static final String UNUSED = " unused.";
    public static final String SPACE = " ";
    public static final String LOAD_AVG_COLON = "Load Avg: ";
    public static final int LOAD_AVG_COLON_LEN = LOAD_AVG_COLON.length();
    public static final String PROCESSES_COLON = "Processes: ";
    public static final String CPU_USAGE_COLON = "CPU usage: ";
    public static final String MEM_REGIONS_COLON = "MemRegions: ";
    public static final String VM_COLON = "VM: ";
    public static final String HASH_TH = "#TH";

    /**
     * <pre>
     *     Load Avg: 4.05, 3.02, 3.28  CPU usage: 3.30% user, 10.42% sys, 86.27% idle
     * </pre>
     */
    public static void parseCPUStats(TopData topData, String line) {
        try {
            //Load Avg: 4.05, 3.02, 3.28  CPU usage: 3.30% user, 10.42% sys, 86.27% idle
            String[] tokens = line.split("  ");
            // Two spaces separate the load averages from the CPU usage part. Without them
            // tokens[1] is out of range and CPU usage is not parsed.
            String loadAverageString = ParserUtil.plough(tokens[0], LOAD_AVG_COLON, LOAD_AVG_COLON_LEN);
            String[] loadAverageTokens = loadAverageString.split(", ");
            // Load averages are appended in the order printed, which gives three values for the
            // sample line.
            for (String loadAverageToken : loadAverageTokens) {
                topData.addLoadAverage(GCLineParser.getFloatValueOf(loadAverageToken.trim()));
            }
            TopUnixParser.parseCPUStats(topData, tokens[1]);
        } catch (Exception e) {
            s_logger.error("Failed to parseCPUStats: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Checks run top-down and the first match wins. Blank lines are OTHER. Any other unmatched
     * line, such as SharedLibs, MemRegions, Networks or Disks, is classed TASK and is then dropped
     * when parseTopTask fails on its first token.
     */
    public static LineType computeLineType(String line) {
        try {
            line = line.trim();
            if (StringUtil.isValid(line) == false) {
                return LineType.OTHER;
            }
            if (line.startsWith(PROCESSES_COLON)) {
                return LineType.TASKS_STATS;
            }
            // Uses contains, not startsWith, because this line begins with "Load Avg:".
            if (line.contains(CPU_USAGE_COLON)) {
                return LineType.CPU_STATS;
            }
            if (line.startsWith(PHYSICAL_MEM_COLON)) {
                return LineType.MEM_STATS;
            }
            if (line.contains(VM_COLON)) {
                return LineType.VM_STATS;
            }
            // Both task header layouts contain "#TH".
            if (line.contains(HASH_TH)) {
                return LineType.TASK_HEADLINE;
            }
            return LineType.TASK;
        } catch (Exception e) {
        }
        return LineType.OTHER;
    }

}
