/*
 * Parses non-HotSpot logs through the orchestrator and checks what each format yields. It covers
 * IBM J9 gencon and older layouts, Azul Zing and jstat samples. For jstat it also checks totals
 * derived from differences between samples. Finally it tests UniqueCMSParser.untangle directly on
 * CMS lines where one record is written inside another.
 */
package com.renvalor.diamondgc.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * IBM J9 (new and old layouts), Azul Zing and jstat samples through the orchestrator, and interleaved CMS records.
 */
class OtherFormatsParserTest {

	@Test
	void ibmScavengeAndGlobal() {
		// A gencon scavenge becomes a young event and a global collection a Full GC.
		GCLog gcLog = GCLogs.parse("ibm-gencon.log");
		assertTrue(gcLog.isIBMGCLog());
		assertEquals(2, gcLog.getGcEvents().size());
		GCEvent scavenge = GCLogs.event(gcLog, 0);
		assertEquals(GCEventType.YOUNG, scavenge.getGcEventType());
		assertEquals(1024L, scavenge.getOverallSize().getStartHeapSize());
		assertEquals(512L, scavenge.getOverallSize().getEndHeapSize());
		assertEquals(1024L, scavenge.getYoungGenSize().getStartHeapSize());
		assertEquals(256L, scavenge.getYoungGenSize().getEndHeapSize());
		// The IBM pause, 1.285 ms, is stored as 0.001285 s.
		assertEquals(0.001285f, scavenge.getGcTime().getRealTime(), 1e-7);
		assertEquals(List.of("ALLOCATION_FAILURE"), scavenge.getGCCauseTypes());
		GCEvent global = GCLogs.event(gcLog, 1);
		assertEquals(GCEventType.FULL, global.getGcEventType());
		assertEquals(List.of("SYSTEM_GC"), global.getGCCauseTypes());
		assertEquals(2048L, global.getOverallSize().getStartHeapSize());
		assertEquals(256L, global.getOverallSize().getEndHeapSize());
	}

	@Test
	void ibmOldLayout() {
		GCLog gcLog = GCLogs.parse("ibm-old.log");
		assertTrue(gcLog.isIBMOldGCLog());
		assertEquals(2, gcLog.getGcEvents().size());
		// In the older layout, an allocation-failure collection counts as young.
		GCEvent af = GCLogs.event(gcLog, 0);
		assertEquals(GCEventType.YOUNG, af.getGcEventType());
		assertEquals(1024L, af.getYoungGenSize().getStartHeapSize());
		assertEquals(206L, af.getYoungGenSize().getEndHeapSize());
		assertEquals(0.0025f, af.getGcTime().getRealTime(), 1e-7);
		GCEvent sys = GCLogs.event(gcLog, 1);
		assertEquals(GCEventType.FULL, sys.getGcEventType());
		assertEquals(List.of("SYSTEM_GC"), sys.getGCCauseTypes());
		assertEquals(2048L, sys.getOldGenSize().getStartHeapSize());
		assertEquals(512L, sys.getOldGenSize().getEndHeapSize());
	}

	@Test
	void zingPausesAreTheOnlyStopTheWorldTime() {
		GCLog gcLog = GCLogs.parse("zing.log");
		assertEquals(GCParserType.ZingGCParser, gcLog.getParserType());
		assertEquals(3, gcLog.getGcEvents().size());
		GCEvent first = GCLogs.event(gcLog, 0);
		assertEquals(1048576L, first.getOverallSize().getStartHeapSize());
		assertEquals(524288L, first.getOverallSize().getEndHeapSize());
		assertEquals(0.2345f, first.getGcTime().getRealTime(), 1e-6);
		// Zing's real time of 0.2345 s covers the whole collection, but only its 0.0006 s pause
		// counts as stop-the-world.
		assertEquals(0.0006f, first.getGcTime().getSTWTime(), 1e-7);
		GCEvent old = GCLogs.event(gcLog, 2);
		assertEquals(GCEventType.FULL, old.getGcEventType());
		assertEquals(List.of("SYSTEM_GC"), old.getGCCauseTypes());
	}

	@Test
	void jstatSamples() {
		GCLog gcLog = GCLogs.parse("jstat-gc.txt");
		assertEquals(GCParserType.JStatParser, gcLog.getParserType());
		assertEquals(5, gcLog.getJstatMetrics().getSamples().size());
		// YGCT grew from 0.032 to 0.220 over YGC 8 -> 114 and CGC 2 -> 22.
		assertEquals(0.192f, gcLog.getJstatMetrics().computeTotalGCTime(), 1e-4);
		// The count adds the growth of both counters: (114 - 8) young plus (22 - 2) concurrent is
		// 126.
		assertEquals(126f, gcLog.getJstatMetrics().computeTotalGCCount(), 1e-4);
		// Five samples give four events, one for each pair of adjacent samples.
		assertEquals(4, gcLog.getGcEvents().size());
		GCEvent first = GCLogs.event(gcLog, 0);
		assertEquals(GCEventType.YOUNG, first.getGcEventType());
		assertEquals(0.018f, first.getGcTime().getRealTime(), 1e-4);
		assertEquals(31621L, first.getOldGenSize().getStartHeapSize());
		assertEquals(17918L, first.getOldGenSize().getEndHeapSize());
	}

	/** A CMS concurrent record written inside a ParNew record gets a line of its own; a standalone one stays whole. */
	@Test
	void interleavedCmsRecordsAreUntangled() {
		String concurrent = "12.350: [CMS-concurrent-abortable-preclean: 0.010/0.020 secs] [Times: user=0.01 sys=0.00, real=0.02 secs]";
		String standalone = "13.000: [CMS-concurrent-mark: 0.100/0.200 secs] [Times: user=0.10 sys=0.00, real=0.20 secs]";
		// The concurrent record cut out of the ParNew line comes first, then the rest of the
		// ParNew line, and the standalone record follows unchanged.
		assertEquals(List.of(concurrent, "12.345: [GC (Allocation Failure) 12.345: [ParNew", standalone),
				UniqueCMSParser.untangle(List.of("12.345: [GC (Allocation Failure) 12.345: [ParNew" + concurrent, standalone)));
	}
}
