/*
 * Turns report elements into HTML fragments built from the constants of C, implementing JFormatter
 * so shared text-building code can emit HTML. Number and percentage formatting is delegated to
 * MemNumFormatter, while MemNumbers supplies the minimum size below which an overhead is called
 * insignificant. Table-based helpers render into a fresh FormattedOutputBuffer instead of a shared
 * one.
 */
package com.renvalor.heaphero.superpower.report;

import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.List;

public class ElementFormatter implements JFormatter {
    private final MemNumbers memNums;
    private final MemNumFormatter mf;

    public ElementFormatter(MemNumbers memNums, MemNumFormatter mf) {
        this.memNums = memNums;
        this.mf = mf;
    }

    @Override
    public String lineSep() {
        return C.LS;
    }

    @Override
    public String clsName(String s) {
        return C.CLS_NAME_START + s + C.CLS_NAME_END;
    }

    @Override
    public String fieldName(String s) {
        return C.FIELD_NAME_START + s + C.FIELD_NAME_END;
    }

    @Override
    public String strLit(String s) {
        // Only string literals are escaped; clsName and fieldName insert their text unchanged.
        return C.STR_LIT_START + escapeHtml(s) + C.STR_LIT_END;
    }

    private static String escapeHtml(String s) {
        // A null input returns null, which strLit then concatenates as the text "null".
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String objectAsString(String s) {
        // Splits at the first '(': "java.lang.String(abc)" gives the class part java.lang.String
        // and the literal "(abc)", escaped via strLit; text with no '(' is treated entirely as a
        // class name.
        int bracketPos = s.indexOf('(');
        if (bracketPos < 0) return clsName(s);
        String cls = s.substring(0, bracketPos);
        String val = s.substring(bracketPos);
        return clsName(cls) + strLit(val);
    }

    @Override
    public String k(long num) {
        return mf.k(num);
    }

    public double percentDouble(long num) {
        return mf.percentDouble(num);
    }

    public String percentText(long num) {
        return mf.percent(num);
    }

    public String percentText(String lessThan, long num) {
        return mf.percent(lessThan, num);
    }

    @Override
    public String kPlain(long num) {
        return mf.kPlain(num);
    }

    @Override
    public String seArrow() { return C.REFCHAIN_ARR; }

    public static String htmlLessThanSymbol() {
        return C.LESS_THAN;
    }

    String bold(String s) {
        return C.BOLD_START + s + C.BOLD_END;
    }

    String summaryAndDetails(String summary, List<String[]> detailsTable) {
        // A null or empty table returns the bare summary with no collapsible wrapper.
        if (detailsTable == null || detailsTable.isEmpty()) return summary;
        FormattedOutputBuffer b = new FormattedOutputBuffer();
        b.printTable(detailsTable, true);
        return summaryAndDetails(summary, b.getOutput());
    }

    public String summaryAndDetails(String summary, String details) {
        return String.format(C.SUMMARY_AND_DETAILS_TEMPLATE, summary, details);
    }

    String straceButton(String id, int numLinesInStrace) {
        return String.format(C.STRACE_BUTTON_TEMPLATE, id, numLinesInStrace);
    }

    String link(String dest, String text) {
        return String.format(C.LINK_TEMPLATE, dest, text);
    }
    
    String formatSectionHeader(String hdr, String id) {
        // An empty id still produces id="", and the header text is inserted unescaped.
        return String.format(C.SEC_HDR_START_TEMPLATE, id) + hdr + C.SEC_HDR_END;
    }

    String formatOverhead(long absOvhd) {
        // Amounts at or above minReportedSize show as a percentage and smaller ones read "no
        // significant overhead"; in both cases the text goes into a highlighted span after ": ".
        return formatOverheadText(absOvhd >= memNums.minReportedSize ?
                "overhead " + mf.percent(absOvhd) :
                "no significant overhead");
    }

    String formatOverheadText(String txt) {
        return ": " + C.OVHD_START + txt + C.OVHD_END;
    }
}
