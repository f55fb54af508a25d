/*
 * Parses JDK 8 HotSpot logs through the parser orchestrator and checks each event field by field.
 * The parallel and CMS logs come from test resources via GCLogs. The compact one-line format is
 * fed as literal lines. Sizes are in KB and times in seconds.
 */
package com.renvalor.diamondgc.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * JDK 8 HotSpot logs through the orchestrator's fallback to GCLineParser.
 */
class ClassicGCParserTest {

	@Test
	void parallelEventsSizesPausesAndCauses() {
		// The parallel log is handled by GCLineParser, the parser the orchestrator falls back to.
		GCLog gcLog = GCLogs.parse("classic-parallel.log");
		assertEquals(GCParserType.GCLineParser, gcLog.getParserType());
		assertEquals(5, gcLog.getGcEvents().size());

		GCEvent first = GCLogs.event(gcLog, 0);
		assertEquals(GCEventType.YOUNG, first.getGcEventType());
		assertEquals(65536L, first.getOverallSize().getStartHeapSize());
		assertEquals(12096L, first.getOverallSize().getEndHeapSize());
		// 251392 KB is 245.5 MB, the allocated heap the API test expects for this same log.
		assertEquals(251392L, first.getOverallSize().getAllocatedSize());
		assertEquals(10736L, first.getYoungGenSize().getEndHeapSize());
		// 0.0117256 s is the 11.7256 ms first pause in the API test's total.
		assertEquals(0.0117256f, first.getGcTime().getRealTime(), 1e-6);
		assertEquals(0.03f, first.getGcTime().getUserTime(), 1e-6);
		assertEquals(List.of("ALLOCATION_FAILURE"), first.getGCCauseTypes());

		// Index 3 is the first Full GC. Its old generation grows from 19784 to 21000 KB, and its
		// cause is the metaspace threshold.
		GCEvent full = GCLogs.event(gcLog, 3);
		assertEquals(GCEventType.FULL, full.getGcEventType());
		assertEquals(19784L, full.getOldGenSize().getStartHeapSize());
		assertEquals(21000L, full.getOldGenSize().getEndHeapSize());
		assertEquals(20480L, full.getMetaSpaceSize().getStartHeapSize());
		assertEquals(0.09f, full.getGcTime().getSTWTime(), 1e-6);
		assertEquals(List.of("METADATA_GC_THRESHOLD"), full.getGCCauseTypes());
		assertEquals(List.of("SYSTEM_GC"), GCLogs.event(gcLog, 4).getGCCauseTypes());

		// Two safepoint records are read alongside the GC events, kept in order.
		assertEquals(2, gcLog.getSafePoints().size());
		assertEquals(0.1202, gcLog.getSafePoints().get(1).getSafePointDuration(), 1e-9);
		assertTrue(gcLog.isMetaspaceUCCRPresent());
		assertNotNull(gcLog.getCommandLineFlags());
	}

	@Test
	void cmsCycleTenuringAndPromotionFailure() {
		GCLog gcLog = GCLogs.parse("classic-cms.log");
		assertTrue(gcLog.isCMSGCLog());
		assertEquals(3, gcLog.getGcEvents().size());

		GCEvent young = GCLogs.event(gcLog, 0);
		assertEquals(GCEventType.YOUNG, young.getGcEventType());
		assertEquals(34944L, young.getOverallSize().getStartHeapSize());
		assertEquals(12128L, young.getOverallSize().getEndHeapSize());
		// The tenuring distribution is stored on the log, not on the young event.
		assertEquals(1, gcLog.getTenuringDatas().size());
		assertEquals(4352f, gcLog.getTenuringDatas().get(0).getMaxTotalSizeInKb(), 0.01);

		GCEvent cycle = GCLogs.event(gcLog, 1);
		assertNotNull(cycle.getCmsDetail());
		assertNotNull(cycle.getCmsDetail().getConcurrentReset());
		// Stop-the-world time of a CMS cycle is initial mark plus final remark.
		assertEquals(0.0042f, cycle.getGcTime().getSTWTime(), 1e-6);
		assertEquals(80533L, cycle.getOverallSize().getEndHeapSize());

		// Index 2, a failed promotion, becomes a Full GC carrying both the allocation and
		// promotion failure causes, in that order.
		GCEvent promotionFailed = GCLogs.event(gcLog, 2);
		assertEquals(GCEventType.FULL, promotionFailed.getGcEventType());
		assertEquals(80000L, promotionFailed.getOldGenSize().getStartHeapSize());
		assertEquals(60000L, promotionFailed.getOldGenSize().getEndHeapSize());
		assertEquals(Arrays.asList("ALLOCATION_FAILURE", "PROMOTION_FAILURE"), promotionFailed.getGCCauseTypes());
	}

	@Test
	void compactFormatReadsYoungEventsAndUnitlessSizes() {
		// One compact young-collection line and one old-collection line. Their sizes carry no unit
		// and are read as KB.
		List<String> lines = Arrays.asList(
				"19.515 YC 39152->4984 (745472KB), 0.0521168 secs 1911196->1885710 (8313808KB), prom 1884512KB, rec 1L, sov 0.0 ms, @ 19.471-19.523, 0.0052483 cpu/wll, 0.0000000 cpu",
				"145.551 OC 1381480->1007572 (2330624KB), 5.46 s, 5.46 s sum of pauses 4538 ms, CM: markDir 0.319 ms, 1381480(2330752)->1234271(2330752) 3281.706 ms, @ 2.319-2.775 145.016-145.563, 572 MarkStack Ovfl, 0.0000000 mdoio, 0.48 conc");
		// The lines go straight to the orchestrator, with no resource file.
		GCLog gcLog = new DiamondGCParserOrchestrator().parse(lines);
		assertEquals(2, gcLog.getGcEvents().size());
		GCEvent young = GCLogs.event(gcLog, 0);
		assertEquals(GCEventType.YOUNG, young.getGcEventType());
		assertEquals(39152L, young.getOverallSize().getStartHeapSize());
		assertEquals(4984L, young.getOverallSize().getEndHeapSize());
		assertEquals(0.0521168f, young.getGcTime().getRealTime(), 1e-6);
		// The old collection's stop-the-world time is its 4538 ms sum of pauses, 4.538 s, rather
		// than its 5.46 s length.
		assertEquals(4.538f, GCLogs.event(gcLog, 1).getGcTime().getSTWTime(), 1e-5);
	}
}
