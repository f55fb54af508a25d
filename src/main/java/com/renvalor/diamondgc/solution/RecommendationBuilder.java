/*
 * Creates the Recommendation objects shown in a GC report. Templated ones put values into a map
 * whose keys match the @{...} placeholders and let TextBuilder.buildText fill in the text. Linked
 * ones join a prefix, ReportURL.ycParam(request) and a suffix into an anchor to a recommendation
 * page. Only buildGCCauseRecommendation passes a solution through; every other factory and the
 * shared G1 constant use a null solution. No state is kept, so the methods may be called in any
 * order.
 */
package com.renvalor.diamondgc.solution;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.util.TextBuilder;
import com.renvalor.ycrash.report.ReportURL;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Merge solution/recommendation text and values to produce the final recommendation(s) for this garbage collector log
 *
 */
public class RecommendationBuilder {

    // GC cause Recommendation
    public static final String CAUSE_PROBLEM_STATEMENT = "<strong>@{gcCauseDisplayData.totalTime}</strong> of GC pause time is triggered by <strong>'@{gcCauseDisplayData.gcCauseType}'</strong> event. @{gcCauseTypeDescription}.";

    // Over allocated heap Recommendation
    public static final String HEAP_SOLUTION = "You can consider lowering the @{genType} Size.";
    /**
     * @{genType} appears three times and @{percentage} once; buildHeapRecommendation fills both.
     * The text already ends with the advice to lower the size.
     */
    public static final String HEAP_PROBLEM_STATEMENT = "It looks like you have over allocated @{genType} size. During entire run, @{genType}'s peak utilization was only <strong>@{percentage}%</strong> of the allocated size. You can consider lowering the @{genType} Size.";

    /**
     * Each PREFIX ends inside an open single-quoted href at "?", so the request's ycParam text
     * becomes the link's query string. The matching SUFFIX then closes the quote and the anchor,
     * which means a prefix only works with its own suffix.
     */
    public static final String STRING_DEDUPLICATION_PREFIX = "It looks like you are using G1 GC algorithm. If you are running on Java 8 update 20 and above, you may consider passing <b>-XX:+UseStringDeduplication</b> to your application. It will remove duplicate strings in your application and has potential to improve overall application's performance. You can learn more about this property in <a href='./gc-recommendations/stringdeduplication-solution.jsp?";
    public static final String STRING_DEDUPLICATION_SUFFIX = "' target='_blank'><u>this article.</u></a>";

    // GC Thread count Recommendation
    public static final String GC_THREAD_PROBLEM_STATEMENT = "-@{flag} has been configured. Less number of GC threads can affect Garbage collection performance. Consider removing this argument. Let the JVM decide the right value for the GC Thread count. (Note: JVM decides the GC thread count based on the CPU/Core count present on the container/host).";

    /**
     * Same prefix, parameter and suffix pattern, pointing at the compressed-oops page;
     * compressedOOps joins them.
     */
    public static final String USE_COMPRESSED_OOPS_PREFIX = "-XX:+UseCompressedOops is not required to be passed, if you are running in Java SE update 23 and later. Compressed oops is supported and enabled by default in Java SE 6u23 and later versions. For more details, <a href='./gc-recommendations/avoid-passing-XX+UseCompressedOops.jsp?";
    public static final String USE_COMPRESSED_OOPS_SUFFIX = "' target='_blank'><u>refer here.</u></a>";

    /**
     * Same link pattern for the log-rotation page, joined by gcLogFileRotation.
     */
    public static final String USE_GCLOG_FILE_ROTATION_PREFIX = "-XX:+UseGCLogFileRotation argument is not recommended to be passed. It can have undesirable effects. To learn more about it's effects and alternative solution refer to <a href='./gc-recommendations/try-to-avoid-xxusegclogfilerotation.jsp?";
    public static final String USE_GCLOG_FILE_ROTATION_SUFFIX = "' target='_blank'><u>refer here.</u></a>";

    /**
     * Same link pattern for the CMS page, joined by cmsDeprecated.
     */
    public static final String CMS_DEPRECATED_PREFIX = "You are using CMS (Concurrent Mark & Sweep) GC algorithm. CMS GC has been deprecated in Java 9. You may consider switching to different GC algorithm. For more details refer to <a href='./gc-recommendations/cms-deprecated-next-steps-solution.jsp?";
    public static final String CMS_DEPRECATED_SUFFIX = "' target='_blank'><u>refer here.</u></a>";
    /**
     * Plain text with no placeholders or link, so it needs no request or map.
     */
    public static final String SYSTEM_GC = "It looks like 'System.gc()' or 'Runtime.getRuntime().gc()' API is explicitly invoked from your application or 3rd libraries used in your application. Explicit System.gc() call can degenerate GC performance.";

