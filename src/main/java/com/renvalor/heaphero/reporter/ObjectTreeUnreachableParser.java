/*
 * Answers yes/no questions about an HTML report page on unreachable objects and extracts its table
 * rows, using CSS selectors on the one parsed Document held in doc. Each method catches its own
 * exceptions and falls back to false or null.
 */
package com.renvalor.heaphero.reporter;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ObjectTreeUnreachableParser {
    private Document doc;

    public ObjectTreeUnreachableParser(String rawHTML) {
        doc = Jsoup.parse(rawHTML);
    }

    public ObjectTreeUnreachableParser(Document doc) {
        this.doc = doc;
    }

    public boolean isRootUnreachable() {
        try {
            final Elements elements = doc.select("summary");
            // Only the first summary tag counts, and its text must end with Unreachable; with no
            // summary tag get(0) throws and the result is false.
            return elements.get(0).text().endsWith("Unreachable");
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public boolean isChildUnreachable() {
        try {
            // Matches the phrase anywhere in the page's combined text.
            return doc.text().contains("All or some objects may come from:");
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public List<String> summaries() {
        try {
            // Each row with class TblRowColor becomes one string of its combined cell texts; an
            // empty list means there are no such rows.
            final Elements elements = doc.select("tr.TblRowColor");
            List<String> result = new ArrayList<>();
            for (Element element : elements) {
                result.add(element.text());
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public List<Element> objectTrees() {
        try {
            final Elements elements = doc.select("tr.TblAltColor");
            List<Element> result = new ArrayList<>();
            for (Element element : elements) {
                System.out.println("---------------------------------------");
                result.add(element);
            }
            return elements;
        } catch (Exception e) {
            return null;
        }
    }
}
