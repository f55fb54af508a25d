/*
 * Computes the report's summary figures straight from HeapStats; the methods share no state
 * besides the number formatter. wastedMemoryByProblem collects one overhead per problem type in a
 * fixed order. wastedMemoryBytes sums those and takes off the part counted twice, and wastedMemory
 * and toWastedMemoryJSON format the total and its parts for the page and its chart. The header
 * figures multiply a fixed per-object overhead by the object count. heapSizeConfig compares the
 * expected heap with the compressed-pointer limit, and fillHeapDetails writes the remaining fields
 * into a HeapStatsResponse.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.web.HeapStatsResponse;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The report's top-level figures: heap size, counts, the memory wasted by the problems the other
 * sections report, the object header overhead and the heap size configuration.
 */
public class StatisticsHTMLBuilder extends BaseHTMLBuilder {
	protected static final Logger s_logger = LogManager.getLogger(StatisticsHTMLBuilder.class);

	/** 32 GB: above it the JVM can no longer use compressed object pointers. */
	public static final long COMPRESSED_OOPS_LIMIT = 1L << 35;

	private final NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

	public StatisticsHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	public String heapSize() {
		return BytesFormatter.toStringInputInBytes(hs.totalObjSize());
	}

	public String objectCount() {
		return nf.format(hs.numAllObjs());
	}

	public String classCount() {
		return nf.format(hs.numClasses());
	}

	/**
	 * The number of threads with a stack in the dump, or "n/a" when the dump has no thread data.
	 */
	public String threadCount() {
		// A missing heap and a missing stack table both yield NOT_AVAILABLE.
		if (hs.heap == null || hs.heap.threadStacksTable == null) {
			return HeapHTMLBuilders.NOT_AVAILABLE;
		}
		return nf.format(hs.heap.threadStacksTable.size());
	}

	/**
	 * Memory wasted per problem, in report order: duplicate strings, duplicate objects, duplicate
	 * primitive arrays, inefficient collections, object arrays and primitive arrays, boxed numbers.
	 */
	public Map<ProblemType, Long> wastedMemoryByProblem() {
		// LinkedHashMap keeps insertion order, which sets the order of the chart's data points.
		Map<ProblemType, Long> wasted = new LinkedHashMap<>();
		// Duplicate strings and other duplicate objects may be absent and then count as zero; the
		// bad-container getters are used directly.
		wasted.put(ProblemType.DUPLICATE_STRINGS, hs.dupStrings != null ? hs.dupStrings.dupStringsOvhd : 0L);
		wasted.put(ProblemType.DUPLICATE_OBJECTS, ovhd(hs.dupOtherObjects));
		wasted.put(ProblemType.DUPLICATE_PRIMITIVE_ARRAYS, ovhd(hs.dupPrimitiveArrays));
		wasted.put(ProblemType.INEFFICIENT_COLLECTIONS, hs.badCollections().ovhd);
		wasted.put(ProblemType.INEFFICIENT_OBJ_ARRAYS, hs.badObjArrays().ovhd);
		wasted.put(ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS, hs.badPrimitiveArrays().ovhd);
		wasted.put(ProblemType.BOXED_NUMBERS, hs.boxedNumbers().ovhd);
		return wasted;
	}

	private static long ovhd(DupObjStats stats) {
		return stats != null ? stats.dupObjsOvhd : 0L;
	}

	/**
	 * Total bytes wasted by all the problems of wastedMemoryByProblem, each byte once: an
	 * inefficient primitive array's bytes that its duplicates already waste are not added again.
	 */
	public long wastedMemoryBytes() {
		long total = 0;
		for (long ovhd : wastedMemoryByProblem().values()) {
			total += ovhd;
		}
		// E.g. overheads summing to 150 bytes, with containers reporting 20 bytes in duplicate
		// copies, give 130.
		for (ClassStats cs : hs.classStatsList) {
			if (cs instanceof ClassStats.Container) {
				total -= ((ClassStats.Container) cs).ovhdInDupCopies;
			}
		}
		return total;
	}

	/**
	 * The wasted memory with its share of the heap, e.g. "2.5 mb (12.3%)".
	 */
	public String wastedMemory() {
		long wasted = wastedMemoryBytes();
		return BytesFormatter.toStringInputInBytes(wasted) + " (" + generator.f.percentText(wasted) + ")";
	}

