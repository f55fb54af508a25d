/*
 * Builds netstat results in memory with the result helper and feeds them to NetstatComparator. It
 * also feeds disk lists to StorageComparator. Both comparisons must give one row for each key
 * found on either side, with a null cell for the side that lacks it.
 */
package com.renvalor.ycrash.comparator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Comparing the netstat and disk results of a baseline and a benchmark incident.
 */
class NetstatComparatorTest {

	/**
	 * Adds times to the host's count, the state's count and the host-state pair's count, so all
	 * three maps agree.
	 */
	private static NetstatAnalysisResult result(String host, String state, int times) {
		NetstatAnalysisResult result = new NetstatAnalysisResult();
		for (int i = 0; i < times; i++) {
			result.incrementHost(host);
			result.incrementTCPState(state);
			result.incrementHostState(new HostState(host, state));
		}
		return result;
	}

	@Test
	void everyKeyOfEitherSideGetsARow() {
		// The baseline has one host ESTABLISHED twice. It also has one host-state pair for a
		// second host that appears in no other map.
		NetstatAnalysisResult baseline = result("10.0.0.1", "ESTABLISHED", 2);
		baseline.incrementHostState(new HostState("10.0.0.2", "ESTABLISHED"));
		NetstatAnalysisResult benchmark = result("10.0.0.3", "TIME_WAIT", 1);

		CompareReportNetstat report = new CompareReportNetstat();
		NetstatComparator.compareHosts(report, baseline, benchmark);
		NetstatComparator.compareTCPStates(report, baseline, benchmark);
		NetstatComparator.compareMap(report, baseline.getHostStates(), benchmark.getHostStates());

		CompareData host = report.getHosts().get("10.0.0.1");
		assertEquals(2, host.getBaseline());
		assertNull(host.getBenchmark());
		assertEquals(1, report.getTcpStates().get("TIME_WAIT").getBenchmark());
		assertEquals(3, report.getHostStates().size());                      // two baseline keys and one benchmark key
		assertEquals(1, report.getHostStates().get(new HostState("10.0.0.3", "TIME_WAIT")).getBenchmark());
	}

	@Test
	void disksArePairedByFileSystem() {
		// Disks are paired by filesystem, not by list order. The benchmark's second entry matches
		// the baseline's only disk and fills row 0. The unmatched /data disk becomes row 1 with a
		// null baseline.
		DFData root = new DFData("/dev/vda", 23f, 77f, "252.00gb", "/");
		DFData rootLater = new DFData("/dev/vda", 91f, 9f, "252.00gb", "/");
		DFData data = new DFData("/dev/vdb", 10f, 90f, "100.00gb", "/data");
		CompareTable table = StorageComparator.compare(List.of(root), List.of(data, rootLater));
		assertEquals(2, table.getRows().size());
		assertEquals(root, table.getRows().get(0).getData().getBaseline());
		assertEquals(rootLater, table.getRows().get(0).getData().getBenchmark());
		assertNull(table.getRows().get(1).getData().getBaseline());
	}
}
