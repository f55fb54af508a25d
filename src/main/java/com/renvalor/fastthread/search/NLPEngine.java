/*
 * Splits a search string into the words or phrases that SearchEngine matches one by one. REGEX,
 * WHOLE_WORD and CASE_SENSITIVE keep the input whole as one entry. Other modes first pull out a
 * double-quoted phrase, then split what is left on whitespace and punctuation, dropping the tokens
 * "a" and "at". An invalid input, or one that leaves no tokens, returns null instead of an empty
 * list.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class NLPEngine {

    public static final String DOUBLE_QUOTE = "\"";
    public static final int DOUBLE_QUOTE_LEN = DOUBLE_QUOTE.length();

    public static List<String> process(String searchString, MatchCriteria matchCriteria) {
        if (!StringUtil.isValid(searchString)) {
            return null;
        }

        List<String> phrases = new ArrayList<String>();

        // These modes need the exact string, because splitting it would break a pattern or a
        // multi-word literal.
        if (matchCriteria == MatchCriteria.REGEX || matchCriteria == MatchCriteria.WHOLE_WORD
                || matchCriteria == MatchCriteria.CASE_SENSITIVE) {
            phrases.add(searchString);
            return phrases;
        }

        // check for double quote case - "a phrase"
        String doubleQuoteStart = ParserUtil.plough(searchString, DOUBLE_QUOTE, DOUBLE_QUOTE_LEN);
        if (doubleQuoteStart != null) {
            String doubleQuoteText = ParserUtil.ploughBeforeLastIndex(doubleQuoteStart, DOUBLE_QUOTE, DOUBLE_QUOTE_LEN);
            if (doubleQuoteText != null) {
                phrases.add(doubleQuoteText);

                // Two is the length of the pair of quotes, so an input that is only a quoted
                // phrase, such as "\"thread pool\"", returns ["thread pool"] directly.
                if (searchString.length() == doubleQuoteText.length() + 2) {
                    return phrases;
                }
                // Removes every occurrence of the phrase text; the quote marks that remain are
                // treated as delimiters by the tokenizer below.
                searchString = searchString.replace(doubleQuoteText, "");
            }
        }

        // split the remaining text into words
        StringTokenizer tokenizer = new StringTokenizer(searchString, " \t\n\r\f,;?!\"");

        String token = null;
        String lowerCaseToken = null;
        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            lowerCaseToken = token.toLowerCase();

            // Retain the token if not equal to a or at
            if (!lowerCaseToken.equals("a") && !lowerCaseToken.equals("at")) {
                phrases.add(token);
            }
        }

        return (phrases.size() > 0) ? phrases : null;
    }
}
