/*
 * Maps thread-state text from dump lines to eight states, each carrying display values: a CSS
 * panel class, an icon class and three colours. fromString is the lenient matcher: it first tries
 * the text after a quoted thread name, then checks the whole line for state words and
 * single-letter codes in a fixed priority order. isValidThreadState builds on fromString.
 * strictFromString matches only state words written all uppercase or all lowercase and knows no
 * native or single-letter forms.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.util.StringUtil;

public enum ThreadState {

    NEW("panel panel-acqua", "fa fa-clock-o ", "00FFFF", "#28bacb", "#28bacb"),

    RUNNABLE("panel panel-green", "fa fa-gear ", "00A99D", "#00A99D", "#E5F5F5"),

    BLOCKED("panel panel-red", "fa fa-lock ", "D9534F", "#d9534f", "#F9DFDE"),

    WAITING("panel panel-yellow", "fa fa-pause ", "F0AD4E", "#E28E41", "#F6E9DE"),

    TIMED_WAITING("panel panel-primary", "fa fa-clock-o ", "337AB7", "#3276b1", "#c4daec"),

    TERMINATED("panel panel-darkblue", "fa fa-home ", "00008B", "#191970", "#afafff"),

    IN_NATIVE("panel panel-orange", "fa fa-envelope-o ", "FFA500", "#ff9900", "#ffe9c0"),

    UNABLE_DETERMINE("panel panel-thale", "fa fa-file ", "C2D150", "#98ac00", "#F5F9BB");

    private String panel;
    private String faIcon;
    /**
     * Hex colour with no leading '#', unlike bgColor and newBgColor, whose values include it.
     */
    private String linkColor;
    private String bgColor;
    private String newBgColor;

    /**
     * Arguments bind by position, so src_color becomes linkColor and color becomes bgColor.
     */
    private ThreadState(String panel, String faicon, String src_color, String color, String newBgColor) {
        this.panel = panel;
        this.faIcon = faicon;
        this.linkColor = src_color;
        this.bgColor = color;
        this.newBgColor = newBgColor;
    }

    /**
     * True for every state fromString can return except UNABLE_DETERMINE and null; for example "R"
     * gives true and "foo" gives false.
     */
    public static boolean isValidThreadState(String input) {
        ThreadState threadState = fromString(input);
        if (threadState == NEW
                || threadState == RUNNABLE
                || threadState == BLOCKED
                || threadState == WAITING
                || threadState == TIMED_WAITING
                || threadState == TERMINATED
                || threadState == IN_NATIVE) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Compared against the whole input ignoring case, so "in object.wait()" matches, but a longer
     * line that merely contains this text fails this test.
     */
    public static final String OBJECT_WAIT = "IN OBJECT.WAIT()";

    //Valid Thread States as of Java 8
    //   java.lang.Thread.State: NEW
    //   java.lang.Thread.State: RUNNABLE
    //   java.lang.Thread.State: BLOCKED (waiting for monitor entry)
    //   java.lang.Thread.State: WAITING (waiting on condition)
    //   java.lang.Thread.State: WAITING (on object monitor)
    //   java.lang.Thread.State: TIMED_WAITING (sleeping)
    //   java.lang.Thread.State: TERMINATED
    //   java.lang.Thread.State: TIMED_WAITING (sleep)

    public static ThreadState fromString(String input) {
        // A quoted thread name decides only when the text after it names no state, so a thread
        // named "NewIO" or "blocked-queue" on a "runnable" line is RUNNABLE.
        if (input != null && input.indexOf('"') != input.lastIndexOf('"')) {
            // The substring after the last quote holds no quote, so the recursion goes only one
            // level deep; a null or UNABLE_DETERMINE result falls through to matching the whole
            // line.
            ThreadState afterName = fromString(input.substring(input.lastIndexOf('"') + 1));
            if (afterName != null && afterName != UNABLE_DETERMINE) {
                return afterName;
            }
        }
        if (StringUtil.isValid(input)) {
            // Word checks use the lowercased copy, so "Runnable" and "RUNNABLE" both match, while
            // single-letter codes are compared case-sensitively against the original text.
            final String lowercase = input.toLowerCase();
            // Checked first and case-sensitively on "NEW" or "new", so any other text containing
            // either maps to NEW before other states are tried.
            if (input.contains("NEW") || input.contains("new")) {
                return NEW;
            } else if (lowercase.contains("runnable") || input.equals("R")) {
                return RUNNABLE;
            } else if (lowercase.contains("blocked") || input.equals("B")) {
                return BLOCKED;
            } else if (lowercase.contains("timed_waiting")) {
                return TIMED_WAITING;
            } else if (lowercase.contains("waiting") || OBJECT_WAIT.equalsIgnoreCase(input)
                    // single-letter state codes used by other dump formats
                    || input.equals("CW")
                    || input.equals("P")
                    || input.equals("S")) {
                return WAITING;
            } else if (lowercase.contains("terminated") || input.equals("Z")) {
                return TERMINATED;
            } else if (lowercase.contains("in_native")) {
                return IN_NATIVE;
            } else {
                // Reached for text that passes the validity check but holds no known word or code,
                // such as "parked".
                return UNABLE_DETERMINE;
            }
        }
        // Returned for input that StringUtil.isValid rejects.
        return null;
    }

    /**
     * Unlike fromString, this ignores quoted names, IN_NATIVE and letter codes, and needs the
     * state word wholly upper- or lowercase, so "Runnable" gives UNABLE_DETERMINE.
     */
    public static ThreadState strictFromString(String input) {
        if (StringUtil.isValid(input)) {
            if (input.contains("NEW") || input.contains("new")) {
                return NEW;
            } else if (input.contains("RUNNABLE") || input.contains("runnable")) {
                return RUNNABLE;
            } else if (input.contains("BLOCKED") || input.contains("blocked")) {
                return BLOCKED;
            } else if (input.contains("TIMED_WAITING") || input.contains("timed_waiting")) {
                return TIMED_WAITING;
            } else if (input.contains("WAITING") || input.contains("waiting")) {
                return WAITING;
            } else if (input.contains("TERMINATED") || input.contains("terminated")) {
                return TERMINATED;
            } else {
                return UNABLE_DETERMINE;
            }
        }
        return null;
    }

    public String getPanel() {
        return panel;
    }

    public String getFaIcon() {
        return faIcon;
    }

    public String getLinkColor() {
        return linkColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String newBgColor() {
        return newBgColor;
    }
}
