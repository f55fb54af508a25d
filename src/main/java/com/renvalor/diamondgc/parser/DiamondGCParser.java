/*
 * Parses one line into a shared GCLog, given the remaining lines, and reports success.
 */
package com.renvalor.diamondgc.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.diamondgc.entity.GCLog;

public interface DiamondGCParser {
    boolean parse(String currentLine, PeekingIterator<String> iterator, GCLog gcLog);
    
}
