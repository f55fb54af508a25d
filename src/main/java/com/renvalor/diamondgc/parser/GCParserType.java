/*
 * Links each parser kind to the timestamp format its logs use, and finds a kind from a class name
 * by matching constant names as substrings.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.util.StringUtil;

public enum GCParserType {

  AndroidGCLogParser(TimestampType.ANDROID),
  CompactFormatParser(TimestampType.COMPACT),
  G1GCParser(TimestampType.CLASSIC),
  GCLineParser(TimestampType.CLASSIC),
  HPGCParser(TimestampType.HP),
  IBMGCParser(TimestampType.IBM),
  IBMOldGCParser(TimestampType.IBM_OLD),
  Java9MultiLineCMSGCParser(TimestampType.UNIFIED),
  Java9MultiLineGCParser(TimestampType.UNIFIED),
  Java9SingleLineGCParser(TimestampType.UNIFIED),
  ShenandoahParser(TimestampType.UNIFIED),
  UniqueCMSParser(TimestampType.CLASSIC),
  ZGCParser(TimestampType.UNIFIED),
  ZingGCParser(TimestampType.CLASSIC),
  ZingGCUnifiedParser(TimestampType.UNIFIED),
  JStatParser(TimestampType.CLASSIC);

  private TimestampType timestampType;

  GCParserType(TimestampType timestampType) {
    this.timestampType = timestampType;
  }

  public TimestampType getTimestampType() {
    return timestampType;
  }

  /**
   * Enum constants are shared singletons, so this changes the timestamp type for every caller in
   * the JVM.
   */
  public void setTimestampType(TimestampType timestampType) {
    this.timestampType = timestampType;
  }

  /**
   * Returns the first constant, in declaration order, whose name occurs anywhere in className, so
   * a fully qualified name such as "com.renvalor.diamondgc.parser.ZGCParser" yields ZGCParser.
   * Returns null for invalid input, when nothing matches, or on any exception.
   */
  public static GCParserType getParserType(String className) {
    try {

      if (StringUtil.isValid(className) == Boolean.FALSE) {
        return null;
      }

      for (GCParserType gcParserType : GCParserType.values()) {
        if (className.contains(gcParserType.name())) {
          return gcParserType;
        }
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

}
