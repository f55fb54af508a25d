package com.renvalor.heaphero.api;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.heaphero.entity.web.ReportResponse;

import java.util.List;

/**
 * Sets the API answer's figures from the report scraped out of Eclipse MAT's reports.
 */
public class JsonBuilderMat {

	/**
	 * Heap size and counts from the report's statistics, MAT's top components as the large
	 * objects, and whether MAT found a leak suspect.
	 */
	public static void build(ReportResponse report, List<ObjectType> largeObjects, ProblemPrinter rcaReport,
			HeapHeroJSONResponse apiResponse) {
		apiResponse.setTotalSize(report.heapStatsResponse.totalCount);
		apiResponse.setObjectCount(report.heapStatsResponse.objectCount);
		apiResponse.setClassCount(report.heapStatsResponse.classCount);
		apiResponse.setLargeObjects(largeObjects);
		apiResponse.setIsProblem(!rcaReport.getProblemCountMap().isEmpty() || !rcaReport.getWarningCountMap().isEmpty());
	}
}
