/*
 * Base for line-based dump parsers: subclasses decide which lines start a thread and how to build
 * an FThread from such a line. parse runs the loop that adds these threads to the dump and then
 * hands the remaining lines to ParserUtil for the stack trace.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseFastThreadParser implements FastThreadParser {


    private static final Logger s_logger = LogManager.getLogger(BaseFastThreadParser.class);

    @Override
    public boolean parse(String firstLine,
                         PeekingIterator<String> iterator,
                         ThreadDump threadDump) {
        try {

            if (!isFirstLine(firstLine)) {
                return Boolean.FALSE;
            }
            FThread thread = parseFirstLine(firstLine, iterator);
            threadDump.addThread(thread);

            // Consecutive header lines each become a thread with no stack trace, and only the
            // thread from the last header reaches parseStacktrace.
            while (iterator.hasNext()) {
                // peek leaves the line in the iterator, so a non-header line stays available for
                // stack parsing.
                final String refreshedFirstLine = iterator.peek();
                if (!isFirstLine(refreshedFirstLine)) {
                    // the next line belongs to the stack trace of the last parsed thread
                    break;
                }
                firstLine = iterator.next();
                thread = parseFirstLine(firstLine, iterator);
                threadDump.addThread(thread);
            }

            ParserUtil.parseStacktrace(iterator, thread, this);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to parse the string: " + firstLine + ", because: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }


    protected abstract FThread parseFirstLine(String firstLine, PeekingIterator<String> iterator);

    @Override
    public abstract boolean isFirstLine(String firstLine);

    @Override
    public boolean isFirstLineLogicImplemented() {
        return Boolean.TRUE;
    }

    @Override
    public boolean abortProcessingThread(String line) {
        return Boolean.FALSE;
    }

    /**
     * Default for formats that carry no top data; callers get null, not an empty list.
     */
    @Override
    public List<TopData> getTopDatas() {
        return null;
    }


}
