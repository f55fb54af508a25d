/*
 * Orders analysis patterns for display: patterns with recorded problems come first, then patterns
 * with warnings, then every other applied pattern. The two single-argument build overloads take
 * the ProblemPrinter and the applied-pattern list out of a single-dump or multi-dump result and
 * pass them to the three-argument build. That method reads pattern sets out of the printer's
 * problem and warning maps through the static filter helpers. A LinkedHashSet keeps first-seen
 * order and drops repeats, so a pattern that is both a problem and a warning appears once, in its
 * problem position.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.Problem;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.Result;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DisplayOrderBuilder {
    private static final Logger s_logger = LogManager.getLogger(DisplayOrderBuilder.class);

    public List<Pattern> build(MultiDumpAnalysisResult multiDumpAnalysisResult) {
        return build(multiDumpAnalysisResult.getComparativeHtmlContent().pc, multiDumpAnalysisResult.getAllAppliedPatterns());
    }

    public List<Pattern> build(AnalysisResult analysisResult) {
        return build(analysisResult.getHtmlContent().pc, analysisResult.getAllAppliedPatterns());
    }

    public List<Pattern> build(ProblemPrinter pc, List<Pattern> appliedPatterns) {
        try{
            List<Pattern> allPatterns = appliedPatterns;
            // With no problems and no warnings, the applied list is returned as is, without making
            // a copy.
            if(pc.getProblemCountMap().isEmpty() && pc.getWarningCountMap().isEmpty()){
                return allPatterns;
            }
            List<Pattern> displayOrder = new ArrayList<Pattern>();

            Set<Pattern> seriousProblems = filterSeriousPatterns(pc);
            Set<Pattern> warningProblems = filterWarningPatterns(pc);

            // Merging the warnings into the problem set keeps the problem entries first, and a
            // warning pattern already present keeps its earlier slot. Example: applied [A,B,C,D],
            // problems {B} and warnings {D,B} give [B,D] here and [B,D,A,C] in the end.
            seriousProblems.addAll(warningProblems);
            displayOrder.addAll(seriousProblems);


            // let's remove it from all list so we do not have repetition
            for(Pattern patternWithProblem : displayOrder){
                // This removes entries from the list passed in, so the caller's applied-pattern
                // list loses the patterns already placed above.
                allPatterns.remove(patternWithProblem);
            }

            displayOrder.addAll(allPatterns);
            return displayOrder;
        } catch (Exception e) {
            s_logger.error("Building Display order failed: " + ExceptionUtil.getDetails(e));
            return appliedPatterns;
        }
    }

    public static Set<Pattern> filterSeriousPatterns(ProblemPrinter pc){
        return filterPatterns(pc.getProblemCountMap());
    }

    public static Set<Pattern> filterWarningPatterns(ProblemPrinter pc){
        return filterPatterns(pc.getWarningCountMap());
    }

    public static Set<Pattern> filterPatterns(Map<Pattern.Effect, List<ProblemCountDescription>> problemCountMap){
        Set<Pattern> filteredSet = new LinkedHashSet<Pattern>();

        if(problemCountMap.isEmpty()){
            return filteredSet;
        }

        for(Iterator<Pattern.Effect> iterator = problemCountMap.keySet().iterator(); iterator.hasNext();){
            Pattern.Effect effect = iterator.next();
            List<ProblemCountDescription> pcDescriptions = problemCountMap.get(effect);
            for (ProblemCountDescription problemCountDescription : pcDescriptions) {
                filteredSet.add(problemCountDescription.getPattern());
            }

        }
        return filteredSet;
    }

    /**
     * Keeps, in input order, the pattern of each problem whose result is the same reference as the
     * given one. A null or empty list gives an empty list, and repeated patterns stay repeated.
     */
    public static List<Pattern> filterPatterns(List<Problem> problems, Result result){
        List<Pattern> filteredList = new ArrayList<Pattern>();
        if (problems == null || problems.size() == 0) {
            return filteredList;
        }
        for(Problem problem: problems){
            if(problem.getResult() == result){
                Pattern pattern = problem.getPattern();
                filteredList.add(pattern);
            }
        }
        return filteredList;
    }
}
