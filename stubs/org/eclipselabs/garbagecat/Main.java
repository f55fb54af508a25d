package org.eclipselabs.garbagecat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Plain stand-in for the outside GC-log analysis tool's command line (garbagecat), which is not
 * served by a package registry. Only its preprocessing call is used: {@code -p <file>} writes
 * {@code <file>.pp}, the file the caller reads back. This stand-in copies the log's lines there
 * unchanged instead of joining the lines the real tool would join.
 */
public final class Main {

	private Main() {
	}

	/**
	 * @param args "-p" followed by the GC log's path
	 * @throws IOException when the log can't be read or the .pp file can't be written
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 2 || !"-p".equals(args[0])) {
			throw new IllegalArgumentException("usage: -p <gc log file>");
		}
		Path log = Paths.get(args[args.length - 1]);
		Files.write(Paths.get(log + ".pp"), Files.readAllLines(log, StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
	}
}
