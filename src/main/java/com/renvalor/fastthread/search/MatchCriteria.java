/*
 * Decides whether a piece of text contains a search word under one of four matching modes. isMatch
 * picks the mode. isObjMatch applies the same test to an object's toString form. A null object,
 * invalid text or word, or a null mode never matches.
 */
package com.renvalor.fastthread.search;

import com.renvalor.util.StringUtil;

import java.util.regex.Pattern;

public enum MatchCriteria {
    NONE, // No restriction on customers search
    CASE_SENSITIVE, // exact match of a word
    REGEX, // match word as regex
    WHOLE_WORD; // match word as a whole word

    /**
     * The characters that have a meaning in a regex; each one found is escaped before a WHOLE_WORD
     * match.
     */
    private static Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");
    public static final String ALL = ".*";
    public static final String CASE_INSENSITIVE = "(?i)";
    /**
     * String.matches must cover the whole text, hence the leading and trailing ".*"; "(?i)" makes
     * the word part case-insensitive.
     */
    public static final String WORD_BOUNDARY_START = ".*" + CASE_INSENSITIVE + "\\b";
    public static final String WORD_BOUNDARY_END = "\\b.*";

    /*
     * Overloaded method which leverage object's toString method to match
     */
    public static boolean isObjMatch(Object obj, String searchWord, MatchCriteria searchOption) {
        if (obj == null) {
            return Boolean.FALSE;
        }

        return isMatch(obj.toString(), searchWord, searchOption);
    }

    // $0 implies capturing the match and prefixing with a backslash
    private static String escapeRegex(String actualWord) {
        // The replacement puts a literal backslash before each match, so "a.b" becomes "a\.b".
        return SPECIAL_REGEX_CHARS.matcher(actualWord).replaceAll("\\\\$0");
    }

    public static boolean isMatch(String text, String searchWord, MatchCriteria searchOption) {
        if (!StringUtil.isValid(text) || !StringUtil.isValid(searchWord) || searchOption == null) {
            return Boolean.FALSE;
        }

        switch (searchOption) {
        case REGEX:
            // The word is used as a raw pattern, so "lock.*held" matches any text that contains
            // it, in any letter case.
            return text.matches(CASE_INSENSITIVE + ALL + searchWord + ALL);
        case WHOLE_WORD:
            // The escaped word must sit between word boundaries, so "lock" matches "got lock now"
            // but not "locked".
            return text.matches(WORD_BOUNDARY_START + escapeRegex(searchWord) + WORD_BOUNDARY_END);
        case CASE_SENSITIVE:
            return (text.contains(searchWord));
        default:
          // NONE and any other mode lower-case both sides, so "Pool" matches "thread-pool-1".
          return (text.toLowerCase().contains(searchWord.toLowerCase()));
        }
    }
}
