/*
 * Parses dumps in the forced format shown above, where each thread is one header line containing
 * ": (state = " followed by its stack lines. parse builds the thread from the header, collects
 * frames up to a blank line, adds the thread and marks the whole dump as forced.
 */
package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

// forcibly formatted thread line, such as

// hudson.DNSMultiCast thread: (state = BLOCKED)
// hudson.util.IOUtils1387645367.deleteMe: (state = RUNNABLE)
public class FFormattedThreadLineParser implements FastThreadParser {

    public static final String STATE = ": (state = ";

    @Override
    public boolean parse(String firstLine, PeekingIterator<String> iterator, ThreadDump threadDump) {

        if (!isFirstLine(firstLine)) {
            return Boolean.FALSE;
        }

        FThread fThread = parserFirstLine(firstLine);

        parserOtherLines(iterator, fThread);

        threadDump.addThread(fThread);
        threadDump.setForcedThreadDump(Boolean.TRUE);

        return Boolean.TRUE;
    }

    public FThread parserFirstLine(String firstLine) {
        FThread fThread = new FThread();
        fThread.setForcedFormatted(Boolean.TRUE);
        // For "hudson.DNSMultiCast thread: (state = BLOCKED)" the name is "hudson.DNSMultiCast
        // thread". The state text runs from just after the marker up to, but not including, the
        // final character, the closing parenthesis, giving "BLOCKED".
        int statePosition = firstLine.indexOf(STATE);
        fThread.setName(firstLine.substring(0, statePosition));
        // The header has no separate id field, so the name is also set as the id.
        fThread.setThreadId(fThread.getName());
        int stateEndPosition = firstLine.length() - 1;
        int stateStartPosition = STATE.length();
        String state = firstLine.substring(statePosition + stateStartPosition, stateEndPosition);
        fThread.setState(ThreadState.fromString(state));
        fThread.setDaemon(ParserUtil.parseIsDaemon(firstLine));

        return fThread;
    }

    private void parserOtherLines(PeekingIterator<String> iterator, FThread fThread) {
        while (iterator.hasNext()) {
            String line = iterator.next();
            // The blank line that ends the block has already been consumed by next, so the
            // following parse call starts at the line after it.
            if (!StringUtil.isValid(line)) {
                return;
            }
            line = line.trim();
            if (!StringUtil.isValid(line)) {
                return;
            }
            fThread.addStackTraceLine(line);
        }
    }

    @Override
    public boolean isFirstLine(String firstLine) {
        // Matches the marker anywhere in the line.
        if (firstLine.contains(STATE)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    public boolean isFirstLineLogicImplemented() {
        return Boolean.TRUE;
    }

    @Override
    public boolean abortProcessingThread(String line) {
        return Boolean.FALSE;
    }

    @Override
    public List<TopData> getTopDatas() {
        return null;
    }
}
