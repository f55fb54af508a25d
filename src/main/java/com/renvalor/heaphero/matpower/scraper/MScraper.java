/*
 * Turns the HTML pages MAT wrote into the same report objects the superpower engine fills. scrape
 * first collects the overview table from any page under the leak suspects folder. It then parses
 * that folder's index.html for suspects and the top components folder's index.html for the largest
 * retained components, and finally passes the large objects to the API builder. The suspects pass
 * also writes RCA items into the given ProblemPrinter, and sizes go through toSize so byte counts
 * show in readable units.
 */
package com.renvalor.heaphero.matpower.scraper;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.JsonBuilderMat;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.web.LargeObjectsResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.util.RCAReportItemFactoryHH;
import com.renvalor.ycrash.report.ReportURL;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;

/**
 * Reads the HTML reports Eclipse MAT wrote (unpacked into folders) into a report: the heap dump
 * overview table, each "Problem Suspect" of the leak suspects report, and the top components
 * table with their retained heap.
 */
public class MScraper {
	private final static Logger s_logger = LogManager.getLogger(MScraper.class);

	public static final String INDEX = "index.html";
	public static final String SUSPECT_HEADING = "Problem Suspect";
	/**
	 * Link prefix for a suspect's detail page; the suspect's index is appended as the id.
	 */
	public static final String LEAK_PAGE = "./heap-report-a-leak.jsp?id=";
	/** The API lists this many top components as large objects. */
	public static final int API_TOP_COUNT = 5;

	/**
	 * Fills webResponse's statistics, memLeakSuspects and large objects, adds one RCA item per
	 * leak suspect, and with apiResponse sets its summary.
	 *
	 * @throws IOException when a report folder or its index.html is missing
	 */
	public static void scrape(String leakSuspectsFolder, String topComponentsFolder, ProblemPrinter rcaReport, HttpServletRequest request,
			ReportResponse webResponse, HeapHeroJSONResponse apiResponse) throws IOException {
		Map<String, String> overview = scrapeOverview(new File(leakSuspectsFolder));
		if (!overview.containsKey("Used heap dump")) {
			throw new IOException("MAT heap dump overview not found in " + leakSuspectsFolder);
		}
		// Only the used heap size is required. Each other missing label falls back to
		// NOT_AVAILABLE, and the thread count is always NOT_AVAILABLE.
		webResponse.heapStatsResponse.totalCount = toSize(overview.get("Used heap dump"));
		webResponse.heapStatsResponse.objectCount = overview.getOrDefault("Number of objects", HeapHTMLBuilders.NOT_AVAILABLE);
		webResponse.heapStatsResponse.classCount = overview.getOrDefault("Number of classes", HeapHTMLBuilders.NOT_AVAILABLE);
		webResponse.heapStatsResponse.classLoaders = overview.getOrDefault("Number of class loaders", HeapHTMLBuilders.NOT_AVAILABLE);
		webResponse.heapStatsResponse.gcRoots = overview.getOrDefault("Number of GC roots", HeapHTMLBuilders.NOT_AVAILABLE);
		webResponse.heapStatsResponse.identifierSize = overview.getOrDefault("Identifier size", HeapHTMLBuilders.NOT_AVAILABLE);
		webResponse.heapStatsResponse.compressedObjectPointers = overview.getOrDefault("Compressed object pointers", HeapHTMLBuilders.NOT_AVAILABLE);
		webResponse.heapStatsResponse.threadCount = HeapHTMLBuilders.NOT_AVAILABLE;

		// Both folders must hold an index.html, or read throws IOException, by which point the
		// overview values have already been copied into webResponse.
		webResponse.memLeakSuspects = scrapeSuspects(read(new File(leakSuspectsFolder, INDEX)), rcaReport, request);
		List<ObjectType> largeObjects = scrapeTopComponents(read(new File(topComponentsFolder, INDEX)), webResponse.largeObjectsResponse);

		if (apiResponse != null) {
			JsonBuilderMat.build(webResponse, largeObjects, rcaReport, apiResponse);
		}
	}

	/**
	 * The label and value of each row of the "Heap Dump Overview" table, found in any page of the
	 * folder (the table's first row is "Used heap dump").
	 */
	static Map<String, String> scrapeOverview(File folder) throws IOException {
		Map<String, String> overview = new LinkedHashMap<>();
		List<File> pages = new ArrayList<>();
		// Walks the folder tree in the order File.listFiles returns, which is not sorted, so if
		// two pages hold the table, the one found first wins.
		listPages(folder, pages);
		for (File page : pages) {
			for (Element table : read(page).select("table")) {
				// Matches on the whole table text, so any table that contains the phrase in any
				// cell is taken as the overview.
				if (!table.text().contains("Used heap dump")) {
					continue;
				}
				for (Element row : table.select("tr")) {
					// Rows with fewer than two cells are skipped, and a repeated label keeps its
					// last value.
					if (row.children().size() >= 2) {
						overview.put(row.child(0).text().trim(), row.child(1).text().trim());
					}
				}
				return overview;
			}
		}
		return overview;
	}

