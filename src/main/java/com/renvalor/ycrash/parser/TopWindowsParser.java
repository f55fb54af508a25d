/*
 * Turns Windows process-listing text into one TopData whose tasks are read column by column. parse
 * classifies each non-blank line with computeLineType. A headline line is turned by
 * parseTaskHeadline into a list of column types and units. Each later task line is mapped token by
 * token onto that list by parseTopWinTask. The column list is state held across lines inside
 * parse, so a headline must come before the rows it describes, and a new headline replaces it for
 * the rows that follow.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.BytesFormatter.Format;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopWinElement;
import com.renvalor.ycrash.entity.top.TopWinElementType;
import com.renvalor.ycrash.entity.top.TopWinTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopWindowsParser implements TopParser  {

    private static final Logger s_logger = LogManager.getLogger(com.renvalor.ycrash.parser.TopWindowsParser.class);

    /**
     * Classes a line as the column headline, a process row, or blank text that parse skips.
     */
    public static enum LineType {
        TASK_HEADLINE,
        TASK,
        OTHER
    };


    @Override
    public List<TopData> parse(List<String> content) {
        List<TopData> topDatas = new ArrayList<>();
        TopData topData = new TopData(OSType.WINDOWS);
        // Empty until a headline is read; a task line met first makes elements.get(0) in
        // parseTopWinTask throw, which that method catches and logs.
        List<TopWinElement> elements = new ArrayList<>(1);
        try {
            Iterator<String> iterator = content.iterator();
            while(iterator.hasNext()){
                String line = iterator.next();
                if(StringUtil.isValid(line) == false) {
                    continue;
                }
                LineType lineType = computeLineType(line);
                switch (lineType) {
                    case TASK_HEADLINE:
                        elements = parseTaskHeadline(line);
                        continue;
                    case TASK:
                        TopWinTask taskRow = parseTopWinTask(line, elements);
                        topData.addTopWinTask(taskRow);
                        continue;
                    default:
                        continue;
                }
            }
        } catch (Exception ex){
            s_logger.error("Failed to parse Top Data: " + ExceptionUtil.getDetails(ex));
        }
        if(topDatas.contains(topData) == false){
            topDatas.add(topData);
        }
        // The result always holds this single TopData, with every task read before any failure.
        return topDatas;
    }

    /**
     * Splits the headline on runs of spaces and maps each token to a TopWinElementType, in column
     * order, so index i describes the i-th token of every task row. For unit columns, the
     * bracketed part of a token such as NPM(K) is read as a BytesFormatter Format; other columns
     * carry a null unit.
     */
    public static List<TopWinElement> parseTaskHeadline(String line) {
        line = line.trim();
        String[] tokens = line.split("[ ]+");
        List<TopWinElement> elements = new ArrayList<>(tokens.length);
        for (String token: tokens
             ) {
            // The returned type is used without a null check, and its isUnit flag alone decides
            // whether a unit is parsed from the token.
            TopWinElementType elementType = TopWinElementType.findMatchingElement(token);
            Format units = null;
            if(elementType.isUnit()) {
                String formatString = ParserUtil.plough(token, "(", 1, ")");
                units = Format.fromString(formatString);
            }
            elements.add(new TopWinElement(elementType, units));
        }
        return elements;
    }

    /**
     * Walks the row's tokens in step with the headline's elements, so token i is read as column i,
     * and a cell holding spaces shifts every later column. A row with more tokens than columns
     * throws after the earlier columns are set. Any parse failure is caught and logged, and
     * columns of other types are ignored. The task is returned only if isValid accepts what was
     * filled in, otherwise null.
     */
    public static TopWinTask parseTopWinTask(String line, List<TopWinElement> elements){
        TopWinTask topWinTask = new TopWinTask();
        try {
            line = line.trim();
            String[] tokens = line.split("[ ]+");
            int counter = 0;
            for (String token: tokens) {
                TopWinElement element = elements.get(counter++);
                switch (element.getElementType()) {
                    case cpu: {
                        // Commas are removed before parsing, so 1,234.50 becomes 1234.50.
                        String cpuString = token.replaceAll(",", "");
                        float cpuFloat = Float.parseFloat(cpuString);
                        topWinTask.setCpu(cpuFloat);
                        break;
                    }
                    case handles: {
                        // Handle counts must be plain integers; a comma or decimal point throws
                        // and leaves the later columns unset.
                        topWinTask.setHandle(Long.parseLong(token));
                        break;
                    }
                    case npm: {
                        float npmFloat = Float.parseFloat(token);
                        // Scales the value from this column's headline unit to bytes; pm, ws and
                        // vm use the same conversion.
                        double npm = BytesFormatter.convertTo(npmFloat, element.getUnit(), Format.b);
                        topWinTask.setNpm(npm);
                        break;
                    }
                    case pm: {
                        float pmFloat = Float.parseFloat(token);
                        double pm = BytesFormatter.convertTo(pmFloat, element.getUnit(), Format.b);
                        topWinTask.setPm(pm);
                        break;
                    }
                    case ws: {
                        float wsFloat = Float.parseFloat(token);
                        double ws = BytesFormatter.convertTo(wsFloat, element.getUnit(), Format.b);
                        topWinTask.setWs(ws);
                        break;
                    }
                    case vm: {
                        float vmFloat = Float.parseFloat(token);
                        double vm = BytesFormatter.convertTo(vmFloat, element.getUnit(), Format.b);
                        topWinTask.setVm(vm);
                        break;
                    }
                    case id: {
                        // Reads the token at the id column's position in the headline.
                        String idString = token;
                        topWinTask.setId(Long.parseLong(idString));
                        break;
                    }
                    case processName: {
                        // Reads the token at the ProcessName column's position. A name containing
                        // spaces keeps only its first word, because tokens split on spaces.
                        String processName = token;
                        topWinTask.setProcessName(processName);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception ex){
            s_logger.error("Failed to parseTop Windows Task: " + ExceptionUtil.getDetails(ex));
        }
        return topWinTask.isValid() ? topWinTask : null ;
    }

    public static String HANDLES = "Handles";
    public static String PROCESS_NAME = "ProcessName";

    /**
     * Any non-blank line that lacks either headline word, including separators or stray text, is
     * classed as TASK and left to parseTopWinTask to reject.
     */
    public static LineType computeLineType(String line){
        try{
            line = line.trim();
            if(StringUtil.isValid(line) == false){
                return LineType.OTHER;
            }
            if(line.contains(HANDLES) && line.contains(PROCESS_NAME)){
                return LineType.TASK_HEADLINE;
            } else {
                return LineType.TASK;
            }
        } catch(Exception ex){
            return LineType.OTHER;
        }
    }
}
