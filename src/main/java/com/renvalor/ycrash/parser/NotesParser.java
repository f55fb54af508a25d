/*
 * Reads key=value lines of a notes file into a Notes object. Each line's key comes from
 * MetaDataParser.getKey. The "tags" key stores its raw value text, and any other key that
 * ErrorType recognises needs an integer value, which is set on the matching field of Notes. Lines
 * with an unknown key or a non-integer value are skipped. An exception ends the loop, and the
 * partly filled Notes is returned.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.notes.Notes;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parse Notes.
 */
public class NotesParser {

  private static final Logger s_logger = LogManager.getLogger(NotesParser.class);

  public static enum ErrorType {
    GC_ERROR("gcError"),
    TD_ERROR("tdError"),
    HEAP_ERROR("heapError"),
    TAGS("tags"),
    IC("IC"),
    AC("AC");

    private String error;

    private ErrorType(String error) {
      this.error = error;
    }

    /**
     * Matches when the enum's text contains the given text, tested in declaration order. A partial
     * key such as "Error" therefore resolves to GC_ERROR, the first match. Matching is
     * case-sensitive, so "ic" does not match IC.
     */
    public static ErrorType fromText(String text) {
      for (ErrorType value : ErrorType.values()) {
        if (value.error.contains(text)) {
          return value;
        }
      }

      return null;
    }


    public String getError() {
      return error;
    }

    public void setError(String error) {
      this.error = error;
    }
  }


  public static Notes parse(List<String> notesFileContent) {
    Notes notes = new Notes();
    try {
      for (String line : notesFileContent) {
        String key = MetaDataParser.getKey(line);
        // Tags are handled before the integer parse, because their value is free text.
        if (!key.equals(ErrorType.TAGS.getError())) {

          Integer value = (Integer) NotesParser.getValue(line);
          ErrorType errType = computeErrorType(key);
          if (errType == null || value == null) {
            continue;
          } else {
            // TAGS never reaches this switch, since tags lines take the else branch.
            switch (errType) {
              case GC_ERROR:
                notes.setGcError(value);
                continue;
              case TD_ERROR:
                notes.setTdError(value);
                continue;
              case HEAP_ERROR:
                notes.setHeapError(value);
                continue;
              case IC:
                notes.setIC(value);
                continue;
              case AC:
                notes.setAC(value);
                continue;
            }
          }
        }else {
          String value =  MetaDataParser.getValue(line);
          notes.setTags(value);
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed to parse notes: " + ExceptionUtil.getDetails(e));
    }
    return notes;
  }

  public static ErrorType computeErrorType(String line) {
    ErrorType value = ErrorType.fromText(line);
    return value;
  }


  /**
   * Trims and parses the text that ParserUtil.plough returns for "="; any failure, including a
   * non-numeric value, gives null.
   */
  public static Integer getValue(String fullLine) {
    try {
      String value = ParserUtil.plough(fullLine, "=", MetaDataParser.EQUALS_LEN);
      return Integer.valueOf(value.trim());
    } catch (Exception e) {
    }
    return null;
  }
}