	/**
	 * One row and one detail page per "Problem Suspect" heading, whose description is the
	 * element after the heading; each suspect is also an RCA item.
	 */
	static LargeObjectsResponse scrapeSuspects(Document leakSuspects, ProblemPrinter rcaReport, HttpServletRequest request) {
		LargeObjectsResponse suspects = new LargeObjectsResponse();
		StringBuilder builder = new StringBuilder();
		int counter = 0;
		// Visits headings in document order, so counter numbers the suspects 0, 1, 2 as they
		// appear.
		for (Element heading : leakSuspects.select("h1, h2, h3")) {
			Element description = heading.nextElementSibling();
			// The description is the element right after the heading; a suspect heading with
			// nothing after it is skipped and does not take a number.
			if (!heading.text().startsWith(SUSPECT_HEADING) || description == null) {
				continue;
			}
			// Prefers the first paragraph, which gives a short text for the table and the RCA
			// item; without a paragraph, the whole element's text is used.
			String text = description.select("p").isEmpty() ? description.text() : description.select("p").first().text();
			// The link id and the detail key below both use counter, which keeps each link
			// pointing at its own detail page.
			builder.append("<tr class=\"item\"><td>").append(HeapHTMLBuilders.ICON_MEMORY_LEAK_SPACE)
					.append("<a target=\"_blank\" href=\"").append(LEAK_PAGE).append(counter).append(ReportURL.ycParam(request)).append("\"><u>")
					.append(heading.text()).append(" ").append(HeapHTMLBuilders.LINK_ICON).append("</u></a></td><td>")
					.append(Entities.escape(text)).append("</td></tr>");
			suspects.addObjectDetail(counter, new PageDetail(heading.text(), description.outerHtml()));

			// Each suspect adds one problem to rcaReport, so the problems section that PowerBroker
			// builds from it shows one entry per suspect.
			ProblemCountDescription pc = RCAReportItemFactoryHH.buildMATMemoryLeakItem(text, rcaReport);
			rcaReport.addProblemCount(pc);
			counter++;
		}
		suspects.largeObjects = builder.toString();
		return suspects;
	}

	/**
	 * The rows of the top components table (label, retained heap in bytes, percentage) as the
	 * large objects section and its chart; returns the top ones for the API.
	 */
	static List<ObjectType> scrapeTopComponents(Document topComponents, LargeObjectsResponse largeObjectsResponse) {
		StringBuilder builder = new StringBuilder();
		StringBuilder builderJSON = new StringBuilder();
		List<ObjectType> largeObjects = new ArrayList<>();
		for (Element row : topComponents.select("table tr")) {
			// Rows with fewer than three td cells, such as a header row built from th cells, are
			// skipped.
			if (row.select("td").size() < 3) {
				continue;
			}
			String label = row.child(0).text();
			String size = toSize(row.child(1).text());
			String percentageText = row.child(2).text();
			// "12.34%" parses to 12.34; a percentage that isn't a number throws
			// NumberFormatException, which is not caught here and ends the whole scrape.
			float percentage = Float.parseFloat(percentageText.replace("%", "").trim());
			// The raw percentage text sets both the bar width and its label, so "12.34%" draws a
			// bar 12.34% wide.
			builder.append("<tr class=\"item\"><td>").append(Entities.escape(label)).append("</td>")
					.append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" ")
					.append("aria-valuenow=\"").append(percentage).append("\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:")
					.append(percentageText).append("\" title=\"").append(percentageText).append("\">").append(percentageText).append("</div></div></td>")
					.append("<td>").append(size).append("</td></tr>");
			// Writes one chart point per row as an object literal with a trailing comma.
			// Backslashes are doubled before quotes are escaped, so a"b becomes a\"b and the
			// backslash added for the quote is not doubled again.
			builderJSON.append("{y:").append(percentage).append(", indexLabelFontSize: 12, label: \"")
					.append(label.replace("\\", "\\\\").replace("\"", "\\\"")).append(" ").append(size).append(" (").append(percentageText)
					.append(")\"}, ");
			// Only the first five rows, in table order, go to the API; the HTML table and chart
			// keep every row.
			if (largeObjects.size() < API_TOP_COUNT) {
				largeObjects.add(new ObjectType(label, percentage, size, null));
			}
		}
		largeObjectsResponse.largeObjects = builder.toString();
		largeObjectsResponse.largeObjectsJSON = builderJSON.toString();
		return largeObjects;
	}

	/**
	 * A size in bytes with grouping ("1,234,567" or "1,234,567 B") in its preferred unit; a size
	 * that already has a unit is kept as it is.
	 */
	static String toSize(String bytes) {
		if (bytes == null) {
			return HeapHTMLBuilders.NOT_AVAILABLE;
		}
		// "1,234,567" and "1,234,567 B" pass this check and become 1234567 bytes for
		// BytesFormatter, while text such as "12.5 MB" fails it and is returned untouched.
		if (!bytes.trim().matches("[0-9,]+( B)?")) {
			return bytes;
		}
		return BytesFormatter.toStringInputInBytes(Long.parseLong(bytes.replaceAll("[^0-9]", "")));
	}

	private static void listPages(File folder, List<File> pages) throws IOException {
		File[] files = folder.listFiles();
		// listFiles returns null when the path is not a readable directory, and that case becomes
		// the IOException that scrape reports.
		if (files == null) {
			throw new IOException("MAT report folder not found: " + folder);
		}
		for (File file : files) {
			if (file.isDirectory()) {
				listPages(file, pages);
			} else if (file.getName().endsWith(".html")) {
				pages.add(file);
			}
		}
	}

	private static Document read(File page) throws IOException {
		return Jsoup.parse(page, StandardCharsets.UTF_8.name());
	}
}
