/*
 * Builds known objects in static Holder fields, parks a named daemon thread, and dumps this JVM's
 * live heap. It then reads the dump with Main.readDump and analyses it with Main.analyzeDump once
 * in @BeforeAll. Tests check what the reader finds in the Heap and what HeapStats, ReportGenerator
 * and the command line make of it; two tests start child JVMs to dump heaps with another pointer
 * size or with mostly wasted memory. heap, heapStats and flags are shared across tests, and the
 * Heap is closed after all of them. JField's reference size is global, so a test reading another
 * dump must restore it to the shared heap's value.
 */
package com.renvalor.heaphero.superpower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.reporter.StatisticsHTMLBuilder;
import com.renvalor.heaphero.superpower.collections.CID;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JField;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JThread;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dumps this JVM's heap with objects the test knows, then reads, analyses and reports on it the way
 * the command line does.
 */
class HeapDumpAnalysisTest {

	static final String DUP = "sp-dup-value-xyz";
	static final String THREAD_NAME = "sp-parked-thread";

	/** Kept reachable from statics while the dump is taken. */
	static class Holder {
		/**
		 * Static fields keep the objects live through the dump and let staticValue find them by
		 * name in the Heap.
		 */
		static Object[] needles;
		static List<Object> dups;
		static Integer[] boxed;
		static List<Map<String, String>> emptyMaps;
		static Map<String, String> skipList;
	}

	@TempDir
	static Path dir;
	static File dumpFile;
	static Flags flags;
	static Heap heap;
	static HeapStats heapStats;

	@BeforeAll
	static void dumpAndAnalyse() throws Exception {
		Holder.needles = new Object[777];
		for (int i = 0; i < Holder.needles.length; i++) {
			// Concatenating with a non-constant i makes 777 distinct strings, "needle-0" to
			// "needle-776".
			Holder.needles[i] = "needle-" + i;
		}
		Holder.dups = new ArrayList<>();
		for (int i = 0; i < 300; i++) {
			// Copying the chars gives 300 distinct strings with equal contents.
			Holder.dups.add(new String(DUP.toCharArray()));
		}
		Holder.boxed = new Integer[3000];
		for (int i = 0; i < Holder.boxed.length; i++) {
			// Values from 100,000 lie outside Integer's default cache of -128 to 127, so each
			// element is its own object.
			Holder.boxed[i] = Integer.valueOf(100_000 + i);
		}
		Holder.emptyMaps = new ArrayList<>();
		for (int i = 0; i < 200; i++) {
			Holder.emptyMaps.add(new HashMap<>());
		}
		Holder.skipList = new ConcurrentSkipListMap<>();
		for (int i = 0; i < 5; i++) {
			Holder.skipList.put("k" + i, "v" + i);
		}
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch parked = new CountDownLatch(1);
		// The thread signals parked, then blocks on release until the dump is taken.
		Thread t = new Thread(() -> {
			parked.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, THREAD_NAME);
		// A daemon thread, so the JVM can exit even if the thread is never released.
		t.setDaemon(true);
		t.start();
		// parked only proves the thread started running; the 100 ms sleep gives it time to block
		// in await, so the dump shows it waiting.
		parked.await();
		Thread.sleep(100);

		dumpFile = dir.resolve("test.hprof").toFile();
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(dumpFile.getPath(), true);
		// Released only after the dump file has been written.
		release.countDown();

		flags = new Flags(Main.VERSION, true);
		heap = Main.readDump(dumpFile, flags);
		heapStats = Main.analyzeDump(heap, flags);
	}

	@AfterAll
	static void close() {
		// heap stays null if setup failed before reading, so close is skipped.
		if (heap != null) {
			heap.close();
		}
	}

	@Test
	void readsTheObjectArrayAndItsStrings() {
		JObjectArray needles = (JObjectArray) staticValue(Holder.class.getName(), "needles");
		assertEquals(777, needles.length);
		JHeapObject[] els = needles.readElements();
		// Element 776 is the last one, which checks the array length and the string reader at both
		// ends.
		assertEquals("needle-0", heap.stringReader.readString((JObject) els[0]));
		assertEquals("needle-776", heap.stringReader.readString((JObject) els[776]));
	}

	@Test
	void findsTheParkedThreadWithNameDaemonFlagAndStack() {
		JThread parked = heap.threadStacksTable.values().stream()
				.filter(th -> THREAD_NAME.equals(th.getNameAndDaemon(heap).el0))
				.findFirst().orElseThrow();
		// el1 is the daemon flag, true because the thread was made a daemon.
		assertTrue(parked.getNameAndDaemon(heap).el1);
		assertTrue(parked.stackTrace.length > 0);
		// The thread's body compiles to a synthetic lambda method named after dumpAndAnalyse,
		// which must appear on its stack.
		assertTrue(java.util.Arrays.stream(parked.stackTrace).anyMatch(f -> f.methodName.contains("lambda$dumpAndAnalyse")),
				java.util.Arrays.toString(parked.stackTrace));
	}

	@Test
	void analysisFindsDuplicateStrings() {
		assertSame(flags, heapStats.flags);
		DupStringStats.DupString dup = heapStats.dupStrings.dupStrings.stream()
				.filter(d -> DUP.equals(heap.stringReader.readString((JObject) heap.getObjectForObjTableIdx(d.objIdxInObjTable))))
				.findFirst().orElseThrow();
		// At least 300, because the constant itself and any other copies in the JVM add to the
		// count.
		assertTrue(dup.nInstances >= 300, "instances: " + dup.nInstances);
	}

	@Test
	void readsTheEntriesOfPropertiesAndSkipListMaps() {
		assertEquals(System.getProperty("java.version"), heapStats.getSystemProperties().get("java.version"));
		JObject skipList = (JObject) staticValue(Holder.class.getName(), "skipList");
		CID cid = heapStats.collDescriptors.getCollInstanceDesc(skipList, skipList.readFields());
		// Five put calls give five entries.
		assertEquals(5, cid.numElements());
	}

	@Test
	void reportKeepsEachRootWithinTheHeapTotal() {
		String report = new ReportGenerator(heapStats, flags).generateReport();
		assertTrue(report.contains(DUP));
		for (ObjTreeNode.GCRoot root : heapStats.sortedAggrRoots) {
			// A root's retained memory may never exceed the total object size.
			assertTrue(root.getRetainedMemForAllGens() <= heapStats.totalObjSize(), root.getName(heap, JFormatter.noFormat()));
		}
	}

	@Test
	void commandLineWritesTheReportFile() throws Exception {
		File report = dir.resolve("report.html").toFile();
		// Sets min_reported_percent to 0.5; the dump and report paths follow the options.
		Main.main(new String[] { "-min_reported_percent", "0.5", dumpFile.getPath(), report.getPath() });
		String html = Files.readString(report.toPath(), StandardCharsets.UTF_8);
		assertTrue(html.contains("report for " + dumpFile.getName()));
		assertTrue(html.contains(DUP));
		assertTrue(html.contains(THREAD_NAME));
	}

	/** Dumps its own heap to args[0]; run in a JVM with other options than this one. */
	public static class DumpSelf {
		public static void main(String[] args) throws Exception {
			ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[0], true);
		}
	}

