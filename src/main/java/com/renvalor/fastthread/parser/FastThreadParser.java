package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

/**
 * Parses one thread block of a thread dump, starting at its first line.
 */
public interface FastThreadParser {

    /**
     * Whether the line opens a thread block this parser handles.
     */
    boolean isFirstLine(String firstLine);

    /**
     * Returns false when the first line is not this parser's header or when parsing fails.
     */
    boolean parse(String firstLine, PeekingIterator<String> iterator, ThreadDump threadDump);

    boolean isFirstLineLogicImplemented();

    boolean abortProcessingThread(String line);

    List<TopData> getTopDatas();
}
