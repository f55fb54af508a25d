/*
 * Turns an HTML fragment describing one object's reference tree into a flat list of display
 * strings: the summary text first, then one entry per rc_tabN tag in increasing N. Each of the
 * three constructors only sets the shared doc field, and both public methods return null when a
 * null string left it unset. Text is taken from font children when present, with a "static "
 * prefix for static roots. Any text mentioning Unreachable is replaced by a fixed garbage-objects
 * label, and failures are logged rather than thrown.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Expects a block of string as follows:
 * <summary>java.lang.Object[]</summary>
 * <rc_tab1><font color=#6E6E6E>j.u.l.LinkedHashMap$Entry->Java Local->oal</font></rc_tab1>
 * <rc_tab2><font color=#6E6E6E>Java Frame->j.u.l.LinkedHashMap$Entry</font></rc_tab2>
 * <rc_tab3><font color=#6E6E6E>j.u.l.LinkedHashMap</font></rc_tab3>
 * <rc_tab4><font color=#6E6E6E>j.u.l.HashMap$Values</font></rc_tab4>
 * <rc_tab5><font color=#6E6E6E>Java Local</font></rc_tab5>
 * <rc_tab6><font color=#6E6E6E>j.u.Collection</font></rc_tab6>
 * <rc_tab7><font color=#6E6E6E>Java Frame->o.a.c.pool2.BaseObjectPool</font></rc_tab7>
 * <rc_tab8><font color=#6E6E6E>j.u.c.ConcurrentMap</font></rc_tab8>
 * <rc_tab9><font color=#6E6E6E>IN MEMORY EXECUTION STACK</font></rc_tab9>
 * <rc_tab10><font color=#6E6E6E>Java Frame->j.u.c.ConcurrentSkipListMap</font></rc_tab10>
 * <rc_tab11><font color=#6E6E6E>j.u.c.ConcurrentSkipListMap</font></rc_tab11>
 * <rc_tab12><font color=#6E6E6E>j.u.c.ConcurrentHashMap$Values</font></rc_tab12>
 */
public class ObjectTreeParser {
	protected static final Logger s_logger = LogManager.getLogger(InefficientTypeHelper.class);
    /**
     * Root of every select call: a parsed Document or a caller's Element, or null when the string
     * constructor got null.
     */
    private Element doc;

    public ObjectTreeParser(String rawHTML) {
        if (rawHTML == null) return;
        doc = Jsoup.parse(rawHTML);
    }

    public ObjectTreeParser(Document doc) {
        this.doc = doc;
    }

    public ObjectTreeParser(Element element) {
        this.doc = element;
    }

    public List<String> getObjectTree() {
        if (doc == null) return null;
        List<String> nodes = new ArrayList<>();
        try {
            // Index 0 of the result always holds the summary text, and later entries follow
            // tab-number order.
            nodes.add(getSummaryElement());
            int counter = 1;
            // The walk stops at the first tab number with no matching tag, so if rc_tab5 is
            // missing, rc_tab6 is never read even when it exists; the counter bound makes
            // rc_tab1000 the last tag tried.
            while (counter++ < 1000) {
                final Elements rcTabElements = doc.select("rc_tab" + counter);
                if (rcTabElements == null || rcTabElements.size() == 0) break;
                // Several tags with the same number each add their own entry, in document order.
                for (Element rcTabElement : rcTabElements) {
                    nodes.add(getFontElementContents(rcTabElement));
                }
            }
        } catch (Exception e) {
            // An exception mid-walk still returns the entries gathered so far, not null.
            s_logger.error("Failed to getObjectTree: " + ExceptionUtil.getDetails(e));
        }
        return nodes;
    }

    public String getSummaryElement() {
        if (doc == null) return null;
        try {
            final Elements summaryElements = doc.select("summary");
            if (summaryElements != null && summaryElements.size() > 0) {
                return getFontElementContents(summaryElements.get(0));
            } else {
                // With no summary tag the whole body text is used; an Element with no body
                // descendant makes get(0) throw, which leads to the n/a return.
                final Elements bodyElements = doc.select("body");
                // last effort to resolve the type
                return getFontElementContents(bodyElements.get(0));
            }
        } catch (Exception e) {
            s_logger.error("Failed to getObjectTree: " + ExceptionUtil.getDetails(e));
        }
        return "n/a";
    }

    private String getFontElementContents(Elements elements) {
        StringBuilder builder = new StringBuilder();
        for (Element element : elements) {
            builder.append(getFontElementContents(element));
        }
        return builder.toString();
    }

    /**
     * For <rc_tab3><font>j.u.l.LinkedHashMap</font></rc_tab3> this returns j.u.l.LinkedHashMap;
     * text outside font tags is dropped whenever any font tag exists.
     */
    private String getFontElementContents(Element element) {
        final Elements fontElements = element.select("font");
        if (fontElements == null || fontElements.size() == 0) {
            return textMassaging(element.text());
        }

        // The Java Static test runs on the whole element text, including text outside the font
        // tags, but that marker text itself is only emitted if it sits inside a font.
        String prefix = (element.text().contains("Java Static")) ? "static " : "";
        StringBuilder builder = new StringBuilder(prefix);
        for (Element fontElement : fontElements) {
            builder.append(textMassaging(fontElement.text()));
        }

        return builder.toString();
    }

    /**
     * Text containing Unreachable anywhere is replaced in full, so any type names around it are
     * lost.
     */
    private String textMassaging(String text) {
        if (text.contains("Unreachable")) {
            return "Unreachable (garbage) objects";
        } else {
            return text;
        }
    }
}
