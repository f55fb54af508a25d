/*
 * Builds the HTML and CanvasJS script fragments for a GC metrics landing page, and computes the
 * averaged GC throughput series that feed those charts. On the data side, throughput file paths
 * are listed through M3MetricsReader and loaded with a per-org StoreMan. Each loaded series is
 * filtered to a time window and merged by avgThroughPutApp into one "key=average" list, which
 * M3MetricsReader turns into JSON. On the markup side, app boxes, JVM tables, lazily filled table
 * rows and pagination are emitted, with names passed through escapeHtml or escapeJs before they
 * reach markup or script. The class keeps no state besides the logger, and the scripts it writes
 * rely on page globals such as colorset, chart_global_font_family, chart_label_font_color and the
 * loadTable/m3Actions handlers.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.entity.Org;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.BundleUploadServlet;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.storage.StoreMan;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure static helper class: every method builds its result from its arguments and the current
 * time, so calls can come in any order.
 */
public class M3LandingPageHTMLBuilder {
	/**
	 * Every catch block in this class logs here and then returns a fallback (partial HTML, an
	 * empty map, an empty string or null) instead of rethrowing.
	 */
	private static final Logger s_logger = LogManager.getLogger(M3LandingPageHTMLBuilder.class);

	/**
	 * Each key is an app name; only whether its list is empty is read here. Boxes are laid out two
	 * per row: with three apps, row one holds apps 1 and 2 and is closed at count 2, and row two
	 * holds app 3 and is closed because the map size equals count 3. On an exception the HTML
	 * written so far is returned.
	 */
	public static String buildM3AppHTMLDivs(Map<String, List<String>> appMetricsJSON) {

		StringBuilder appHTMLDivsBuilder = new StringBuilder();
		try {
			// A null or empty map yields a single no-data block instead of an empty row wrapper.
			if (appMetricsJSON == null || appMetricsJSON.isEmpty()) {
				return appHTMLDivsBuilder.append("<div class=\"no-data-found\">")
						.append("<img style=\"width: 180px;\" src=\"assets/yc-images/no-problems.svg\" alt=\"No Problems\"><h3>No Metrics Found</h3>")
						.append("</div>")
						.toString();
			}
			// count is the number of app boxes written so far, and drives when row wrappers open
			// and close.
			int count = 0;
			appHTMLDivsBuilder.append("<div class=\"flex-c flex-c-100-d flex-100-t jc-between flex-100-m\">");
			for (Entry<String, List<String>> apps : appMetricsJSON.entrySet()) {
				// The first row wrapper is opened before the loop, so a new one is opened only
				// when an even, non-zero number of boxes is already written.
				if (count != 0 && count % 2 == 0) {
					appHTMLDivsBuilder
							.append("<div class=\"flex-c flex-c-100-d flex-100-t jc-between flex-100-m\">");
				}

				// The app name is URL-encoded for the query string and then HTML-escaped for the
				// attribute. The raw name, HTML-escaped, is also the id of the chart container,
				// which is the element buildJS binds its chart to. An empty metrics list puts the
				// 30-minute no-data message inside that container.
				appHTMLDivsBuilder.append("<div class=\"app-box app-box-50-d app-box-100-m app-box-100-t jc-between flex-dir\">")
						.append("<h3 class=\"app-name\"><i class=\"fa fa-list-ul\" aria-hidden=\"true\"></i> <a href=\"yc-dashboard-m3-app.jsp?app="
								+ escapeHtml(URLEncoder.encode(apps.getKey(), "UTF-8")) + "\" class=\"appName\">" + escapeHtml(apps.getKey()) + "</a> GC Throughput</h3>")
						.append("<div class=\"box box-50-d box-100-t box-100-m box-w-icon box-w-graph padding-m\">")
						.append("<img class=\"app-noData section-loader\" id=\"" + escapeHtml(apps.getKey()) + "loader\" alt=\"Loader\" src=\"assets/yc-images/loading.gif\">")
						.append("<div class=\"chart-container chart-doughnut-container\" id=\"" + escapeHtml(apps.getKey()) + "\">"
								+ ((apps.getValue().size() == 0)
										? "<h4 class=\"app-noData\">No metrics found in last 30 minutes</h4>"
										: ""))
						.append("</div>").append("</div>").append("<script>").append(buildJS(apps.getKey()))
						.append("</script>").append("</div>");

				// After the increment, an even count closes a full row of two boxes.
				if (++count != 0 && count % 2 == 0) {
					appHTMLDivsBuilder.append("</div>");
				} else if (appMetricsJSON.size() == count) {
					appHTMLDivsBuilder.append("</div>");
				}
			}

		} catch (Exception exception) {
			s_logger.error("Failed to build Application HTML divs: " + ExceptionUtil.getDetails(exception));
		}

		return appHTMLDivsBuilder.toString();
	}

