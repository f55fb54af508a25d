/*
 * Checks KernelParser, which files sysctl lines into groups by parameter prefix, and PingParser,
 * which takes the target host and each reply's time from ping output.
 */
package com.renvalor.ycrash.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.entity.KernelData;
import com.renvalor.ycrash.entity.PingData;
import com.renvalor.ycrash.parser.KernelParser.KernelParameterType;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * sysctl -a → KernelParser; ping → PingParser.
 */
class KernelAndPingParserTest {

	@Test
	void kernelParametersByGroup() {
		KernelData data = KernelParser.parse(YCTestData.lines("kernel.txt"));
		// Each Pair holds the text on either side of the equals sign untrimmed, so the name keeps
		// its trailing space and the value its leading space.
		List<Pair> vm = data.getMap().get(KernelParameterType.VM);
		assertEquals(2, vm.size());
		assertEquals("vm.overcommit_memory ", vm.get(0).el0);
		assertEquals(" 0", vm.get(0).el1);
		// An error line from sysctl goes to ERROR and does not stop the parse.
		assertEquals(1, data.getMap().get(KernelParameterType.ERROR).size());
		assertEquals(1, data.getMap().get(KernelParameterType.DEV).size());   // parsed after the unmatched sysctl line
		assertTrue(data.getMap().get(KernelParameterType.OTHERS).isEmpty());
		// find maps a line with no known prefix to OTHERS, although the parse put nothing there
		// for this file.
		assertEquals(KernelParameterType.OTHERS, KernelParameterType.find("sysctl: permission denied"));
	}

	@Test
	void pingTimesAndHost() {
		PingData data = PingParser.parse(YCTestData.lines("ping.txt"));
		assertEquals("example.com", data.getHeader());
		// Times are kept as text, exactly as printed, in reply order.
		assertEquals(List.of("11.6", "12.1"), data.getTimes());
	}
}