	/**
	 * Chart data points, one per problem that wastes memory, each linking to its report section
	 * through the URL_PREFIX placeholder that ResponseExtractor.replaceHostName fills.
	 */
	public String toWastedMemoryJSON(HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<ProblemType, Long> entry : wastedMemoryByProblem().entrySet()) {
			// Problems with no waste get no data point.
			long wasted = entry.getValue();
			if (wasted <= 0) {
				continue;
			}
			// Each point is a JavaScript object literal with unquoted keys, followed by a comma
			// and a space, so the string is the body of a list rather than a whole array;
			// URL_PREFIX is left as literal text here.
			builder.append("{y:").append(generator.f.percentDouble(wasted))
					.append(", label: \"").append(entry.getKey().getDisplayText()).append(" ")
					.append(BytesFormatter.toStringInputInBytes(wasted)).append("\"")
					.append(", url: \"URL_PREFIX").append(entry.getKey().getInternalHyperlink()).append("\"}, ");
		}
		return builder.toString();
	}

	/**
	 * The fixed overhead of every object: its header plus the fields java.lang.Object declares.
	 */
	public String objectHeaderSize() {
		return hs.fixedPerObjectOvhd() + " bytes";
	}

	public long totalSizeOfObjectHeadersBytes() {
		// The cast makes the multiplication long, so e.g. 16 bytes times 200,000,000 objects, 3.2
		// billion, doesn't wrap around.
		return (long) hs.fixedPerObjectOvhd() * hs.numAllObjs();
	}

	public String totalSizeOfObjectHeaders() {
		long total = totalSizeOfObjectHeadersBytes();
		return BytesFormatter.toStringInputInBytes(total) + " (" + generator.f.percentText(total) + ")";
	}

	/**
	 * True when the headers take at least the smallest size the report shows.
	 */
	public boolean isObjectHeadersDetected() {
		try {
			long total = totalSizeOfObjectHeadersBytes();
			// Zero headers never count as detected, even with a minimum of zero.
			return total > 0 && total >= generator.minReportedSize;
		} catch (Exception e) {
			s_logger.error("Failed to compute isObjectHeadersDetected(): " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Whether the maximum heap size suits the working set: a heap above 32 GB whose objects would
	 * fit below it with compressed pointers is reported with the memory it would save.
	 */
	public String heapSizeConfig() {
		long cur = hs.totalObjSize();
		long exp = hs.expectedNarrowPtrHeapSize;
		// The advice appears whenever the expected compressed-pointer size is positive and below
		// the limit; a non-positive exp means there is no estimate and gives the
		// properly-configured text.
		if (exp > 0 && exp < COMPRESSED_OOPS_LIMIT) {
			StringBuilder builder = new StringBuilder()
					.append("<p>Maximum heap size (-Xmx) might be set too high (above 32G). If you set it below 32G, your working set will use ")
					.append(BytesFormatter.toStringInputInBytes(exp)).append(" instead of the current ")
					.append(BytesFormatter.toStringInputInBytes(cur)).append(". Memory savings will be ")
					.append(BytesFormatter.toStringInputInBytes(cur - exp)).append(".</p>");
			// Adds a warning when exp lies within 10% of the limit, i.e. above 28.8 GB: an exp of
			// 30 GB leaves 2 GB, less than the 3.2 GB margin.
			if (COMPRESSED_OOPS_LIMIT - exp < (long) (0.1 * COMPRESSED_OOPS_LIMIT)) {
				builder.append("<p>However, the new working set size will be too close to the 32G threshold. Thus reducing -Xmx may or may not work for you.</p>");
			}
			return builder.toString();
		}
		return "<p>Maximum heap size (-Xmx) is configured properly for your working set.</p>";
	}

	/**
	 * Fills the figures of the statistics section that WebResponseBuilder does not: class loader
	 * instances, GC roots, whether object pointers are compressed and the dump's identifier size.
	 */
	public void fillHeapDetails(HeapStatsResponse response) {
		try {
			long classLoaders = 0;
			for (ClassStats cs : hs.classStatsList) {
				// Counts instances, not classes: the instance count of every class descending from
				// java.lang.ClassLoader is added.
				if (isClassLoader(cs.clazz)) {
					classLoaders += cs.numInstances;
				}
			}
			response.classLoaders = nf.format(classLoaders);
			response.gcRoots = hs.heap.gcRoots != null ? nf.format(hs.heap.gcRoots.length) : HeapHTMLBuilders.NOT_AVAILABLE;
			// A 4-byte pointer size is taken to mean compressed object pointers.
			response.compressedObjectPointers = hs.pointerSize == 4 ? "Yes" : "No";
			response.identifierSize = hs.heap.hprofPointerSize + " bytes";
		} catch (Exception e) {
			s_logger.error("Failed to fill heap details: " + ExceptionUtil.getDetails(e));
		}
	}

	private static boolean isClassLoader(JClass clazz) {
		// Walks the superclass chain to its top, so subclasses at any depth count; the match is by
		// class name only.
		for (JClass c = clazz; c != null; c = c.superclass) {
			if ("java.lang.ClassLoader".equals(c.name)) {
				return true;
			}
		}
		return false;
	}
}
