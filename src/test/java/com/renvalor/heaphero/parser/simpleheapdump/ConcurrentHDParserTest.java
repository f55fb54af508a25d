/*
 * Reads a text heap dump resource into lines, hands them to ConcurrentHDParser.parse, and checks
 * the resulting HeapDump. It covers class units with their super type and static references,
 * objects with size and field names looked up by referenced address, arrays with ordered
 * references, and roots with thread and frame. The class ids on objects and arrays all resolve
 * through the dump's one getClassName lookup.
 */
package com.renvalor.heaphero.parser.simpleheapdump;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.heaphero.entity.ArrayUnit;
import com.renvalor.heaphero.entity.ClassUnit;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.heaphero.entity.RootUnit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The text heap dump format (hprof agent, format=a): classes, objects, arrays and roots with the
 * references they hold, and one class dictionary for all of them.
 */
class ConcurrentHDParserTest {

	@Test
	void parsesClassesObjectsArraysAndRoots() throws Exception {
		ConcurrentHDParser parser = new ConcurrentHDParser();
		HeapDump dump = parser.parse(lines("/heaphero/simple-heap-dump.txt"));

		assertEquals(2, dump.getClassUnits().size());
		ClassUnit thread = dump.getClassUnits().get(1);
		assertEquals("java/lang/Thread", dump.getClassName(thread.getClassId()));
		// The super type and the reference addresses come back as the strings found in the text,
		// not as numbers.
		assertEquals("50000094", thread.getSuperType());
		assertEquals("MIN_PRIORITY", thread.getReferences().get(0).getName());
		assertEquals("50000300", thread.getReferences().get(0).getAddress());

		assertEquals(4, dump.getObjectUnits().size());
		ObjectUnit threadObj = dump.getObjectUnits().get(0);
		assertEquals("50000114", threadObj.getAddress());
		assertEquals(96, threadObj.getSize());
		assertEquals(thread.getClassId(), threadObj.getClassId());
		// getFieldName goes from a referenced address back to the field that holds it.
		assertEquals("name", threadObj.getFieldName("50000116"));
		assertEquals("group", threadObj.getFieldName("50000118"));

		ArrayUnit arr = (ArrayUnit) dump.getObjectUnits().get(2);
		assertEquals(3, arr.getElementCount());
		// References keep their order and their repeats, so the first address appears twice.
		assertEquals(List.of("50000114", "50000200", "50000114"),
				arr.getReferences().stream().map(f -> f.getAddress()).collect(Collectors.toList()));
		assertEquals("java/lang/Object", dump.getClassName(arr.getClassId()));
		// A primitive array resolves to the plain element type name.
		assertEquals("char", dump.getClassName(dump.getObjectUnits().get(3).getClassId()));

		assertEquals(2, dump.getRootUnits().size());
		RootUnit stackRoot = dump.getRootUnits().get(1);
		assertEquals("50000200", stackRoot.getAddress());
		assertEquals("<Java stack>", stackRoot.getRootUnitType());
		assertEquals("200002", stackRoot.getThreadId());
		assertEquals(3, stackRoot.getFrameId());
	}

	private static List<String> lines(String resource) throws Exception {
		// getResourceAsStream returns null for a missing resource, which makes the reader's
		// constructor throw before the parser ever sees input.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				ConcurrentHDParserTest.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
			return reader.lines().collect(Collectors.toList());
		}
	}
}
