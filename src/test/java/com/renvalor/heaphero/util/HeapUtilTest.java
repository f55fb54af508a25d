/*
 * Swaps System.out for a buffer, runs HeapUtil.main and reads both sizes back from the printed
 * text.
 */
package com.renvalor.heaphero.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * HeapUtil.main takes no input: it prints the serialized sizes of two sample units.
 */
class HeapUtilTest {

	@Test
	void mainPrintsASerializedSizeForBothSampleUnits() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			HeapUtil.main(new String[0]);
		} finally {
			// Restored in finally so later tests print to the console again even if main throws.
			System.setOut(out);
		}

		// -1 would mean a unit (or a Field it references) is not Serializable.
		String printed = buffer.toString();
		for (String unit : new String[] {"Object Unit1", "Object Unit2"}) {
			// The optional minus lets a -1 be matched, so such a value fails the size check
			// instead of the find.
			Matcher m = Pattern.compile(unit + " Size: (-?\\d+)").matcher(printed);
			assertTrue(m.find(), printed);
			assertTrue(Long.parseLong(m.group(1)) > 0, printed);
		}
	}
}