	@Test
	void findsEightBytePointersWithCompressedClassPointersOnly() throws Exception {
		File nocoops = dir.resolve("nocoops.hprof").toFile();
		// -XX:-UseCompressedOops makes the child use 8-byte references while class pointers stay
		// compressed, so the reader must find pointer size 8 and a 12-byte object header.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-XX:-UseCompressedOops",
				"-cp", System.getProperty("java.class.path"), DumpSelf.class.getName(), nocoops.getPath())
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		Heap h = Main.readDump(nocoops, new Flags(Main.VERSION, true));
		try {
			assertEquals(8, h.pointerSize);
			assertEquals(12, h.objHeaderSize);
		} finally {
			h.close();
			// the reference size is global: give it back to the heap the other tests use
			JField.setReferenceFieldSize(heap.pointerSize);
		}
	}

	/** Dumps to args[0] a heap mostly of equal zero-filled arrays (duplicate and empty), with duplicate strings. */
	public static class DumpWaste {
		/**
		 * The 4000 slots alternate between 2000 zero-filled byte[4096] arrays and 2000 copies of
		 * DUP. The arrays, 8,192,000 bytes in all, are equal to each other and empty.
		 */
		static Object[] kept = new Object[4000];

		public static void main(String[] args) throws Exception {
			for (int i = 0; i < kept.length; i++) {
				kept[i] = i % 2 == 0 ? new byte[4096] : new String(DUP.toCharArray());
			}
			DumpSelf.main(args);
		}
	}

	@Test
	void wastedMemoryCountsEachByteOnce() throws Exception {
		File waste = dir.resolve("waste.hprof").toFile();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), DumpWaste.class.getName(), waste.getPath())
				.inheritIO().start();
		assertEquals(0, p.waitFor());
		Flags f = new Flags(Main.VERSION, true);
		Heap h = Main.readDump(waste, f);
		try {
			HeapStats hs = Main.analyzeDump(h, f);
			StatisticsHTMLBuilder stats = new StatisticsHTMLBuilder(hs, new ReportGenerator(hs, f));
			// Duplicate strings must show a nonzero overhead. The wasted memory total must stay
			// within the heap total, even where an array counts as both duplicate and empty.
			assertTrue(hs.dupStrings.dupStringsOvhd > 0);
			assertTrue(stats.wastedMemoryBytes() <= hs.totalObjSize(), stats.wastedMemory());
		} finally {
			h.close();
		}
	}

	private static JHeapObject staticValue(String className, String fieldName) {
		JClass clazz = heap.getClassForName(className);
		// Fields and their values share an index, so position i of getStaticFieldValues is the
		// value of field i.
		JField[] fields = clazz.getStaticFields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].name.equals(fieldName)) {
				return (JHeapObject) clazz.getStaticFieldValues()[i];
			}
		}
		// Reached only when no static field has the name.
		throw new AssertionError("no static " + fieldName);
	}
}
