package com.renvalor.diamondgc.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.g1.StringDedupDetail;
import com.renvalor.diamondgc.entity.g1.StringDedupEvent;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringParserUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * [61.882s][info][gc,stringdedup]
 * Total Process: 9 / 88.522ms, Inspected: 2468016, Deduplicated: 1770715 ( 71.744%) 199.30MB
 *
[info][gc,stringdedup] Last Exec: 210.341ms, Idle: 0.000ms, Blocked: 0/0.000ms
[info][gc,stringdedup]    Inspected:        100319503
[info][gc,stringdedup]      Skipped:           9294631( 9.3%)
[info][gc,stringdedup]     Hashed:           3309781( 3.3%)
[info][gc,stringdedup]     Known:             131391( 0.1%)
[info][gc,stringdedup]     New:              88583700( 88.3%) 1356.0MB
[info][gc,stringdedup]  Deduplicated:        50683536( 50.5%)  621.4MB ( 45.8%)
[info][gc,stringdedup]     Young:                  0( 0.0%)    0.0B (  NaN%)
[info][gc,stringdedup]     Old:             50683536( 50.5%)  621.4MB ( 45.8%)
[info][gc,stringdedup]  Total Exec: 7459/172.719ms, Idle: 23492/1112978.047ms, Blocked: 0/0.000ms, TOTAL BLOCKED: 0/0.000ms
[info][gc,stringdedup]     Inspected:        762291597
[info][gc,stringdedup]      Skipped:             24905( 0.0%)
[info][gc,stringdedup]     Hashed:         582109226( 76.4%)
[info][gc,stringdedup]     Known:         9896707428( 1298.4%)
[info][gc,stringdedup]     New:          564385379( 74.1%)  5093.6MB
[info][gc,stringdedup]  Deduplicated:        37419994( 4.9%)  302.1MB ( 5.9%)
[info][gc,stringdedup]     Young:                  0( 0.0%)    0.0B (  NAN%)
[info][gc,stringdedup]     Old:             37419994( 4.9%)  302.1MB ( 5.9%)
 */

public class G1StringDedupParser {

  private static final Logger      s_logger                       = LogManager.getLogger(G1StringDedupParser.class);

  //  [2.220s][info][gc,stringdedup]
  public static final String       COMMA_STRING_DEDUP             = "stringdedup";
  public static final String       STRING_DEDUP                   = "concurrent-string-deduplication";

  //  Total Exec: 4554/141.359ms, Idle: 11627/538813.010ms, Blocked: 0/0.000ms, TOTAL BLOCKED: 0/0.000ms
  public static final String       TOTAL_EXEC_COLON_SPACE         = "Total Exec: ";

  public static final String       TOTAL_PROCESS_COLON_SPACE      = "Total Process: ";
  public static final String       LAST_EXEC_COLON_SPACE          = "Last Exec: ";
  public static final String       SLASH                          = "/";
  public static final String       MS_COMMA                       = "ms,";
  public static final String       SEC_COMMA                      = "secs,";

  //  Deduplicated: 0( NaN%) 0.0B
  public static final String       DEDUPLICATED_COLON_SPACE       = "Deduplicated: ";

  public static final String       INSPECTED_COLON_SPACE          = "Inspected: ";

  public static final String       BRACE_START                    = "(";
  public static final String       BRACE_START_SPACE              = "( ";   // due to gaps in log
  public static final String       BRACE_END_SPACE                = ") ";
  public static final String       PERCENTAGE_BRACE_END           = "%)";

  public static final int          TOTAL_EXEC_COLON_SPACE_LEN     = TOTAL_EXEC_COLON_SPACE.length();
  public static final int          TOTAL_PROCESS_COLON_SPACE_LEN  = TOTAL_PROCESS_COLON_SPACE.length();
  public static final int          SLASH_LEN                      = SLASH.length();

  public static final int          DEDUPLICATED_COLON_SPACE_LEN   = DEDUPLICATED_COLON_SPACE.length();
  public static final int          BRACE_START_SPACE_LEN          = BRACE_START_SPACE.length();
  public static final int          BRACE_END_SPACE_LEN            = BRACE_END_SPACE.length();

  public static final int          INSPECTED_COLON_SPACE_LEN      = INSPECTED_COLON_SPACE.length();

  public enum LogLineType {
    LAST_EXEC,
    INSPECTED,
    DEDUPLICATED,
    TOTAL_EXEC,
    TOTAL_PROCESS,
    NOT_DEDUP_LINE, OTHER, EXIT
  }

