/*
 * Returns the text between the first occurrence of a tag's opening ">" and the next matching
 * closing tag. It uses plain string search, with no HTML parsing.
 */
package com.renvalor.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the content of the first occurrence of a tag in an HTML text
 *
 */
public class HtmlParserUtil {

    private static final Logger s_logger = LogManager.getLogger(HtmlParserUtil.class);

    public static String readTagContent(String html, String tag) {

        try {

            if(!StringUtil.isValid(html) || !StringUtil.isValid(tag)) return null;

            // The tag name is matched as plain text anywhere, so "b" would also match inside
            // "<body". For "<p class=x>hi</p>" and tag "p", tagIndex is 1, startIndex 10 and
            // endIndex 13, giving "hi".
            int tagIndex = html.indexOf(tag);

            if(tagIndex == -1) return null;

            int startIndex = html.indexOf(">", tagIndex);
            if(startIndex == -1) return null;

            int endIndex = html.indexOf("</" + tag, startIndex);

            // Without a closing tag, everything after the ">" is returned.
            if(endIndex == -1) return html.substring(startIndex + 1);

            return html.substring(startIndex + 1, endIndex);

        } catch (Exception e) {
            s_logger.error("Failed to read tag: " + tag + ", from: " + html + ", because: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }

}
