package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 *
 *
 * Examples: [GC (Allocation Failure) [PSYoungGen: 299007K->2752K(302592K)] 607599K->311343K(1117696K), 9.0284505 secs] [Times: user=1.62 sys=1.78, real=9.02 secs]
 *           [GC (Allocation Failure) [PSYoungGen: 61364K->42170K(321024K)] 576476K->557282K(1135616K), 0.3840811 secs] [Times: user=0.12 sys=5.21, real=0.39 secs]
 *           [GC (Allocation Failure) [PSYoungGen: 342475K->42825K(320000K)] 857587K->705381K(1134592K), 0.5724782 secs] [Times: user=0.07 sys=9.15, real=0.58 secs]
 */

public enum GCCauseParser {
  CLASSIC, GENERIC;

  private static final Logger s_logger = LogManager.getLogger(GCCauseParser.class);

  public static String GC_CAUSE_TOKEN_START         = "GC (";
  public static int    GC_CAUSE_TOKEN_START_LEN     = GC_CAUSE_TOKEN_START.length();
  public static String GC_CAUSE_TOKEN_END           = ")";

  public static String PAR_NEW_TOKEN_START         = "ParNew (";
  public static int    PAR_NEW_TOKEN_START_LEN     = PAR_NEW_TOKEN_START.length();

  /**
   * CLASSIC reads every parenthesised token, while GENERIC looks for one known cause anywhere in
   * the line.
   */
  public List<String> parse(String gcLine) {
    switch (this) {
      case CLASSIC -> {
        return parseClassicLogLine(gcLine);
      }
      case GENERIC -> {
        return parseGenericLogLine(gcLine);
      }
    }
    // Reached only by a constant that has no case above.
    return null;
  }

  /*
  Examples:
  GC (Allocation Failure)
  GC (Allocation Failure) GC (Ergonomics)
  GC (Metadata GC Threshold)
  GC (G1 Evacuation Pause)
  64617G: Total time for which application threads were stopped: 11.9128100 seconds, Stopping threads took: 11.6669413 seconds
   */
  public static List<String> parseClassicLogLine(String currentLine)  {
    // Known causes are replaced by their enum name, the "parallel" phase marker is dropped, and
    // unknown tokens are kept as written. Returns null when no token is found or on failure. The
    // list can be empty when every token was skipped.
    try {
      List<String> tokens = extractTokensWithInBrackets(currentLine);
      if (tokens == null || tokens.size() == 0) {
        return null;
      }

      List<String> result = new ArrayList<>(tokens.size());

      for (String token : tokens) {

        GCCauseType gcCauseType = GCCauseType.findByExactMatch(token);
        if (gcCauseType != null) {
          result.add(gcCauseType.name());
          continue;
        }

        if ("parallel".equals(token)) {   // Phases of GC "[ParNew ] [Heap] (Allocation Failure) [parallel resize]"
          continue;
        }

        result.add(token);
      }


      return result;

    } catch (Exception e) {
      s_logger.error("Failed to getGCCauseType " + currentLine + " due to: " + ExceptionUtil.getBriefDetails(e));
    }
    return null;
  }

  /*
  Examples:
  GC (Allocation Failure)
  GC (Allocation Failure) GC (Ergonomics)
  GC (Metadata GC Threshold)
  GC (G1 Evacuation Pause)
  64617G: Total time for which application threads were stopped: 11.9128100 seconds, Stopping threads took: 11.6669413 seconds
   */
  public static List<String> extractTokensWithInBrackets(String logLine) {

    // Returns null for invalid input. Otherwise it returns a list, which is empty when nothing
    // matched.
    if (StringUtil.isValid(logLine) == Boolean.FALSE) {
      return null;
    }

    List<String> tokens = new ArrayList<>(2);

    try {
      int pointer = -1;
      int logLineLength = logLine.length();
      int startPointer = -1;

      // A token opens after " (" and closes at a ")" that is followed by end of line, a space or a
      // colon. Brackets inside a cause therefore survive: "GC (System.gc()) 52219K" yields
      // "System.gc()". A new " (" before the close restarts the token.
      while (++pointer < logLineLength) {

        if (logLine.charAt(pointer) == ' ' && ((pointer + 1) < logLineLength) && logLine.charAt(pointer+1) == '(') {
          startPointer = pointer +2;   // Next character after Token start
          continue;
        }

        if (startPointer != -1 && logLine.charAt(pointer) == ')' && isNextTerminalCharacter(logLine, logLineLength, pointer)) {
          tokens.add(logLine.substring(startPointer, pointer));
          startPointer = -1;
        }

      }
    } catch (Exception e) {
      s_logger.error("Failed to split in to tokens: " + ExceptionUtil.getDetails(e));
    }

    return tokens;
  }

  private static boolean isNextTerminalCharacter(String logLine, int logLineLength, int pointer) {

    // Is next character also end of line
    if ((pointer + 1) >= logLineLength) {
      return Boolean.TRUE;
    }

    // Is Next character space
    if (logLine.charAt(pointer + 1) == ' ') {
      return Boolean.TRUE;
    }

    // Is Next character colon
    if (logLine.charAt(pointer + 1) == ':') {
      return Boolean.TRUE;
    }

    return false;
  }

  // GenericLogLine[info][gc       ] GC (System.gc()) 52219K->49279K(1635968K), 0.0860134 ms
  // GC pauses - overall: 153376 ms, max: 2349 ms, avg: 44206.7 ms
  public static List<String> parseGenericLogLine(String gcLine) {
    try {
      GCCauseType gcCauseType = GCCauseType.findWithInLine(gcLine);
      if (gcCauseType == null) {
        return null;
      }
      // Holds at most one cause, and the list is fixed-size.
      return Arrays.asList(gcCauseType.name());
    } catch (Exception e) {
      s_logger.error("Failed to parseDefaultLogLine " + gcLine + " due to: " + ExceptionUtil.getBriefDetails(e));
    }
    return null;
  }


}
