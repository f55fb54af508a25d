/*
 * Reads the dump named on the command line in one pass, counting instances and shallow bytes per
 * class while recording strings and class names, then writes the three zip reports from those
 * totals. read() fills usedHeap and byName, which writeReports() and percent() depend on, so it
 * must run first.
 */
package standin.mat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Plain stand-in for Eclipse Memory Analyzer's batch mode (ParseHeapDump.sh), which is a whole
 * outside program. Run by ParseHeapDump.sh beside it, with MAT's arguments:
 * {@code [-options] <dump> org.eclipse.mat.api:suspects org.eclipse.mat.api:overview org.eclipse.mat.api:top_components}.
 * <p>
 * Like MAT it writes {@code <dump without extension>_Leak_Suspects.zip}, {@code _System_Overview.zip}
 * and {@code _Top_Components.zip} beside the dump, each an HTML report in an index.html, and prints
 * "java.io.IOException: Not a HPROF heap dump" for a file that is not HPROF. Unlike MAT it builds no
 * dominator tree: it reads the HPROF records once and reports shallow sizes by class (a 16-byte
 * header plus the fields or elements, aligned to 8). A class whose instances take 10% of the heap
 * or more is a leak suspect; classes with 1% or more are the top components. The overview table
 * (heap size, objects, classes, class loaders, GC roots, identifier size) is written into the leak
 * suspects report too, as MAT begins that report with it.
 */
public final class ParseHeapDump {

	static final double SUSPECT_PERCENT = 10;
	static final double COMPONENT_PERCENT = 1;

	private DataInputStream in;
	private long pos;
	private int idSize;
	private final Map<Long, String> strings = new HashMap<>();
	private final Map<Long, Long> classNameIds = new HashMap<>();
	private final Map<Long, long[]> byClass = new HashMap<>();
	private final Map<String, long[]> byName = new HashMap<>();
	private final Set<Long> loaders = new HashSet<>();
	private long objects;
	private long classes;
	private long roots;
	private long usedHeap;

	private ParseHeapDump() {
	}

	public static void main(String[] args) throws IOException {
		String dump = null;
		for (String arg : args) {
			// Every argument that does not start with "-" or "org.eclipse.mat." is taken as the
			// dump, and the last one wins. Options and report names are otherwise ignored, and all
			// three reports are always written, whereas MAT runs only the reports it is given.
			if (!arg.startsWith("-") && !arg.startsWith("org.eclipse.mat.")) {
				dump = arg;
			}
		}
		if (dump == null) {
			System.out.println("Usage: ParseHeapDump.sh <path/to/dump.hprof> [report]*");
			System.exit(1);
		}
		ParseHeapDump parser = new ParseHeapDump();
		try {
			parser.read(new File(dump));
		} catch (IOException e) {
			System.out.println(e);
			System.exit(1);
		}
		parser.writeReports(new File(dump).getAbsoluteFile());
	}

	private void read(File dump) throws IOException {
		try (InputStream file = new FileInputStream(dump)) {
			in = new DataInputStream(new BufferedInputStream(file, 1 << 16));
			StringBuilder header = new StringBuilder();
			for (int c = in.read(); c > 0 && header.length() < 32; c = in.read()) {
				header.append((char) c);
			}
			if (!header.toString().startsWith("JAVA PROFILE")) {
				throw new IOException("Not a HPROF heap dump");
			}
			idSize = in.readInt();
			in.readLong();
			int tag;
			while ((tag = in.read()) != -1) {
				in.readInt();
				long length = in.readInt() & 0xffffffffL;
				pos = 0;
				if (tag == 0x01) {
					long id = id();
					byte[] text = new byte[(int) (length - idSize)];
					in.readFully(text);
					strings.put(id, new String(text, StandardCharsets.UTF_8));
				} else if (tag == 0x02) {
					u4();
					long classId = id();
					u4();
					classNameIds.put(classId, id());
				} else if (tag == 0x0C || tag == 0x1C) {
					while (pos < length) {
						subRecord();
					}
				} else {
					skip(length);
				}
			}
		} catch (EOFException e) {
			// A dump cut short still reports what was read.
		}
		// Every instance and array record in the dump is counted, reachable or not, whereas MAT by
		// default drops unreachable objects while parsing, so the totals here can be larger than
		// MAT's.
		for (Map.Entry<Long, long[]> entry : byClass.entrySet()) {
			long[] total = byName.computeIfAbsent(className(entry.getKey()), k -> new long[2]);
			total[0] += entry.getValue()[0];
			total[1] += entry.getValue()[1];
		}
	}

