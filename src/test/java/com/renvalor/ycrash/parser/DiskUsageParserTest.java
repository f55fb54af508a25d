/*
 * Checks that DiskUsageParserFactory picks the Unix or Windows parser from df-style lines, and
 * checks the DFData rows each parser produces. Used and available come back as percentages of the
 * disk, raw total in KB, and getTotal as text in gigabytes with two decimals.
 */
package com.renvalor.ycrash.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.renvalor.ycrash.YCTestData;
import com.renvalor.ycrash.entity.df.DFData;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * df output (Unix, Windows) → DiskUsageParserFactory → parser.
 */
class DiskUsageParserTest {

	/**
	 * Fails early when the factory picks another parser, then parses the same lines the factory
	 * was shown.
	 */
	private static List<DFData> parse(String file, Class<?> expectedParser) {
		List<String> lines = YCTestData.lines(file);
		DiskUsageParser parser = DiskUsageParserFactory.chooseDiskUsageParser(lines);
		assertInstanceOf(expectedParser, parser);
		return parser.parse(lines);
	}

	/** Real `df` of this machine. */
	@Test
	void unixDf() {
		List<DFData> df = parse("df.txt", DiskUsageUnixParser.class);
		assertEquals(4, df.size());
		// Index 2 is the root disk in the row order df.txt gives.
		DFData root = df.get(2);
		assertEquals("/dev/vda", root.getFileSystem());
		assertEquals("/", root.getMountedOn());
		assertEquals(23f, root.getUsed());
		assertEquals(77f, root.getAvailable());
		assertEquals(264212084f, root.getRawTotal());                       // KB
		// 264212084 KB divided by 1024 twice is about 251.97, printed with a gb suffix.
		assertEquals("251.97gb", root.getTotal());
	}

	@Test
	void windowsDiskListing() {
		List<DFData> df = parse("df-windows.txt", DiskUsageWindowsParser.class);
		assertEquals(2, df.size());
		assertEquals("C:", df.get(0).getFileSystem());
		assertEquals(25f, df.get(0).getAvailable());
		assertEquals(75f, df.get(0).getUsed());
		// Available and used together make 100, and the total is printed the same way as on Unix.
		assertEquals("93.13gb", df.get(0).getTotal());
	}
}