    /**
     * The template reads totalTime and gcCauseType through the gcCauseDisplayData key, so the map
     * keys must match the placeholder roots exactly. The caller's solution text is passed through
     * as the second field.
     */
    public static Recommendation buildGCCauseRecommendation(GCCauseDisplayData gcCauseDisplayData, String gcCauseTypeDescription, String solution) {
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("gcCauseDisplayData", gcCauseDisplayData);
        inputMap.put("gcCauseTypeDescription", gcCauseTypeDescription);
        String problemStatement = TextBuilder.buildText(CAUSE_PROBLEM_STATEMENT, inputMap);
        return new Recommendation(problemStatement, solution);
    }

    /**
     * Both keys match the names in HEAP_PROBLEM_STATEMENT; a key spelled differently would leave
     * its placeholder unfilled by this map.
     */
    public static Recommendation buildHeapRecommendation(String genType, float percentage) {
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("genType", genType);
        inputMap.put("percentage", percentage);
        String problemStatement = TextBuilder.buildText(HEAP_PROBLEM_STATEMENT, inputMap);
        // No separate solution is given because the problem statement already carries the advice
        // to lower the size.
        String solution = null;
        return new Recommendation(problemStatement, solution);
    }

    /**
     * The request-specific parameter goes between the prefix and the suffix, so each report links
     * with its own query string.
     */
    public static Recommendation stringDeDup(HttpServletRequest request) {
        String msg = STRING_DEDUPLICATION_PREFIX + ReportURL.ycParam(request) + STRING_DEDUPLICATION_SUFFIX;
        return new Recommendation(msg, null);
    }

    /**
     * The template puts a "-" before @{flag}, so the name passed in is shown with that dash
     * prefixed.
     */
    public static Recommendation buildGCThreadCountRecommendation(String flag) {
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("flag", flag);
        String problemStatement = TextBuilder.buildText(GC_THREAD_PROBLEM_STATEMENT, inputMap);
        return new Recommendation(problemStatement, null);
    }

    public static Recommendation compressedOOps(HttpServletRequest request) {
        String msg = USE_COMPRESSED_OOPS_PREFIX + ReportURL.ycParam(request) + USE_COMPRESSED_OOPS_SUFFIX;
        return new Recommendation(msg, null);
    }

    public static Recommendation gcLogFileRotation(HttpServletRequest request) {
        String msg = USE_GCLOG_FILE_ROTATION_PREFIX + ReportURL.ycParam(request) + USE_GCLOG_FILE_ROTATION_SUFFIX;
        return new Recommendation(msg, null);
    }

    public static Recommendation cmsDeprecated(HttpServletRequest request) {
        String msg = CMS_DEPRECATED_PREFIX + ReportURL.ycParam(request) + CMS_DEPRECATED_SUFFIX;
        return new Recommendation(msg, null);
    }

    /**
     * One instance is built at class load and shared. Its text has no link, so it needs no
     * request.
     */
    public static final Recommendation G1_GEN_CONFIGURED = new Recommendation("It looks like you have explicitly configured Young Gen/Old Gen/Survivor size. In G1 GC algorithm it's advised not to explicitly configure Young or Old generation or Survivor sizes. G1 GC will perform better if you let it make the runtime decisions on the generational heap sizes. Note: However you are welcome to configure perm Gen or Metaspace in G1.", null);

    public static final String IMPORTANT_G1_ARGUMENTS_PREFIX = "This application is using the G1 GC algorithm. If you are looking to tune G1 GC performance even further, here are the <a href='./gc-recommendations/important-g1-gc-arguments.jsp?";
    public static final String IMPORTANT_G1_ARGUMENTS_SUFFIX = "' target='_blank'><u>important G1 GC algorithm related JVM arguments</u></a>";

    public static final String INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS_PREFIX = "It looks like your application's Initial heap size and Max heap size is set to different values. Setting initial and Max heap size to same value has potential to improve your application's availability, performance and startup time. See <a href='./gc-recommendations/benefits-of-setting-initial-and-maximum-memory-size.jsp?";
    public static final String INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS_SUFFIX = "' target='_blank'><u>details here</u></a>";

    /**
     * Joins the G1 arguments prefix, the request's parameter and the suffix into a single linked
     * message.
     */
    public static Recommendation importantG1arguments(HttpServletRequest request) {
        String msg = IMPORTANT_G1_ARGUMENTS_PREFIX + ReportURL.ycParam(request) + IMPORTANT_G1_ARGUMENTS_SUFFIX;
        return new Recommendation(msg, null);
    }

    /**
     * Links to the page on setting initial and max heap to the same value, using the same join as
     * the other linked messages.
     */
    public static Recommendation initialMaxHeapsize(HttpServletRequest request) {
        String msg = INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS_PREFIX + ReportURL.ycParam(request) + INITIAL_MAX_HEAP_SIZE_SAME_BENEFITS_SUFFIX;
        return new Recommendation(msg, null);
    }

}
