/*
 * Builds small hprof files in memory, writes them to a temp folder and runs HprofConv.main with
 * input and output paths. The output is then compared byte for byte with a file built the same way
 * in the expected form. file() writes the same header, name record and timestamp for both, so only
 * the version and the heap dump segment differ.
 */
package com.renvalor.heaphero.parser.hprofconverter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Android "JAVA PROFILE 1.0.3" dumps (4-byte ids) become 1.0.2: Android roots turn into ROOT
 * UNKNOWN, HEAP DUMP INFO goes, and arrays without data become empty primitive arrays.
 */
class HprofConvTest {

	@TempDir
	Path dir;

	@Test
	void convertsAndroidHeapRecordsAndKeepsTheRest() throws Exception {
		byte[] in = file("1.0.3", seg -> {
			seg.writeByte(0xFE); seg.writeInt(1); seg.writeInt(0x77);                       // heap dump info: dropped
			seg.writeByte(0x89); seg.writeInt(0x100);                                       // interned string root
			seg.writeByte(0xC3); seg.writeInt(0x200); seg.writeInt(5); seg.writeInt(7); seg.writeByte(10); // no data
			seg.writeByte(0x23); seg.writeInt(0x300); seg.writeInt(0); seg.writeInt(2); seg.writeByte(8);
			seg.writeByte('h'); seg.writeByte('i');
		});
		// Expected result, traced record by record: the dump info record is gone, and the 0x89
		// root keeps id 0x100 under tag 0xFF. The data-less 0xC3 array keeps id 0x200, 5 and type
		// 10 under tag 0x23, but its count of 7 becomes 0. The 0x23 array with its two bytes
		// passes unchanged.
		byte[] expected = file("1.0.2", seg -> {
			seg.writeByte(0xFF); seg.writeInt(0x100);
			seg.writeByte(0x23); seg.writeInt(0x200); seg.writeInt(5); seg.writeInt(0); seg.writeByte(10);
			seg.writeByte(0x23); seg.writeInt(0x300); seg.writeInt(0); seg.writeInt(2); seg.writeByte(8);
			seg.writeByte('h'); seg.writeByte('i');
		});
		assertArrayEquals(expected, convert(in));
	}

	@Test
	void refusesFilesThatAreNotAndroidDumps() throws Exception {
		byte[] already = file("1.0.2", seg -> seg.writeByte(0xFF));
		// An input already at 1.0.2 is refused with an IOException naming that version. One
		// argument instead of two gives IllegalArgumentException.
		IOException e = assertThrows(IOException.class, () -> convert(already));
		assertTrue(e.getMessage().contains("1.0.2"));
		assertThrows(IllegalArgumentException.class, () -> HprofConv.main(new String[] { "only-one" }));
	}

	private byte[] convert(byte[] in) throws Exception {
		Path inFile = Files.write(dir.resolve("in.hprof"), in);
		Path outFile = dir.resolve("out.hprof");
		HprofConv.main(new String[] { inFile.toString(), outFile.toString() });
		return Files.readAllBytes(outFile);
	}

	interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	/** Header, one UTF8 record, one heap dump segment with the given sub-records. */
	private static byte[] file(String version, Body segment) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The version string ends with a NUL, followed by id size 4 and a fixed timestamp that is
		// equal in the input and the expected file.
		out.write(("JAVA PROFILE " + version + "\0").getBytes(StandardCharsets.US_ASCII));
		out.writeInt(4);
		out.writeLong(1_700_000_000_000L);
		byte[] name = "main".getBytes(StandardCharsets.UTF_8);
		// The record length counts the 4-byte id plus the name bytes, so "main" gives 8.
		out.writeByte(0x01); out.writeInt(0); out.writeInt(4 + name.length); out.writeInt(0x10); out.write(name);
		// The segment body goes to its own buffer first, because its length must be written before
		// it.
		ByteArrayOutputStream seg = new ByteArrayOutputStream();
		segment.write(new DataOutputStream(seg));
		out.writeByte(0x1C); out.writeInt(0); out.writeInt(seg.size()); out.write(seg.toByteArray());
		return bytes.toByteArray();
	}
}
