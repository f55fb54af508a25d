/*
 * Gathers every section of one heap report; all section objects are built eagerly, so code filling
 * the report can set their fields without null checks.
 */
package com.renvalor.heaphero.entity.web;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.parser.PowerBroker;

import java.util.List;
import java.util.Map;

public class ReportResponse {

    public HeapStatsResponse heapStatsResponse = new HeapStatsResponse();
    public LargeClassesResponse largeClassesResponse = new LargeClassesResponse();
    public LargeObjectsResponse largeObjectsResponse = new LargeObjectsResponse();
    public ObjectHeadersResponse objectHeadersResponse = new ObjectHeadersResponse();
    /**
     * Seven sections share the SectionResponse shape, each with its own detection flag and
     * histograms.
     */
    public SectionResponse dStrings = new SectionResponse();
    public SectionResponse dObjects = new SectionResponse();
    public SectionResponse dPrimitiveArrays = new SectionResponse();
    public SectionResponse iCollections = new SectionResponse();
    public SectionResponse iObjectArrays = new SectionResponse();
    public SectionResponse iPrimitiveArrays = new SectionResponse();
    public SectionResponse boxedNumbers = new SectionResponse();
    public FinalizationResponse finalizationResponse = new FinalizationResponse();
    public EverythingElseResponse ee = new EverythingElseResponse();

    public static final String EMPTY_STRING = "";
    /**
     * Unlike the sections above, these four stay null until assigned, so readers must check them.
     */
    public String problems;
    public PowerBroker.Type processor;
    public Map<ProblemType, List<ReferenceChain>> summariesMap;
    /**
     * Reuses the large-object shape, so its objectDetails map also stays null until
     * addObjectDetail runs.
     */
    public LargeObjectsResponse memLeakSuspects;
}
