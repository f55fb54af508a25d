/*
 * Parses Windows process lines of a fixed shape (name, id, CPU, then a memory number and its unit)
 * into TopTask entries of a single TopData. parse hands each non-blank line to parseTopWinTask and
 * keeps only non-null results. Lines that fail to parse, such as a column header whose second word
 * is not a number, are dropped.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopWindowsParser2 implements TopParser {

    private static final Logger s_logger = LogManager.getLogger(com.renvalor.ycrash.parser.TopWindowsParser2.class);


    @Override
    public List<TopData> parse(List<String> content) {
        // The returned list always holds exactly one TopData, even when no line parsed.
        List<TopData> topDatas = new ArrayList<>();
        TopData topData = new TopData(OSType.WINDOWS);

        try {
            Iterator<String> iterator = content.iterator();
            while(iterator.hasNext()){
                String line = iterator.next();
                if(StringUtil.isValid(line) == false) {
                    continue;
                }

                TopTask topWinTask = parseTopWinTask(line);
                if(topWinTask != null)
                    topData.addTopTask(topWinTask);
            }
        } catch ( Exception ex){
            s_logger.error("Failed to parse Top Data: " + ExceptionUtil.getDetails(ex));
        }

        topDatas.add(topData);
        return topDatas;
    }

    /**
     * Reads fixed token positions after splitting on spaces. The memory number and its unit are
     * tokens 3 and 4 and are joined, so 1,024 and K give 1,024K. Too few tokens or a non-numeric
     * id throws, which is logged and yields null.
     */
    public static TopTask parseTopWinTask(String line) {
        TopTask topWinTask = new TopTask();
        try {
            line = line.trim();
            String[] tokens = line.split("[ ]+");

            topWinTask.setCommand(tokens[0]);
            topWinTask.setPid(Long.valueOf(tokens[1]));
            topWinTask.setCpu(extractCPU(tokens[2]));
            topWinTask.setMem(extractMemory(tokens[3] + tokens[4]));
        } catch (Exception ex) {
            s_logger.error("Failed to parseTop Windows Task: " + ExceptionUtil.getDetails(ex));
            return null;
        }
        return topWinTask;
    }

    private static float extractMemory(String memoryString) {
        // Thousands separators are removed so 1,024K becomes 1024K before the value and unit are
        // split apart and converted to bytes.
        memoryString =  memoryString.replace(",", "");
        ValueBytes vb = BytesFormatter.extractValueBytes(memoryString);
        return (float)BytesFormatter.convertToBytes(vb.getValue(), vb.getFormat());
    }

    private static Float extractCPU(String cpuString) {
        try {
            cpuString = cpuString.trim();
            // Drops the last character, the trailing sign, so 12.5% parses as 12.5; failure
            // returns null instead of throwing.
            cpuString = cpuString.substring(0, cpuString.length() - 1);
            return Float.valueOf(cpuString);
        } catch (Exception ex) {
            s_logger.error("Failed to extract CPU: " + ExceptionUtil.getDetails(ex));
            return null;
        }
    }
}
