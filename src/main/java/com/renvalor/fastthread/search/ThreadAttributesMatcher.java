/*
 * Each public method tests one search word against one or a few thread fields and, for every field
 * that hits, appends a Match of that field's MatchType to the thread before returning whether
 * anything matched. Text fields go through MatchCriteria.isMatch via addIfMatch, the state through
 * MatchCriteria.isObjMatch and the priority through a plain trimmed equality, so the caller's
 * MatchCriteria shapes only the first two kinds. Calling several of these methods with the same
 * word can leave several Matches on one thread.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Match;
import com.renvalor.fastthread.entity.MatchType;
import com.renvalor.util.StringUtil;

/**
 * Tests one search word against one attribute of a thread. On a hit the thread gets a Match of the
 * attribute's MatchType, which the report uses for highlighting.
 */
public class ThreadAttributesMatcher {

    /**
     * Matches the thread name.
     */
    public static boolean isNameMatch(FThread thread, String word, MatchCriteria matchCriteria) {
        return addIfMatch(thread, thread.getName(), word, matchCriteria, MatchType.IDENTITY_NAME);
    }

    /**
     * Matches thread id, native id (as written and in decimal) and address space; each matching
     * field adds its own Match.
     */
    public static boolean isIdMatch(FThread thread, String word, MatchCriteria matchCriteria) {
        // The non-short-circuit |= makes every id field get tested, so each hit records its own
        // Match; with || a hit on the thread id would skip the native id and address space checks.
        boolean isMatch = addIfMatch(thread, thread.getTId(), word, matchCriteria, MatchType.IDENTITY_ID);
        isMatch |= addIfMatch(thread, thread.getNativeId(), word, matchCriteria, MatchType.IDENTITY_NATIVEID);
        isMatch |= addIfMatch(thread, thread.getNativeIdDecimal(), word, matchCriteria,
                MatchType.IDENTITY_NATIVEID_DECIMAL);
        isMatch |= addIfMatch(thread, thread.getAddressSpace(), word, matchCriteria, MatchType.IDENTITY_ADDRESSSSPACE);
        return isMatch;
    }

    /**
     * Matches the name of the thread state, e.g. "BLOCKED".
     */
    public static boolean isStateMatch(FThread thread, String word, MatchCriteria matchCriteria) {
        if (!MatchCriteria.isObjMatch(thread.getState(), word, matchCriteria)) {
            return Boolean.FALSE;
        }
        thread.addMatch(new Match(word, MatchType.STATE));
        return Boolean.TRUE;
    }

    /**
     * The priority must equal the word, so "5" does not match priority 15.
     */
    public static boolean isPriorityMatch(FThread thread, String word) {
        // Both sides are trimmed before comparing, so " 5" equals "5"; an invalid priority or an
        // invalid word is never a match.
        if (!StringUtil.isValid(thread.getPriority()) || !StringUtil.isValid(word)
                || !thread.getPriority().trim().equals(word.trim())) {
            return Boolean.FALSE;
        }
        thread.addMatch(new Match(word, MatchType.PRIORITY));
        return Boolean.TRUE;
    }

    /**
     * Matches when any stack trace line matches; the thread gets one STACKTRACE Match.
     */
    public static boolean isStacktraceMatch(FThread thread, String word, MatchCriteria matchCriteria) {
        // A thread with no stack trace or no lines is a miss rather than an error.
        if (thread.getStackTrace() == null || thread.getStackTrace().getStackLines() == null) {
            return Boolean.FALSE;
        }
        for (String stackLine : thread.getStackTrace().getStackLines()) {
            if (MatchCriteria.isMatch(stackLine, word, matchCriteria)) {
                thread.addMatch(new Match(word, MatchType.STACKTRACE));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Leaves the thread untouched when the text does not match; what counts as a match, including
     * for a null text, is decided by MatchCriteria.isMatch. The Match records the search word, not
     * the field value.
     */
    private static boolean addIfMatch(FThread thread, String text, String word, MatchCriteria matchCriteria,
            MatchType matchType) {
        if (!MatchCriteria.isMatch(text, word, matchCriteria)) {
            return Boolean.FALSE;
        }
        thread.addMatch(new Match(word, matchType));
        return Boolean.TRUE;
    }
}
