/*
 * Parses netstat output into tables of rows and checks that NetstatAnalyzer counts TCP states,
 * protocols, foreign hosts and host-state pairs. It also covers the PID/Program name column and
 * host extraction from both address styles.
 */
package com.renvalor.ycrash.analyzer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.NetstatRow;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.parser.NetstatParser;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * netstat output → NetstatParser → NetstatAnalyzer.
 */
class NetstatAnalyzerTest {

	/** Real `netstat -an` of this machine, plus a udp row and two connections to a foreign host. */
	@Test
	void statesHostsAndProtocols() {
		NetstatData data = NetstatParser.parse(YCTestData.lines("netstat.txt"));
		List<NetstatRow> rows = data.getNetstatTables().get(0).getNetstatRows();
		// There are thirteen rows: twelve tcp and one udp, the udp one at index 10.
		assertEquals(13, rows.size());
		NetstatRow udp = rows.get(10);
		assertEquals("udp", udp.getProtocol());
		assertEquals("0.0.0.0:68", udp.getLocalAddress());
		// The null state keeps the udp row out of the state counts, whose 9 + 2 + 1 equal the 12
		// tcp rows.
		assertNull(udp.getState());

		NetstatAnalysisResult result = NetstatAnalyzer.analyze(data);
		assertEquals(9, result.getTcpStates().get("LISTEN"));
		assertEquals(2, result.getTcpStates().get("ESTABLISHED"));
		assertEquals(1, result.getTcpStates().get("TIME_WAIT"));
		assertEquals(12, result.getProtocols().get("tcp"));
		assertEquals(1, result.getProtocols().get("udp"));
		assertEquals(1, result.getHosts().size());                          // loopback and 0.0.0.0 are not foreign
		assertEquals(2, result.getHosts().get("93.184.216.34"));
		// A fresh HostState works as a lookup key, so keys compare by host and state; one of the
		// two connections to the foreign host is in TIME_WAIT.
		assertEquals(1, result.getHostStates().get(new HostState("93.184.216.34", "TIME_WAIT")));
	}

	@Test
	void pidOfNetstatPAndGoAgentRows() {
		// Rows come in two shapes: padded columns with Recv-Q and Send-Q, and a shorter row
		// without the queue columns. In both, the pid is read from the part before the slash.
		NetstatData data = NetstatParser.parse(List.of(
				"Proto Recv-Q Send-Q Local Address           Foreign Address         State       PID/Program name",
				"tcp        0      0 127.0.0.1:4369          0.0.0.0:*               LISTEN      3184/epmd",
				"tcp 10.0.0.5:52144 93.184.216.34:443 ESTABLISHED 4242/java",
				"udp        0      0 0.0.0.0:68              0.0.0.0:*                           612/dhclient"));
		List<NetstatRow> rows = data.getNetstatTables().get(0).getNetstatRows();
		assertEquals(3184, rows.get(0).getPid());
		assertEquals(4242, rows.get(1).getPid());
		assertEquals("ESTABLISHED", rows.get(1).getState());
		assertEquals(612, rows.get(2).getPid());                // udp rows have no state
	}

	@Test
	void bsdAddressesGiveHostWithoutPort() {
		// A BSD-style address ends in a dot and the port, a Linux one in a colon and the port;
		// both give the bare host.
		assertEquals("93.184.216.34", NetstatAnalyzer.extractHost("93.184.216.34.443"));
		assertEquals("93.184.216.34", NetstatAnalyzer.extractHost("93.184.216.34:443"));
	}
}