  /**
   * Parses a run of string-dedup lines starting at currentLine. Returns false as soon as a line
   * does not belong to the block, and true when the input runs out.
   */
  public static boolean parse(String currentLine, PeekingIterator<String> iterator, GCLog gcLog) {

    // Parse only if StringDedup event happens
    if (parse(currentLine, gcLog, iterator) == Boolean.FALSE) {
      return Boolean.FALSE;
    }

    // Each following line is only peeked, and is consumed with next() after it parsed. The line
    // that ends the block therefore stays in the iterator for the caller.
    while (iterator.hasNext()) {
      String newLine = iterator.peek();
      if (parse(newLine, gcLog, iterator) == Boolean.FALSE) {
        return Boolean.FALSE;
      }
      iterator.next();
    }

    return Boolean.TRUE;


  }

  /**
   * Total Exec and Total Process lines open a new event, or give the event of the Last Exec line
   * before them its detail. Inspected and Deduplicated lines fill the most recent event and are
   * dropped when there is none yet, or it has no detail. Only EXIT returns false.
   */
  private static boolean parse(String currentLine, GCLog gcLog, PeekingIterator<String> iterator) {
    LogLineType logLineType = whatTypeOfLogLine(currentLine);
    switch (logLineType) {

      case EXIT:
        return Boolean.FALSE;

      case TOTAL_EXEC:
      case TOTAL_PROCESS:
        StringDedupEvent event = gcLog.recentStringDedupEvent();
        if (event != null && event.getTotalExecDetail() == null) {
          // the event that its Last Exec line opened
          event.setTotalExecDetail(new StringDedupDetail());
        } else {
          event = new StringDedupEvent();
          gcLog.addStringDedupEvent(event);
        }
        parseTotalExec(currentLine, event, logLineType);
        break;

      case DEDUPLICATED:
        event = gcLog.recentStringDedupEvent();
        if (event != null && event.getTotalExecDetail() != null) {
          parseDeduplicated(currentLine, event);
        }
        break;

      case INSPECTED:
        event = gcLog.recentStringDedupEvent();
        if (event != null && event.getTotalExecDetail() != null) {
          parseInspected(currentLine, event);
        }
        break;

      case LAST_EXEC:
        // The per-run lines that follow are not totals: they find an event without detail and
        // are dropped, until the Total Exec line gives it one.
        event = new StringDedupEvent();
        event.setTotalExecDetail(null);
        gcLog.addStringDedupEvent(event);
        break;

      case NOT_DEDUP_LINE:
      case OTHER:
      default:
        break;

    }

    return Boolean.TRUE;
  }

  /*
    Total Exec: 3/0.904ms, Idle: 4/68.754ms, Blocked: 0/0.000ms, TOTAL: 0/0.000ms
    Total Process: 172 / 82.441ms, Inspected: 4590424, Deduplicated: 3327147 ( 72.478%) 358.79MB
    Total Process: 3 / 1.960ms, Inspected: 11504, Deduplicated: 10566 ( 91.838%) 1.08MB
   */
  protected static void parseTotalExec(String line, StringDedupEvent dedupEvent, LogLineType logLineType) {
    // Any failure is logged and swallowed, and fields set before it keep their values.
    try {

      String execCountString;
      if (logLineType == LogLineType.TOTAL_EXEC) {
        execCountString = ParserUtil.plough(line, TOTAL_EXEC_COLON_SPACE, TOTAL_EXEC_COLON_SPACE_LEN, SLASH);
      } else {
        execCountString = ParserUtil.plough(line, TOTAL_PROCESS_COLON_SPACE, TOTAL_PROCESS_COLON_SPACE_LEN, SLASH);
      }
      // "Total Exec: 206/22.364ms," gives 206. The trim allows the spaced form "9 / 88.522ms".
      dedupEvent.getTotalExecDetail().setExecCount(Long.parseLong(execCountString.trim()));

      // The time lies between the first slash and "ms,", so "206/22.364ms," gives 22.364. A null
      // result means the "ms," marker is absent, and the value is read as seconds instead.
      String execTimeString         = StringParserUtil.ploughStrict(line, SLASH, SLASH_LEN, MS_COMMA);
      if (execTimeString != null) {
        dedupEvent.getTotalExecDetail().setExecTime(Float.parseFloat(execTimeString));
      } else {
        // 2023-03-11T03:55:54.738+0000: [gc,stringded
        execTimeString         = StringParserUtil.ploughStrict(line, SLASH, SLASH_LEN, SEC_COMMA);
        // Stored in milliseconds, so 0.5 secs becomes 500.
        dedupEvent.getTotalExecDetail().setExecTime(Float.parseFloat(execTimeString) * 1000);
      }

    } catch (Exception e) {
      s_logger.error("Failed to parseTotalExec: " + ExceptionUtil.getDetails(e));
    }
  }