	private void subRecord() throws IOException {
		int type = u1();
		switch (type) {
			case 0xFF: case 0x05: case 0x07:
				id(); roots++; break;
			case 0x01:
				id(); id(); roots++; break;
			case 0x02: case 0x03: case 0x08:
				id(); u4(); u4(); roots++; break;
			case 0x04: case 0x06:
				id(); u4(); roots++; break;
			case 0x20:
				classDump(); break;
			case 0x21: {
				id(); u4();
				long classId = id();
				long n = u4();
				skip(n);
				count(classId, 16 + n);
				break;
			}
			case 0x22: {
				id(); u4();
				long count = u4();
				long classId = id();
				skip(count * idSize);
				count(classId, 16 + count * idSize);
				break;
			}
			case 0x23: {
				id(); u4();
				long count = u4();
				int elementType = u1();
				long size = count * size(elementType);
				skip(size);
				count(-elementType, 16 + size);
				break;
			}
			default:
				throw new IOException("Unknown heap dump record " + type);
		}
	}

	private void classDump() throws IOException {
		id(); u4(); id();
		long loader = id();
		if (loader != 0) {
			loaders.add(loader);
		}
		id(); id(); id(); id(); u4();
		int constants = u2();
		for (int i = 0; i < constants; i++) {
			u2();
			skip(size(u1()));
		}
		int statics = u2();
		for (int i = 0; i < statics; i++) {
			id();
			skip(size(u1()));
		}
		int fields = u2();
		for (int i = 0; i < fields; i++) {
			id();
			u1();
		}
		classes++;
	}

	private void count(long classKey, long shallow) {
		long[] total = byClass.computeIfAbsent(classKey, k -> new long[2]);
		long aligned = (shallow + 7) / 8 * 8;
		total[0]++;
		total[1] += aligned;
		objects++;
		usedHeap += aligned;
	}

	/** Names as MAT shows them: "java.lang.String", "int[]", "java.lang.Object[]". */
	private String className(long classKey) {
		if (classKey <= 0) {
			String[] primitives = {"", "", "", "", "boolean", "char", "float", "double", "byte", "short", "int", "long"};
			return primitives[(int) -classKey] + "[]";
		}
		String name = strings.getOrDefault(classNameIds.get(classKey), "unknown class 0x" + Long.toHexString(classKey)).replace('/', '.');
		int dims = 0;
		while (name.startsWith("[")) {
			name = name.substring(1);
			dims++;
		}
		if (dims > 0 && name.startsWith("L") && name.endsWith(";")) {
			name = name.substring(1, name.length() - 1);
		}
		return name + "[]".repeat(dims);
	}

	private int size(int type) {
		switch (type) {
			case 2: return idSize;
			case 4: case 8: return 1;
			case 5: case 9: return 2;
			case 6: case 10: return 4;
			case 7: case 11: return 8;
			default: throw new IllegalArgumentException("Unknown basic type " + type);
		}
	}

	private int u1() throws IOException {
		pos += 1;
		return in.readUnsignedByte();
	}

	private int u2() throws IOException {
		pos += 2;
		return in.readUnsignedShort();
	}

	private long u4() throws IOException {
		pos += 4;
		return in.readInt() & 0xffffffffL;
	}

	private long id() throws IOException {
		pos += idSize;
		return idSize == 4 ? in.readInt() & 0xffffffffL : in.readLong();
	}

