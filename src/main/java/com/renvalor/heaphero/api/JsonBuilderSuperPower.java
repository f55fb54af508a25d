package com.renvalor.heaphero.api;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;

import org.jsoup.Jsoup;

/**
 * Sets the API answer's top-level figures from the superpower report's builders.
 */
public class JsonBuilderSuperPower {

	/**
	 * Heap size and counts, the memory the reported problems waste, the heap size advice (as
	 * text) and whether any problem was found.
	 */
	public static void build(HeapHTMLBuilders builders, ProblemPrinter rcaReport, HeapHeroJSONResponse apiResponse) {
		apiResponse.setTotalSize(builders.statsHB.heapSize());
		apiResponse.setObjectCount(builders.statsHB.objectCount());
		apiResponse.setClassCount(builders.statsHB.classCount());
		apiResponse.setThreadCount(JsonBuilderSuper.getThreadCount(builders));

		long wasted = builders.statsHB.wastedMemoryBytes();
		apiResponse.setWastedMemorySize(BytesFormatter.toStringInputInBytes(wasted));
		apiResponse.setWastedMemoryPercentage(builders.generator.f.percentText("<", wasted));
		apiResponse.setWastedMemory(builders.statsHB.wastedMemory());
		apiResponse.setHeapSizeRecommendation(Jsoup.parse(builders.statsHB.heapSizeConfig()).text());
		apiResponse.setIsProblem(!rcaReport.getProblemCountMap().isEmpty() || !rcaReport.getWarningCountMap().isEmpty());
	}
}