  /*
   [2023-03-11T03:55:44.651+0000][info][gc,stringdedup] Inspected: 1527456
   [2023-03-11T03:55:44.651+0000][info][gc,stringdedup] Deduplicated: 1325287 ( 86.753%) 143.88MB
   [2023-03-11T03:55:44.651+0000][info][gc,stringdedup] Total Exec: 206/22.364ms, Idle: 682/177957.371ms, Blocked: 0/0.000ms, TOTAL: 0/0.000ms
   [2023-03-11T03:55:44.651+0000][info][gc,stringdedup] Total Process: 25 / 13.014ms, Inspected: 1459306, Deduplicated: 1256147 ( 86.078%) 139.57MB
[2023-03-14T05:02:30.474+0000][info][gc,stringdedup] Deduplicated:           3969( NaN%) 0.0B
[2023-03-14T05:02:30.474+0000][info][gc,stringdedup] Total Exec: 3/0.904ms, Idle: 4/68.754ms, Blocked: 0/0.000ms, TOTAL: 0/0.000ms
[2023-03-14T05:02:30.474+0000][info][gc,stringdedup] Inspected:               103626
[2023-03-14T05:02:30.474+0000][info][gc,stringdedup] Deduplicated:           102392( 98.8%) 9.87MB
   */
  protected static void parseDeduplicated(String line, StringDedupEvent dedupEvent) {
    try {

      // The count ends at "( " and its padding is trimmed, so "Deduplicated:   102392( 98.8%)"
      // gives 102392.
      String deduplicatedCountString  = ParserUtil.plough(line, DEDUPLICATED_COLON_SPACE, DEDUPLICATED_COLON_SPACE_LEN, BRACE_START_SPACE);
      dedupEvent.getTotalExecDetail().setDeduplicatedCount(Long.parseLong(deduplicatedCountString.trim()));

      // The size text after the first ") " is converted to kilobytes, whatever unit it carries.
      String deduplicatedSizeString   = ParserUtil.plough(line, BRACE_END_SPACE, BRACE_END_SPACE_LEN, BRACE_START);
      ValueBytes vb = BytesFormatter.extractValueBytes(deduplicatedSizeString);
      float  deduplicatedKB = BytesFormatter.convertTo(vb.getValue(), vb.getFormat(), BytesFormatter.Format.kb);
      dedupEvent.getTotalExecDetail().setDeDuplicatedSize(deduplicatedKB);

      // "NaN" parses to Float.NaN, but upper-case "NAN" or any other non-number throws. The
      // exception is logged, and count and size stay set.
      String deduplicatedSizePercentage     = ParserUtil.ploughFromLast(line, BRACE_START_SPACE, BRACE_START_SPACE_LEN, PERCENTAGE_BRACE_END);
      dedupEvent.getTotalExecDetail().setDeduplicatedPercentage(Float.parseFloat(deduplicatedSizePercentage));

    } catch (Exception e) {
      s_logger.error("Failed to parseDeduplicated: " + ExceptionUtil.getDetails(e));
    }
  }

  protected static void parseInspected(String line, StringDedupEvent dedupEvent) {
    try {

      String inspectedCountString  = ParserUtil.plough(line, INSPECTED_COLON_SPACE, INSPECTED_COLON_SPACE_LEN, "]");
      // The value is padded with spaces in the multi-line format, hence the trim.
      dedupEvent.getTotalExecDetail().setInspectedCount(Long.parseLong(inspectedCountString.trim()));

    } catch (Exception e) {
      s_logger.error("Failed to parseInspected: " + ExceptionUtil.getDetails(e));
    }
  }

  /**
   * Checks run in this order, so a line holding more than one marker gets the first type that
   * matches. Tagged lines with no marker, such as a bare timestamp header, are skipped without
   * ending the block.
   */
  protected static LogLineType whatTypeOfLogLine(String currentLine) {

    // A one-line Total Process record holds the Inspected and Deduplicated markers too
    if (currentLine.contains(TOTAL_PROCESS_COLON_SPACE)) {
      return LogLineType.TOTAL_PROCESS;
    }

    if (currentLine.contains(INSPECTED_COLON_SPACE)) {
      return LogLineType.INSPECTED;
    }

    if (currentLine.contains(DEDUPLICATED_COLON_SPACE)) {
      return LogLineType.DEDUPLICATED;
    }

    if (currentLine.contains(TOTAL_EXEC_COLON_SPACE)) {
      return LogLineType.TOTAL_EXEC;
    }

    if (currentLine.contains(LAST_EXEC_COLON_SPACE)) {
      return LogLineType.LAST_EXEC;
    }

    if (currentLine.contains(COMMA_STRING_DEDUP) || currentLine.contains(STRING_DEDUP)) {
      // Timestamped line not needed to be parsed
      return LogLineType.OTHER;
    }

    // Not related to G1 String Dedup
    if (currentLine.startsWith(" ")) {
      // An indented line without a tag counts as a continuation of the block.
      return LogLineType.OTHER;
    } else {
      // Any other line ends the block and is left for the caller.
      return LogLineType.EXIT;
    }
  }

}