	private void skip(long n) throws IOException {
		pos += n;
		while (n > 0) {
			int skipped = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
			if (skipped <= 0) {
				throw new EOFException();
			}
			n -= skipped;
		}
	}

	private void writeReports(File dump) throws IOException {
		String name = dump.getName();
		int dot = name.lastIndexOf('.');
		String prefix = new File(dump.getParentFile(), dot > 0 ? name.substring(0, dot) : name).getPath();

		List<Map.Entry<String, long[]>> classesBySize = new ArrayList<>(byName.entrySet());
		classesBySize.sort((a, b) -> Long.compare(b.getValue()[1], a.getValue()[1]));

		StringBuilder suspects = new StringBuilder("<h1>Leak Suspects</h1>\n");
		int suspect = 0;
		for (Map.Entry<String, long[]> entry : classesBySize) {
			if (percent(entry.getValue()[1]) < SUSPECT_PERCENT) {
				break;
			}
			suspect++;
			suspects.append("<h2>Problem Suspect ").append(suspect).append("</h2>\n<div class=\"important\"><p>")
					.append(format(entry.getValue()[0])).append(" instances of <q>\"").append(escape(entry.getKey()))
					.append("\"</q> occupy <q>").append(format(entry.getValue()[1])).append(" (")
					.append(String.format(Locale.US, "%.2f%%", percent(entry.getValue()[1]))).append(")</q> bytes.</p>")
					.append("<p><strong>Keywords</strong><br/>").append(escape(entry.getKey())).append("</p></div>\n");
		}
		if (suspect == 0) {
			suspects.append("<p>No leak suspect was found.</p>\n");
		}

		// The Retained Heap column holds each class's summed shallow bytes, not MAT's retained
		// sizes, and each row is a class rather than one of MAT's components.
		StringBuilder components = new StringBuilder("<h1>Top Components</h1>\n<table class=\"result\"><thead><tr><th>Label</th>"
				+ "<th>Retained Heap</th><th>Percentage</th></tr></thead><tbody>\n");
		for (Map.Entry<String, long[]> entry : classesBySize) {
			if (percent(entry.getValue()[1]) < COMPONENT_PERCENT) {
				break;
			}
			components.append("<tr><td>").append(escape(entry.getKey())).append("</td><td>").append(format(entry.getValue()[1]))
					.append("</td><td>").append(String.format(Locale.US, "%.2f%%", percent(entry.getValue()[1]))).append("</td></tr>\n");
		}
		components.append("</tbody></table>\n");

		String overview = "<h1>System Overview</h1>\n<h2>Heap Dump Overview</h2>\n<table class=\"result\"><tbody>\n"
				+ row("Used heap dump", format(usedHeap) + " B") + row("Number of objects", format(objects))
				+ row("Number of classes", format(classes)) + row("Number of class loaders", format(loaders.size()))
				+ row("Number of GC roots", format(roots)) + row("Format", "hprof") + row("Identifier size", (idSize * 8) + "bit")
				+ "</tbody></table>\n";

		zip(prefix + "_Leak_Suspects.zip", page("Leak Suspects", suspects.toString()), page("System Overview", overview));
		zip(prefix + "_System_Overview.zip", page("System Overview", overview), null);
		zip(prefix + "_Top_Components.zip", page("Top Components", components.toString()), null);
		System.out.println("Reports written to " + prefix + "_*.zip");
	}

	private double percent(long bytes) {
		return usedHeap == 0 ? 0 : bytes * 100.0 / usedHeap;
	}

	private static String row(String label, String value) {
		return "<tr><td>" + label + "</td><td>" + value + "</td></tr>\n";
	}

	private static String format(long n) {
		return String.format(Locale.US, "%,d", n);
	}

	private static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body>\n" + body + "</body></html>\n";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** index.html, and pages/System_Overview.html when an overview page is given. */
	private static void zip(String path, String index, String overview) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write(index.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			if (overview != null) {
				zip.putNextEntry(new ZipEntry("pages/System_Overview.html"));
				zip.write(overview.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}
}
