/*
 * Parses a JDK 8 G1 log through the orchestrator. Each step of a multi-line G1 pause or cycle must
 * become one event, of the expected subtype and in log order. A second test checks the static size
 * helpers that convert G1 size strings to KB.
 */
package com.renvalor.diamondgc.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventSubType;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * JDK 8 G1 logs (multi-line pauses) through the orchestrator.
 */
class G1GCParserTest {

	@Test
	void everyG1StepBecomesOneEvent() {
		GCLog gcLog = GCLogs.parse("g1-jdk8.log");
		assertTrue(gcLog.isG1GCLog());
		assertEquals(GCParserType.G1GCParser, gcLog.getParserType());
		// The subtypes in log order: young pause, initial mark, the three concurrent and remark
		// steps, cleanup, mixed, then Full GC.
		List<GCEventSubType> subTypes = gcLog.getGcEvents().stream().map(GCEvent::getGCEventSubType).collect(Collectors.toList());
		assertEquals(List.of(GCEventSubType.YOUNG_GC, GCEventSubType.INITIAL_MARK, GCEventSubType.G1_CONCURRENT_REGION_SCAN,
				GCEventSubType.G1_CONCURRENT_MARK, GCEventSubType.G1_REMARK, GCEventSubType.CLEANUP, GCEventSubType.MIXED_GC,
				GCEventSubType.FULL_GC), subTypes);

		GCEvent young = GCLogs.event(gcLog, 0);
		assertEquals(24576L, young.getOverallSize().getStartHeapSize());
		assertEquals(4096L, young.getOverallSize().getEndHeapSize());
		assertEquals(262144L, young.getOverallSize().getAllocatedSize());
		assertEquals(3072L, young.getYoungGenSize().getEndHeapSize());
		assertEquals(0.006192f, young.getGcTime().getSTWTime(), 1e-6);
		assertEquals(List.of("G1_EVACUATION_PAUSE"), young.getGCCauseTypes());
		assertEquals(List.of("G1_HUMONGOUS_ALLOCATION"), GCLogs.event(gcLog, 1).getGCCauseTypes());

		// The concurrent mark has 0.014 s of concurrent time and adds nothing to stop-the-world
		// time.
		GCEvent mark = GCLogs.event(gcLog, 3);
		assertEquals(0.014f, mark.getGcTime().getConcurrentTime(), 1e-6);
		assertEquals(0f, mark.getGcTime().getSTWTime(), 1e-6);

		GCEvent full = GCLogs.event(gcLog, 7);
		assertEquals(GCEventType.FULL, full.getGcEventType());
		assertEquals(261120L, full.getOverallSize().getStartHeapSize());
		assertEquals(102400L, full.getOverallSize().getEndHeapSize());
		assertEquals(0.2f, full.getGcTime().getRealTime(), 1e-6);
		assertEquals(List.of("FULL_GC_ALLOCATION_FAILURE"), full.getGCCauseTypes());
	}

	@Test
	void sizeHelpers() {
		// Megabytes are multiplied by 1024: 378 gives 387072 KB, 381 gives 390144 KB and 512 gives
		// 524288 KB.
		EventHeapSize size = G1GCParser.parseGenSizeString("378M->381M(512M)");
		assertEquals(387072L, size.getStartHeapSize());
		assertEquals(390144L, size.getEndHeapSize());
		assertEquals(524288L, size.getAllocatedSize());
		// A percentage after a size is skipped, so 14M still reads as 14336 KB; a string with no
		// size returns null.
		assertEquals(14336L, G1GCParser.parseGenSizeString("14M(1%)->4M(0%)").getStartHeapSize());
		assertNull(G1GCParser.parseGenSizeString("no size here"));
		// 12M and 47MB scale by 1024, and 3072.0K stays 3072 KB.
		assertEquals(12288L, G1GCParser.getProcessedSizeInKB("12M"));
		assertEquals(48128L, G1GCParser.getProcessedSizeInKB("47MB"));
		assertEquals(3072L, G1GCParser.getProcessedSizeInKB("3072.0K"));
	}
}
