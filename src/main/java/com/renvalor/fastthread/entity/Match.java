/*
 * Records one search hit on a thread: the word searched for, which part of the thread it was found
 * in, and a case-insensitive pattern for highlighting the word.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.util.ExceptionUtil;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Match {
    private String word;
    private MatchType matchType;
    /**
     * Transient, so Java serialization skips it and a deserialized copy has a null pattern.
     */
    private transient Pattern highlightRegex;

    private static final Logger s_logger = LogManager.getLogger(Match.class);


    public Match(String word, MatchType matchType) {
        this.word = word;
        this.matchType = matchType;
        this.highlightRegex = buildRegex(word);
    }

    /**
     * Quotes the word and prefixes (?i), so "a.b" matches "A.B" but not "axb". Any failure, such
     * as a null word, is logged and gives a null pattern.
     */
    private Pattern buildRegex(final String word) {
        String escapedRegexWord;
        String regex;
        try {
            escapedRegexWord = Pattern.quote(word); // Quotes the word so special characters are matched literally.
            regex = new StringBuilder("(?i)").append(escapedRegexWord).toString();
            return Pattern.compile(regex);
        } catch(Exception ex) {
            s_logger.error("Failed to build pattern: " + ExceptionUtil.getDetails(ex));
            return null;
        }

    }

    public String getWord() {
        return word;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public Pattern getHighlightRegex() {
        return highlightRegex;
    }
}
