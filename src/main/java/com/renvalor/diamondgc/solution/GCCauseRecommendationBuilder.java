package com.renvalor.diamondgc.solution;

/**
 * Recommendation based on the GC cause type.
 *
 */
public class GCCauseRecommendationBuilder {
}
