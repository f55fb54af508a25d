/*
 * Builds the HTML option markup for two dropdowns, thread state and thread dump, and marks the
 * options the user already chose. State options are the distinct SameTypeThreads types found
 * across all dumps, deduplicated and sorted by a TreeSet. Dump options are simply 1..n, one for
 * each dump. Both take the previous selection as a comma-separated string, split it with
 * selectedList and compare each option case-insensitively through isContainOption. Single-result
 * overloads wrap the result in a one-dump container first. Failures are logged and return whatever
 * markup was built so far.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SearchStarter {
    private static final Logger s_logger = LogManager.getLogger(SearchStarter.class);
    public static final String OPTION_START = "<option value=\"";
    public static final String OPTION_START_CLOSE = "\">";
    public static final String OPTION_END = "</option>";
    /**
     * Replaces OPTION_START_CLOSE for chosen entries, giving output like <option value="2"
     * selected>2</option>.
     */
    public static final String SELECTED_OPTION_START_CLOSE = "\" selected>";
    /**
     * Carries an empty value, so picking it submits no state and leaves the filter unrestricted.
     */
    public static final String THREAD_STATE_FIRST_OPTION = OPTION_START + OPTION_START_CLOSE + "State: All"
            + OPTION_END;

    public static StringBuilder threadStatesOptions(AnalysisResult aResult,
            String selectedThreadStatesValues) {
        MultiDumpAnalysisResult mResult = new MultiDumpAnalysisResult();
        mResult.addAnalysisResult(aResult);
        return threadStatesOptions(mResult, selectedThreadStatesValues);
    }

    public static StringBuilder threadDumpsOptions(AnalysisResult aResult,
            String selectedThreadDumpValues) {
        MultiDumpAnalysisResult mResult = new MultiDumpAnalysisResult();
        mResult.addAnalysisResult(aResult);
        return threadDumpsOptions(mResult, selectedThreadDumpValues);
    }

    public static StringBuilder threadStatesOptions(MultiDumpAnalysisResult mResult, String selectedThreadStatesValues) {
        StringBuilder builder = new StringBuilder();
        try {
            // Null or empty input yields empty markup, not an error.
            if (mResult == null || mResult.getAnalysisResults() == null || mResult.getAnalysisResults().size() == 0) {
                return builder;
            }

            // A TreeSet removes states that appear in several dumps and orders them by string, so
            // the output order is stable.
            Set<String> states = new TreeSet<String>();

            for (AnalysisResult result : mResult.getAnalysisResults()) {
                List<SameTypeThreads> sameTypeThreadStates = result.getThreadStates();
                for (SameTypeThreads sameTypeThreads : sameTypeThreadStates) {
                    states.add(sameTypeThreads.getType());
                }
            }
            List<String> selectedList = selectedList(selectedThreadStatesValues);
            for (String state : states) {
                if (isContainOption(state, selectedList)) {
                    builder.append(OPTION_START).append(state).append(SELECTED_OPTION_START_CLOSE).append(state)
                            .append(OPTION_END);
                } else {
                    builder.append(OPTION_START).append(state).append(OPTION_START_CLOSE).append(state).append(
                            OPTION_END);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to handle threadStatesOptions: " + ExceptionUtil.getDetails(e));
        }
        return builder;
    }

    /**
     * Built once when the class is initialized and shared by all callers; it lists every
     * ThreadState constant with none selected.
     */
    public static final StringBuilder DEFAULT_THREAD_STATES_OPTIONS = defaulThreadStatesOptions();

    public static final String THREAD_DUMPS_FIRST_OPTION = OPTION_START + OPTION_START_CLOSE + "Dumps: All"
            + OPTION_END;

    /**
     * The state's toString serves as both value and label, so these values can be parsed back by
     * FilterBuilder.
     */
    public static StringBuilder defaulThreadStatesOptions() {
        StringBuilder builder = new StringBuilder();
        for (ThreadState state : ThreadState.values()) {
            builder.append(OPTION_START).append(state).append(OPTION_START_CLOSE).append(state).append(OPTION_END);
        }
        return builder;
    }

    public static StringBuilder threadDumpsOptions(MultiDumpAnalysisResult mResult, String selectedThreadDumpValues) {
        StringBuilder builder = new StringBuilder();
        try {
            if (mResult == null || mResult.getAnalysisResults() == null || mResult.getAnalysisResults().size() == 0) {
                return builder;
            }

            List<String> selectedList = selectedList(selectedThreadDumpValues);
            // Numbers start at 1, matching the positions that FilterEngine and SearchEngine use
            // for dump ids.
            for (int i = 1; i <= mResult.getAnalysisResults().size(); i++) {
                if (isContainOption(Integer.toString(i), selectedList)) {
                    builder.append(OPTION_START).append(i).append(SELECTED_OPTION_START_CLOSE).append(i).append(
                            OPTION_END);
                } else {
                    builder.append(OPTION_START).append(i).append(OPTION_START_CLOSE).append(i).append(OPTION_END);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to handle threadDUmpsOptions: " + ExceptionUtil.getDetails(e));
        }
        return builder;
    }

    /**
     * Comparison ignores case, so "waiting" selects a state option named "WAITING"; values are not
     * trimmed, so " 2" does not select option 2.
     */
    public static boolean isContainOption(String item, List<String> selectedVlaues) {
        for (String str : selectedVlaues) {
            if (str.equalsIgnoreCase(item)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Null gives an empty list, "1" gives [1], and "1,3" gives the fixed-size list [1, 3]. An
     * empty string gives [""], which matches no option.
     */
    public static List<String> selectedList(String dropdownVals) {
        List<String> list = new ArrayList<>();
        try {
            if (dropdownVals != null) {
                if (dropdownVals.contains(",")) {
                    list = Arrays.asList(dropdownVals.split(","));
                } else {
                    list.add(dropdownVals);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to get list of selected options: " + ExceptionUtil.getDetails(e));
        }
        return list;
    }
}
