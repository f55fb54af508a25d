/*
 * Builds the HTML reference-chain tables for seven heap problem categories, each exposed as an
 * is/build pair that maps a ProblemKind onto a ProblemType. The is method fetches bad object
 * clusters from the inherited heap stats, turns them into reference chains through
 * InefficientTypeHelper and caches them in summariesMap. The build method later reads that cache
 * to render the table, so the is method must run first for the same type. Static helpers convert
 * bad-container labels to enum values and to readable phrases.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.ProblemKind;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class OnewayReferenceChainHTMLBuilder extends BaseHTMLBuilder {
    public OnewayReferenceChainHTMLBuilder() {

    }

    public OnewayReferenceChainHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    /**
     * Per-builder cache keyed by ProblemType; a later successful is call for the same type
     * replaces the entry, while a failed one leaves any earlier entry in place.
     */
    public Map<ProblemType, List<ReferenceChain>> summariesMap = new HashMap<ProblemType, List<ReferenceChain>>();

    public boolean isDuplicateStringsReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.DUP_STRINGS, ProblemType.DUPLICATE_STRINGS);
    }

    public String buildDuplicateStringsReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.DUP_STRINGS, ProblemType.DUPLICATE_STRINGS, tableId, request);
    }

    public boolean isDuplicateObjectsReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.DUP_OTHER_OBJECTS, ProblemType.DUPLICATE_OBJECTS);
    }

    public String buildDuplicateObjectsReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.DUP_OTHER_OBJECTS, ProblemType.DUPLICATE_OBJECTS, tableId, request);
    }

    public boolean isDuplicatePrimitiveArraysReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.DUP_PRIMITIVE_ARRAYS, ProblemType.DUPLICATE_PRIMITIVE_ARRAYS);
    }

    public String buildDuplicatePrimitiveArraysReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.DUP_PRIMITIVE_ARRAYS, ProblemType.DUPLICATE_PRIMITIVE_ARRAYS, tableId, request);
    }

    public boolean isInefficientCollectionReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.BAD_COLLECTIONS, ProblemType.INEFFICIENT_COLLECTIONS);
    }

    public String buildInefficientCollectionReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.BAD_COLLECTIONS, ProblemType.INEFFICIENT_COLLECTIONS, tableId, request);
    }

    public boolean isInefficientObjectArraysReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.BAD_OBJ_ARRAYS, ProblemType.INEFFICIENT_OBJ_ARRAYS);
    }

    public String buildInefficientObjectArraysReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.BAD_OBJ_ARRAYS, ProblemType.INEFFICIENT_OBJ_ARRAYS, tableId, request);
    }

    public boolean isInefficientPrimitiveArraysReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.BAD_PRIMITIVE_ARRAYS, ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS);
    }

    public String buildInefficientPrimitiveArraysReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.BAD_PRIMITIVE_ARRAYS, ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS, tableId, request);
    }

    public boolean isBoxedReferencesHistogram() {
        return isReferencesHistogram(ProblemKind.BOXED_NUMBERS, ProblemType.BOXED_NUMBERS);
    }

    public String buildBoxedReferencesHistogram(int tableId, HttpServletRequest request) {
        return buildReferencesHistogram(ProblemKind.BOXED_NUMBERS, ProblemType.BOXED_NUMBERS, tableId, request);
    }

    /**
     * True only when clusters exist and yield at least one reference chain; null or empty at
     * either stage, or any exception, gives false without touching the cache.
     */
    public boolean isReferencesHistogram(ProblemKind pk, ProblemType pt) {
        try {
            // memNums and f come from the report generator and are passed through unchanged.
            List<FinalObjCluster>[] clusters = hs.getBadObjectClusters(pk, generator.memNums,
                    generator.f);
            // A null or empty cluster array ends the check here, before any chain building.
            if (clusters == null || clusters.length <= 0) return Boolean.FALSE;

            final List<ReferenceChain> referenceChains = InefficientTypeHelper.buildReferenceChains(generator, hs, clusters, pt);
            if (referenceChains == null || referenceChains.size() == 0) return Boolean.FALSE;
            summariesMap.put(pt, referenceChains);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to isReferencesHistogram(): " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }


    /**
     * Trial installs get a purchase notice instead of the table, even when chains were cached.
     */
    public String buildReferencesHistogram(ProblemKind pk, ProblemType pt, int tableId, HttpServletRequest request) {
        try {
            if (AppOffering.isTrial()) {
                return "<p>To see this section, please purchase <a href=\"http://products.example/pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
            }

            // Reads the chains stored by the matching is call; if that call never succeeded for
            // pt, this lookup yields null.
            List<ReferenceChain> referenceChains = summariesMap.get(pt);
            // The table is wrapped in a div whose id carries tableId, so tableId 3 gives
            // readMoreReadLess3, and a three-column header row comes before the histogram rows.
            return new StringBuilder()
                    .append(String.format("<div id=\"readMoreReadLess%d\"><div class=\"table-responsive\"><table class=\"table table-bordered\">" +
                            "<tr><th>Object Tree</th><th>Percentage</th><th>size</th></tr>", tableId))
                    .append(InefficientTypeHelper.buildReferenceHistogram(referenceChains, pt, request))
                    .append("</table></div>")
                    .append("</div>")
                    .toString();
        } catch (Exception e) {
            s_logger.error("Failed to buildInefficientCollectionReferencesHistogram(): " + ExceptionUtil.getDetails(e));
            s_logger.error("Reference Histogram completed: " + pk);
            return "n/a";
        }
    }

    /**
     * Accepts either a short label (1-elem, 0-length, 1-length, trail-0s, sparse) or an enum name
     * in lower case, so small gives SMALL. The match is case-sensitive, so SMALL gives null, as
     * does any unknown string. A null argument throws on the first equals call.
     */
    public static ProblemKind.BadContainer getBadContainer(final String badContainerString) {
        if (badContainerString.equals("1-elem")) {
            return ProblemKind.BadContainer.SINGLE_ELEM;
        } else if (badContainerString.equals("0-length")) {
            return ProblemKind.BadContainer.LEN_ZERO;
        } else if (badContainerString.equals("1-length")) {
            return ProblemKind.BadContainer.LEN_ONE;
        } else if (badContainerString.equals("trail-0s")) {
            return ProblemKind.BadContainer.TRAIL_ZEROES;
        } else if (badContainerString.equals("sparse")) {
            return ProblemKind.BadContainer.SPARSE;
        }

        for (ProblemKind.BadContainer badContainer : ProblemKind.BadContainer.values()) {
            if (badContainer.name().toLowerCase().equals(badContainerString)) return badContainer;
        }

        return null;
    }

    /**
     * Chains the two conversions, so trail-0s gives TRAIL_ZEROES and then lot of 0s; an
     * unrecognised label gives the empty string.
     */
    public static String toDetailedSummaryString(final String badContainerString) {
        final ProblemKind.BadContainer badContainer = getBadContainer(badContainerString);
        return toTypeReferencePageString(badContainer);
    }

    /**
     * Phrases for the type reference page; constants without a case fall back to their lower-case
     * name, and null gives the empty string.
     */
    public static String toTypeReferencePageString(final ProblemKind.BadContainer badContainer) {
        if (badContainer == null) return "";

        switch (badContainer) {
            case SMALL:
                return "2 - 4 elements only";
            case EMPTY:
                return "no elements";

            case LEN_ZERO:
                return "declared with 0 length";
            case LEN_ONE:
                return "declared with 1 length";
            case TRAIL_ZEROES:
                return "lot of 0s";
            case SPARSE:
                return "half empty elements";
            case SINGLE_ELEM:
                return "1 element only";
            default:
                return badContainer.name().toLowerCase();
        }
    }

    /**
     * Same mapping as toTypeReferencePageString but worded to follow a noun, so the content-based
     * cases gain a leading contains while the two declared-length cases are identical.
     */
    public static String toHistogramSummaryString(final ProblemKind.BadContainer badContainer) {
        if (badContainer == null) return "";

        switch (badContainer) {
            case SMALL:
                return "contains 2 - 4 elements only";
            case EMPTY:
                return "contains no elements";

            case LEN_ZERO:
                return "declared with 0 length";
            case LEN_ONE:
                return "declared with 1 length";
            case TRAIL_ZEROES:
                return "contains lot of 0s";
            case SPARSE:
                return "contains half empty elements";
            case SINGLE_ELEM:
                return "contains 1 element only";
            default:
                return badContainer.name().toLowerCase();
        }
    }
}