	/**
	 * Uses the date part of the current timestamp as both the start and end date, so only paths
	 * for the current day are returned. A failure is logged and an empty map is returned.
	 */
	public static Map<String, List<String>> getFilePathByApps(Org org) {
		Map<String, List<String>> tpFilepathsByApps = new HashMap<>();
		try {
			String startDate = BundleUploadServlet.getTimeStamp();
			// Index 0 always exists after split, even when the timestamp has no 'T'.
			String[] startDateTime = startDate.split("T");

			tpFilepathsByApps = M3MetricsReader.getThroughPutByApp(org, startDateTime[0], startDateTime[0]);

		} catch (Exception exception) {
			s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(exception));

		}
		return tpFilepathsByApps;
	}

	/**
	 * The second argument is a serialised list of paths: "[\"p1\",\"p2\"]" has its brackets and
	 * quotes stripped, leaving "p1,p2", which is split into p1 and p2. Those files are loaded,
	 * each series is kept to the last 30 minutes, and the merged average is returned as a
	 * JSONArray, or null on failure.
	 */
	public static JSONArray buildAppsJSON(Org org, String tpFilepathsByApps) {
		try {
			String startDate = BundleUploadServlet.getTimeStamp();
			String[] startDateTime = startDate.split("T");

			// The time part is expected as HH-mm-ss, so dashes become colons before parsing.
			// LocalTime wraps at midnight: at 00:10 the start becomes 23:40, so its date moves
			// back one day.
			LocalTime thirtyMinTime = LocalTime.parse(startDateTime[1].replace("-", ":")).minusMinutes(30);
			String thirtyMinDate = thirtyMinTime.isAfter(LocalTime.parse(startDateTime[1].replace("-", ":")))
					? LocalDate.parse(startDateTime[0]).minusDays(1).toString() : startDateTime[0];
			// StoreMan is built for the org and is what buildMetrics reads the listed files
			// through.
			StoreMan storeMan = new StoreMan(org);

			// Only brackets and double quotes are removed; the commas left behind are the
			// separators used by the split below.
			tpFilepathsByApps = tpFilepathsByApps.replaceAll("\\[", "").replaceAll("\\]", "").replace("\"", "");
			// Arrays.asList gives a fixed-size view, so the list handed to buildMetrics cannot
			// grow or shrink.
			List<String> tpFilePaths = Arrays.asList(tpFilepathsByApps.split(","));

			List<Map<String, List<String>>> tpMetrics = M3MetricsReader.buildMetrics(storeMan, tpFilePaths);

			List<List<String>> allFilteredTP = new ArrayList<>();
			for (Map<String, List<String>> tpMetric : tpMetrics) {
				// The window start is put back into the same "dateTHH-mm-ss" shape as startDate:
				// 10:15:30 gives "09-45-30". LocalTime.toString drops zero seconds, so 10:30:00
				// gives "10-00".
				List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric,
						thirtyMinDate + "T" + thirtyMinTime.toString().replace(":", "-"), startDate);
				// Null or empty filter results are dropped, so they add no keys to the average.
				if (filteredMetrics != null && filteredMetrics.size() != 0) {
					allFilteredTP.add(filteredMetrics);
				}
			}

			List<String> averageThroughPut = avgThroughPutApp(allFilteredTP);
			return M3MetricsReader.buildJSONArray(averageThroughPut);

		} catch (Exception exception) {
			s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(exception));
			// Callers get null, not an empty array, when anything above throws.
			return null;
		}
	}	
	/**
	 * Unlike the other builders, the caller supplies both the path list and the window bounds. The
	 * bounds go to filterMetrics unchanged, so they must use the format it compares against.
	 * Returns null on failure.
	 */
	public static String buildTPJSON(Org org, List<String> tpFilepathsByApps, String startDate,String endDate) {
		try {
			
			StoreMan storeMan = new StoreMan(org);

			List<Map<String, List<String>>> tpMetrics = M3MetricsReader.buildMetrics(storeMan, tpFilepathsByApps);

			List<List<String>> allFilteredTP = new ArrayList<>();
			for (Map<String, List<String>> tpMetric : tpMetrics) {
				List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric,
						startDate, endDate);
				if (filteredMetrics != null && filteredMetrics.size() != 0) {
					allFilteredTP.add(filteredMetrics);
				}
			}

			List<String> averageThroughPut = avgThroughPutApp(allFilteredTP);
			return M3MetricsReader.buildJSON(averageThroughPut,false);

		} catch (Exception exception) {
			s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(exception));
			return null;
		}
	}

	
	/**
	 * For each app listed for the current day, its files are loaded, cut to the last 30 minutes,
	 * averaged and serialised. The result is a map from app name to a list of at most one JSON
	 * string, which is the shape buildM3AppHTMLDivs takes. If an exception is thrown, the apps
	 * finished before it are still returned.
	 */
	public static Map<String, List<String>> buildAppsJSON(Org org) {
		Map<String, List<String>> appsJSON = new HashMap<>();
		try {
			String startDate = BundleUploadServlet.getTimeStamp();
			String[] startDateTime = startDate.split("T");

			// Same 30-minute window as the overload above, including the step back one day when
			// the subtraction wraps past midnight.
			LocalTime thirtyMinTime = LocalTime.parse(startDateTime[1].replace("-", ":")).minusMinutes(30);

			String thirtyMinDate = thirtyMinTime.isAfter(LocalTime.parse(startDateTime[1].replace("-", ":")))
					? LocalDate.parse(startDateTime[0]).minusDays(1).toString() : startDateTime[0];

			// Paths are listed for the current date only, even when the window starts on the
			// previous day.
			Map<String, List<String>> tpFilepathsByApps = M3MetricsReader.getThroughPutByApp(org, startDateTime[0],
					startDateTime[0]);

			// One StoreMan serves every app in the loop below.
			StoreMan storeMan = new StoreMan(org);

			for (Entry<String, List<String>> tpFilepathByApp : tpFilepathsByApps.entrySet()) {

				List<Map<String, List<String>>> tpMetrics = M3MetricsReader.buildMetrics(storeMan,
						tpFilepathByApp.getValue());

				// appJSON starts empty for each app and gains one string only if the serialised
				// JSON passes StringUtil.isValid.
				List<String> appJSON = new ArrayList<>();
				List<List<String>> allFilteredTP = new ArrayList<>();
				for (Map<String, List<String>> tpMetric : tpMetrics) {
					List<String> filteredMetrics = M3MetricsReader.filterMetrics(tpMetric,
							thirtyMinDate + "T" + thirtyMinTime.toString().replace(":", "-"), startDate);
					if (filteredMetrics != null && filteredMetrics.size() != 0) {
						allFilteredTP.add(filteredMetrics);
					}
				}

				List<String> averageThroughPut = avgThroughPutApp(allFilteredTP);
				String JSON = M3MetricsReader.buildJSON(averageThroughPut);
				if (StringUtil.isValid(JSON)) {
					appJSON.add(JSON);
				}

				// The app is put in the map even with an empty list, so the page can still show
				// its box with the no-data message.
				appsJSON.put(tpFilepathByApp.getKey(), appJSON);

			}

		} catch (Exception exception) {
			s_logger.error("Failed to build Application JSON map: " + ExceptionUtil.getDetails(exception));

		}
		return appsJSON;
	}
	

	/**
	 * Groups "key=value" strings by key and averages each group. A TreeMap keeps the output sorted
	 * by key. A "null" value adds nothing to the sum and is not counted in the divisor: 98, null
	 * and 96 under one key give (98 + 96) / 2 = 97. A key whose values sum to 0 is left out. An
	 * entry without '=' throws, and the caller's catch handles it.
	 */
	public static List<String> avgThroughPutApp(List<List<String>> allFilteredTP) {
		List<String> averageThroughPut = new ArrayList<>();
		Map<String, List<String>> arrangedThroughput = new TreeMap<>();
		for (List<String> filteredTP : allFilteredTP) {
			for (String tp : filteredTP) {
				// Only the first two parts of the split are used, so text after a second '=' is
				// ignored.
				String[] tpMetric = tp.split("=");

				// The first time a key is seen it gets a new list; later values for the same key
				// are appended to that list.
				if (arrangedThroughput.get(tpMetric[0]) == null) {
					arrangedThroughput.put(tpMetric[0], new ArrayList<>());
				}
				arrangedThroughput.get(tpMetric[0]).add(tpMetric[1]);
			}
		}

		for (Entry<String, List<String>> avgTPs : arrangedThroughput.entrySet()) {
			double throughPutTotal = 0;
			int throughPutCount = 0;
			for (String throughPutValue : avgTPs.getValue()) {
				if (throughPutValue.equals("null")) {
					continue;
				}
				throughPutTotal = throughPutTotal + Double.valueOf(throughPutValue);
				throughPutCount++;
			}
			// A total of zero also covers a key whose values are all "null". In that case the
			// count is 0 too, and skipping the key avoids dividing 0 by 0, which would give NaN.
			if (throughPutTotal != 0) {
				throughPutTotal = throughPutTotal / throughPutCount;
				// The average is written with Double's string form, so (98 + 96) / 2 is written as
				// "key=97.0".
				averageThroughPut.add(avgTPs.getKey() + "=" + throughPutTotal);
			}
		}
		return averageThroughPut;
	}

	/**
	 * Applies the same grouping and averaging as avgThroughPutApp, but to each response's filtered
	 * throughput metrics. Keys are merged across responses, so two JVMs reporting 98 and 96 under
	 * one key give 97.0. Returns an empty string on failure.
	 */
	public static String buildThroughPutAvgDataPoints(Map<String, M3ReportResponse> gcMetricsResponses) {
		try {
			Map<String, List<String>> avgThroughPuts = new TreeMap<>();
			List<String> avgThroughPut = new ArrayList<>();

			for (Entry<String, M3ReportResponse> response : gcMetricsResponses.entrySet()) {
				for (String metric : response.getValue().getFilteredGCThroughputMetrics()) {
					String[] metrics = metric.split("=");
					if (avgThroughPuts.get(metrics[0]) == null) {
						avgThroughPuts.put(metrics[0], new ArrayList<>());
					}
					avgThroughPuts.get(metrics[0]).add(metrics[1]);
				}
			}

			for (Entry<String, List<String>> avgThroughput : avgThroughPuts.entrySet()) {
				double throughPutTotal = 0;
				int throughPutCount = 0;
				for (String throughPutValue : avgThroughput.getValue()) {
					if (throughPutValue.equals("null")) {
						continue;
					}
					throughPutTotal = throughPutTotal + Double.valueOf(throughPutValue);
					throughPutCount++;
				}
				if (throughPutTotal != 0) {
					throughPutTotal = throughPutTotal / throughPutCount;
					avgThroughPut.add(avgThroughput.getKey() + "=" + throughPutTotal);
				}
			}
			
			return M3MetricsReader.buildJSON(avgThroughPut,false);
		} catch (Exception exception) {
			s_logger.error("Failed to build M3 average throughPut: " + ExceptionUtil.getDetails(exception));
		}
		// Failure here yields an empty string, unlike the JSON builders above, which return null.
		return new String();
	}
	public static StringBuilder buildJS(String appName ) {

		StringBuilder appJS = new StringBuilder();
		appJS.append(
				"CanvasJS.addColorSet(\"colorset-portfolio\", colorset);\n" + "window[\"" + escapeJs(appName + "chart")
						+ "\"] = new CanvasJS.Chart(\"" + escapeJs(appName)
						+ "\",\n {"
						+ "colorSet: \"colorset-portfolio\",\n"
						+ "animationEnabled: true,\n"
						+ "toolbar: {itemBackgroundColorOnHover: \"#72C02C\"},\n"
						+ "toolTip: {content: \"{label} : {y}%\"},\n"
						+ "axisX:{labelFontWeight: \"bold\",\n"
						+ "valueFormatString: \"hh:mm:ss\", \n"
				        + "gridThickness: 0.1,\n"
						+ "lineColor : \"grey\",\n"
				        + "gridColor : \"grey\",\n"
				        + "labelFontFamily: chart_global_font_family,\n"
				        + "labelFontColor: chart_label_font_color },\n"
				        + "axisY: {gridThickness: 0.1,\n"
				        + "gridColor : \"grey\",\n"
				        + "lineThickness : 0.2,\n"
				        + "labelFontFamily: chart_global_font_family,\n"
				        + "labelFontColor: chart_label_font_color,\n"
				        + "labelFontWeight: \"bold\"},\n"
				        + "data: [{type: \"line\",\n"
				        + "markerSize: 0,\n"
				        + "fillOpacity: .9,\n"
				        + "dataPoints: []\n"
				        + "},]\n"
				        + "});\n");
		return appJS;
        
	}

	/**
	 * Builds an empty, unrendered chart. It is stored under "chart" + appName, a prefix where
	 * buildJS uses a suffix, and it reads the page-level toolTip variable that the
	 * buildAppMetricsTable header script declares. Scatter charts omit markerSize 0, so their
	 * points stay visible. The colour set must already be registered, as buildJS and
	 * buildThroughPutJS do.
	 */
	public static StringBuilder buildDynamicJS(String appName,String chartType) {

		StringBuilder appJS = new StringBuilder();
		appJS.append("<script>window[\"" + escapeJs("chart" + appName)
				+ "\"] = new CanvasJS.Chart(\"" + escapeJs(appName)
				+ "\",\n {"
				+ "colorSet: \"colorset-portfolio\",\n"
				+ "animationEnabled: true,\n"
	            + "toolTip: toolTip,\n"
				+ "toolbar: {itemBackgroundColorOnHover: \"#72C02C\"},\n"
				+ "axisX:{labelFontWeight: \"bold\",\n"
		        + "gridThickness: 0.1,\n"
		        + "gridColor : \"grey\",\n"
		        + "labelFontFamily: chart_global_font_family,\n"
		        + "labelFontColor: chart_label_font_color,labelAngle: 0,crosshair: {enabled: true,snapToDataPoint: true,valueFormatString: \"HH:mm\"} },\n"
		        
		        + "axisY: {gridThickness: 0.1,\n"
		        + "gridColor : \"grey\",\n"
		        + "lineThickness : 0.2,\n"
		        + "labelFontFamily: chart_global_font_family,\n"
		        + "labelFontColor: chart_label_font_color,\n"
		        + "labelFontWeight: \"bold\"},\n"
		       
		        
	            + "data: [{type: \""+chartType+"\",\n"
	            + "fillOpacity: .9,\n"
	            + (chartType.equals("scatter") ? "" : "markerSize: 0,\n") 
	            + "color: \"#72C02C\",\n"
	            + "dataPoints: []\n"
	            + "}]\n"
	            + "});\n"
				+ "</script>" );
		return appJS;

	}
	
	/**
	 * Same chart as the overload above, but array is inserted raw between the dataPoints brackets,
	 * so it must already be comma-separated JavaScript point objects. The axis labels and
	 * crosshair use dateFormat's CanvasJS pattern, and the chart is rendered at once.
	 */
	public static StringBuilder buildDynamicJS(String appName,String chartType,String array, DateFormat dateFormat) {

		StringBuilder appJS = new StringBuilder();
		appJS.append("<script>window[\"" + escapeJs("chart" + appName)
				+ "\"] = new CanvasJS.Chart(\"" + escapeJs(appName)
				+ "\",\n {"
				+ "colorSet: \"colorset-portfolio\",\n"
				+ "animationEnabled: true,\n"
				+ "toolTip: {content: \"{x}:{y}\"},\n"
				+ "toolbar: {itemBackgroundColorOnHover: \"#72C02C\"},\n"
				+ "axisX:{labelFontWeight: \"bold\",\n"
		        + "gridThickness: 0.1,\n"
		        + "gridColor : \"grey\",\n"
		        + "valueFormatString: \""+ dateFormat.getCanvasJSFormat() + "\","
		        + "labelFontFamily: chart_global_font_family,\n"
		        + "labelFontColor: chart_label_font_color,labelAngle: 0,crosshair: {enabled: true,snapToDataPoint: true,valueFormatString: \"" + dateFormat.getCanvasJSFormat() + "\"} },\n"
		        + "axisY: {gridThickness: 0.1,\n"
		        + "gridColor : \"grey\",\n"
		        + "lineThickness : 0.2,\n"
		        + "labelFontFamily: chart_global_font_family,\n"
		        + "labelFontColor: chart_label_font_color,\n"
		        + "labelFontWeight: \"bold\"},\n"
       
	            + "data: [{type: \""+chartType+"\",\n"
	            + "fillOpacity: .9,\n"
	            + (chartType.equals("scatter") ? "" : "markerSize: 0,\n") 
	            + "color: \"#72C02C\",\n"
	            + "dataPoints: [" + array + "]\n"
	            + "}]\n"
	            + "});\n"
				+ "window[\"" + escapeJs("chart" + appName) + "\"].render();" + "</script>" );
		return appJS;

	}
	
	/**
	 * Registers the colour set and builds one unrendered chart on the element "throughputChart".
	 * The chart is held in the page variable chart and has a single empty line series for data
	 * that arrives later.
	 */
	public static String buildThroughPutJS() {
		
		StringBuilder appJS = new StringBuilder();
		appJS.append("<script>")
		.append("CanvasJS.addColorSet(\"colorset-portfolio\", colorset);\n"
				+ "var chart = new CanvasJS.Chart(\"throughputChart\",\n"
				+ "{"
				+ "colorSet: \"colorset-portfolio\",\n"
				+ "title:{text: \"Average ThroughPut %\"},"
				+ "axisX:{labelFontWeight: \"bold\",\n"
		        + "gridThickness: 0.1,\n"
		        + "lineColor : \"grey\",\n"
		        + "gridColor : \"grey\",\n"
		        + "labelFontFamily: chart_global_font_family,\n"
		        + "labelFontColor: chart_label_font_color,labelAngle: 0,crosshair: {enabled: true,snapToDataPoint: true,valueFormatString: \"HH:mm\"} },\n"
		        + "axisY: {gridThickness: 0.1,\n"
		        + "gridColor : \"grey\",\n"
		        + "lineThickness : 0.2,\n"
		        + "labelFontFamily: chart_global_font_family,\n"
		        + "labelFontColor: chart_label_font_color,\n"
		        + "labelFontWeight: \"bold\"},\n"

				+ "toolTip: {shared: true, content:\"{label}: {y}%\"},\n"
				+ "legend: {cursor: \"pointer\","
				+ "verticalAlign: \"top\","
				+ "horizontalAlign: \"center\","
				+ "dockInsidePlotArea: true,},\n"
		        + "data: [")
		        .append("{type:\"line\", markerSize: 0,dataPoints: []},\n");
		appJS.append("]});\n"
				+ "</script>" );
		
		return appJS.toString();
		
	} 
	
	/**
	 * Each key is expected to contain '-', and the part after the first dash, trimmed, becomes the
	 * chart id suffix. "host-42" gives ids ThroughPut42, pt42 and ocr42 for throughput, pause time
	 * and creation rate. dataPoints is filled as a side effect, mapping each chart's window name
	 * to its raw series. Pagination counts totalJVMCount, so responses is shown exactly as given,
	 * without slicing. On an exception the HTML built so far is returned.
	 */
	public static String buildAppMetricsTable(Map<String, M3ReportResponse> responses, JSONObject dataPoints, DateFormat dateFormat, int pageNo, int totalJVMCount,int limit) {

		StringBuilder appMetricsHTML = new StringBuilder();
		try {
			
			appMetricsHTML.append(" <script>" +
		            " var toolTip = {shared: true, content:\"{legendText}\"};\n" +
					" var charts = []; </script>\n").append("<table class=\"cmn-table\"><thead>")
				.append("<tr>")
					.append("<th class=\"heading\">").append("JVMs").append("<a class=\"info\"></a>")
					.append("<span class=\"tooltip\">Displays the IP address and the process Id of the JVM that is monitored.</span>").append("</th>")
					.append("<th class=\"heading\">").append("GC ThroughPut (%)").append("<a class=\"info\"></a>")
					.append("<span class=\"tooltip\">GC Throughput indicates the amount of time application spends in processing actual customer transactions vs amount of time it spends in processing garbage collection activity. If application's GC throughput is 98%, it indicates application is spending 98% of its time in processing customer activity and only remainder 2% in processing garbage collection activity. One should always target for higher GC throughput percentage for better performance..</span>")
					.append("</th>")
					.append("<th class=\"heading\">").append("GC Pause Time (ms)").append("<a class=\"info\"></a>")
					.append("<span class=\"tooltip\">Indicates the amount of time paused due to garbage collection activity.</span>")
				.append("</th>")
				.append("<th class=\"heading\">").append("Object Creation Rate").append("<a class=\"info\"></a>")
						.append("<span class=\"tooltip\">Amount of objects created by the application in a unit of time.</span>")
				.append("</th>")
			.append("</tr>")
		.append("</thead><tbody>");
			
			// A null map returns the header plus one no-data row, without pagination.
			if(responses == null) {
				return appMetricsHTML.append("<tr><td colspan=\"4\">No Metrics Found</td></tr>").toString();
			}
			
			for(Entry<String, M3ReportResponse> response: responses.entrySet()) {
				// A JVM with no throughput, pause or creation-rate data gets no row at all.
				if(response.getValue().getGCThroughputJSON().length() == 0 && response.getValue().getGCPauseTimeJSON().length() == 0 && response.getValue().getGCCreationRateJSON().length() == 0) {
					continue;
				}
				// The key is JavaScript-escaped for the m3Actions string literal and then
				// HTML-escaped because it sits inside an attribute.
				appMetricsHTML.append("<tr>")
							.append("<td>").append("<p class=\"m3-actions\" onclick=\"m3Actions('"+ escapeHtml(escapeJs(response.getKey().trim())) +"')\"> "+ escapeHtml(response.getKey()) +"</p>").append("</td>")
				
								
								.append("<td>");
								if(response.getValue().getGCThroughputJSON().length() == 0) {
									appMetricsHTML.append("-");
								} else {
									appMetricsHTML
									.append("<div class=\"m3AppChart\" id='ThroughPut" + escapeHtml(response.getKey().split("-")[1].trim()) + "'></div>")
									.append(buildDynamicJS("ThroughPut" + response.getKey().split("-")[1].trim(),"line",response.getValue().getGCThroughputJSON(),dateFormat));	
									// The key matches the window name buildDynamicJS gives the
									// chart ("chart" + id), so the page can look a chart's series
									// up by that name.
									dataPoints.put("chartThroughPut" + response.getKey().split("-")[1].trim(), response.getValue().getGCThroughputJSON());
								}
								appMetricsHTML.append("</td>")
							
								.append("<td>");
								if(response.getValue().getGCPauseTimeJSON().length() == 0) {
									appMetricsHTML.append("-");
								} else {
									appMetricsHTML
									.append("<div class=\"m3AppChart\" id='pt" + escapeHtml(response.getKey().split("-")[1].trim()) + "'></div>")
									.append(buildDynamicJS("pt" + response.getKey().split("-")[1].trim(),"scatter",response.getValue().getGCPauseTimeJSON(),dateFormat));
									dataPoints.put("chartpt" + response.getKey().split("-")[1].trim(), response.getValue().getGCPauseTimeJSON());
								}
								appMetricsHTML.append("</td>")
							
								.append("<td>");
								if(response.getValue().getGCCreationRateJSON().length() == 0) {
									appMetricsHTML.append("-");
								} else {
									appMetricsHTML
									.append("<div class=\"m3AppChart\" id='ocr" + escapeHtml(response.getKey().split("-")[1].trim()) + "'></div>")
									.append(buildDynamicJS("ocr" + response.getKey().split("-")[1].trim(),"splineArea",response.getValue().getGCCreationRateJSON(),dateFormat));
									dataPoints.put("chartocr" + response.getKey().split("-")[1].trim(), response.getValue().getGCCreationRateJSON());
								}
								appMetricsHTML.append("</td>");
								}
							
				// The header uses only <th>, so no <td> means every response was skipped and a
				// single no-data row is added instead.
				if(!appMetricsHTML.toString().contains("<td>") ) {
					appMetricsHTML.append("<tr><td colspan=\"4\">No Metrics Found</td></tr>");
				}
				appMetricsHTML.append("</tbody></table>");
				
				appMetricsHTML.append(buildPagination(totalJVMCount, limit, pageNo));
		} catch (Exception exception) {
			s_logger.error("Failed to build M3 Apps HTML table: " + ExceptionUtil.getDetails(exception));
		}

		return appMetricsHTML.toString();
	}
	
	/**
	 * Builds the skeleton for one page of JVMs: each row carries a loader in all three metric
	 * cells. The row id is the part after the first dash, so buildTableRow output can later
	 * replace that row's cells. pageNo is one-based, and pagination counts the whole list.
	 */
	public static String buildAppMetricsTable(List<String> JVMs, int pageNo,int limit) {

		StringBuilder appMetricsHTML = new StringBuilder();
		try {
			// Page 3 with limit 10 starts at index 20; end is capped by the list size, so a list
			// of 25 shows indexes 20 to 24.
			int start = pageNo == 1 ? 0 : (pageNo * limit) - limit;
			int end = Math.min(start + limit,JVMs.size());
			appMetricsHTML.append(" <script>" +
		            " var toolTip = {shared: true, content:\"{legendText}\"};\n" +
					" var charts = []; </script>\n").append("<table class=\"cmn-table\"><thead>")
				.append("<tr>")
					.append("<th class=\"heading\">").append("JVMs").append("<a class=\"info\"></a>")
					.append("<span class=\"tooltip\">Displays the IP address and the process Id of the JVM that is monitored.</span>").append("</th>")
					.append("<th class=\"heading\">").append("GC ThroughPut (%)").append("<a class=\"info\"></a>")
					.append("<span class=\"tooltip\">GC Throughput indicates the amount of time application spends in processing actual customer transactions vs amount of time it spends in processing garbage collection activity. If application's GC throughput is 98%, it indicates application is spending 98% of its time in processing customer activity and only remainder 2% in processing garbage collection activity. One should always target for higher GC throughput percentage for better performance..</span>")
					.append("</th>")
					.append("<th class=\"heading\">").append("GC Pause Time (ms)").append("<a class=\"info\"></a>")
					.append("<span class=\"tooltip\">Indicates the amount of time paused due to garbage collection activity.</span>")
				.append("</th>")
				.append("<th class=\"heading\">").append("Object Creation Rate").append("<a class=\"info\"></a>")
						.append("<span class=\"tooltip\">Amount of objects created by the application in a unit of time.</span>")
				.append("</th>")
			.append("</tr>")
		.append("</thead><tbody>");
			
			// An empty list returns the header and a single no-data row, with no pagination.
			if(JVMs == null || JVMs.isEmpty()) {
				return appMetricsHTML.append("<tr><td colspan=\"4\">No Metrics Found</td></tr>").toString();
			}
			
			for(int index = start; index < end; index++) {
				appMetricsHTML.append("<tr id='" + escapeHtml(JVMs.get(index).split("-")[1]) + "'>")
								.append("<td>").append("<p class=\"m3-actions\" onclick=\"m3Actions('"+ escapeHtml(escapeJs(JVMs.get(index))) +"')\"> "+ escapeHtml(JVMs.get(index)) +"</p>").append("</td>")
				
								.append("<td>")
								.append("<div class=\"loader\"><img class=\"section-loader\" alt=\"Loader\" src=\"assets/yc-images/loading.gif\"></div>").append("</td>")
							
								.append("<td>")
								.append("<div class=\"loader\"><img class=\"section-loader\" alt=\"Loader\" src=\"assets/yc-images/loading.gif\"></div>").append("</td>")
							
								.append("<td>")
								.append("<div class=\"loader\"><img class=\"section-loader\" alt=\"Loader\" src=\"assets/yc-images/loading.gif\"></div>").append("</td>");
								}
				                // Pagination is built from the full list size, not the slice
				                // shown.
				                appMetricsHTML.append("</tbody></table>");
				appMetricsHTML.append(buildPagination(JVMs.size(), limit, pageNo));
		} catch (Exception exception) {
			s_logger.error("Failed to build M3 Apps HTML table: " + ExceptionUtil.getDetails(exception));
		}

		return appMetricsHTML.toString();
	}
	
	/**
	 * Returns only the <td> cells for one JVM, in the same column order as the tables above, for
	 * filling a loader row. An empty series shows "-". Unlike buildAppMetricsTable, this does not
	 * record data points. Any exception is swallowed and the cells built so far are returned.
	 */
	public static String buildTableRow(String JVM,M3ReportResponse reportResponse,DateFormat dateFormat) {
		
		StringBuilder appMetricsHTML = new StringBuilder();
		try {
							appMetricsHTML.append("<td>").append("<p class=\"m3-actions\" onclick=\"m3Actions('"+ escapeHtml(escapeJs(JVM)) +"')\"> "+ escapeHtml(JVM) +"</p>").append("</td>")
							
							
				
							.append("<td>");
							if(reportResponse.getGCThroughputJSON().length() == 0) {
								appMetricsHTML.append("-");
							} else {
								appMetricsHTML
								.append("<div class=\"m3AppChart\" id='ThroughPut" + escapeHtml(JVM.split("-")[1].trim()) + "'></div>")
								.append(buildDynamicJS("ThroughPut" + JVM.split("-")[1].trim(),"line",reportResponse.getGCThroughputJSON(),dateFormat));	
							}
							appMetricsHTML.append("</td>")
						
							.append("<td>");
							if(reportResponse.getGCPauseTimeJSON().length() == 0) {
								appMetricsHTML.append("-");
							} else {
								appMetricsHTML
								.append("<div class=\"m3AppChart\" id='pt" + escapeHtml(JVM.split("-")[1].trim()) + "'></div>")
								.append(buildDynamicJS("pt" + JVM.split("-")[1].trim(),"scatter",reportResponse.getGCPauseTimeJSON(),dateFormat));
							}
							appMetricsHTML.append("</td>")
						
							.append("<td>");
							if(reportResponse.getGCCreationRateJSON().length() == 0) {
								appMetricsHTML.append("-");
							} else {
								appMetricsHTML
								.append("<div class=\"m3AppChart\" id='ocr" + escapeHtml(JVM.split("-")[1].trim()) + "'></div>")
								.append(buildDynamicJS("ocr" + JVM.split("-")[1].trim(),"splineArea",reportResponse.getGCCreationRateJSON(),dateFormat));
							}
							appMetricsHTML.append("</td>");
	
		} catch (Exception exception) {
		}

		return appMetricsHTML.toString();
	}
	
	/**
	 * Returns an empty builder when everything fits on one page (totalJVMCount <= limit). The
	 * links call the page functions loadTable(n), loadPrevPage and loadNextPage.
	 */
	public static StringBuilder buildPagination(int totalJVMCount,int limit,int pageNo) {
		StringBuilder pagination = new StringBuilder();
		if(totalJVMCount > limit) {
			// Link counters are zero-based and shown as counter + 1, and the loop stops before
			// linkEnd, so at most ten links show. Past the first five pages the window is centred
			// on pageNo: with 20 links and pageNo 8, counters 3..12 show pages 4..13.
			int links = totalJVMCount > 0 ? (int) Math.ceil((double) totalJVMCount / limit) : 0, linkStart = 0, linkEnd = 0;
			// With ten or fewer pages, every page gets a link.
			if(links <= 10) {
				linkStart = 0;
				linkEnd = links;
			}else if(pageNo <= 5) {
				linkStart = 0;
				linkEnd = 10;
				if(linkEnd > links) {
					linkEnd = links;
				}
			}else if((pageNo > 5) && (pageNo < (links - 4))) {
				linkStart = pageNo - 5;
				linkEnd = pageNo + 5;
			}else if(pageNo >= links - 4) {
				linkStart = links - 10;
				linkEnd = links;	
			}
				
			pagination.append("<div class=\"pagination\">")
			.append("<span class=\"page prev\" "+ ((pageNo == 1) ? "id =\"disabled\""  : "onclick=\"loadPrevPage()\"") +"> << </span>");
			for(int counter = linkStart; counter < linkEnd; counter++) {
				pagination.append("<span class=\"page" + ((counter == pageNo - 1) ? " active" : "") + "\" onclick=\"loadTable(" + (counter + 1) + ")\">")
				.append(counter + 1)
				.append("</span>");
			}
			// The next arrow is disabled once pageNo reaches the last page.
			pagination.append("<span class=\"page next\" "+ ((pageNo >= links) ? "id =\"disabled\""  : "onclick=\"loadNextPage()\"") +"> >> </span>")
			.append("</div>");				
		}
		
		return pagination;
	}
	
	/**
	 * '&' is replaced first, so the entities added by the later replacements are not escaped a
	 * second time. A null value becomes the text "null".
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return String.valueOf(value);
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String escapeJs(String value) {
		if (value == null) {
			return String.valueOf(value);
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.') {
				escaped.append(c);
			} else {
				escaped.append(String.format("\\u%04x", (int) c));
			}
		}
		return escaped.toString();
	}

	/**
	 * Returns the time minutes ago in the JVM's default time zone. The non-picker pattern gives
	 * the "dateTHH-mm-ss" shape that the 30-minute window code splits on 'T' and re-parses after
	 * turning dashes into colons.
	 */
	public static String getTimeStamp(int minutes, Boolean isDatePicker) {
		SimpleDateFormat formatter = new SimpleDateFormat(isDatePicker ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd'T'HH-mm-ss");
		Date date = new Date(new Date().getTime() - (minutes * 60 * 1000));
		return formatter.format(date);
	}
	
}
