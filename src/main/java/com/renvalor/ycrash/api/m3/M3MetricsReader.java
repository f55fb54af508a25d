/*
 * Reads stored GC and system metric files for an org and turns them into chart data for a chosen
 * time window. Files are first grouped, either by app name or by a two-token key taken from the
 * file name. The grouped paths are loaded through StoreMan.readM3Metrics into M3ReportResponse
 * maps keyed by day. Each day's records look like "yyyy-MM-dd'T'HH-mm-ss=value". setAllMetricsJSON
 * then trims those days to the window with filterMetrics and renders point lists with buildJSON.
 * build runs these steps in the order they need: load first, then filter and render.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.entity.Org;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class M3MetricsReader {
	private static final Logger s_logger = LogManager.getLogger(M3MetricsReader.class);
	public static final String M3 = "m3";
	public static final String COLON = ":";
	public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH-mm-ss";
	/**
	 * Parse pattern for window bounds and record timestamps; the time part uses dashes, so
	 * "10-15-00" and not "10:15:00".
	 */
	public static final String YYYY_MM_DDTHH_MM_SS = "yyyy-MM-dd'T'HH-mm-ss";
	/**
	 * 3,600,000 milliseconds in one hour.
	 */
	public static final int MILLI_TO_HOUR = 1000 * 60 * 60;

	/**
	 * Keys each throughput file found under the org's default unit within the time range by the
	 * fourth dash-separated token of its file name, so "a-b-c-app-x-m3-gc-throughput.txt" lands
	 * under "app".
	 */
	public static Map<String,List<String>> getThroughPutByApp(Org org, String startTime, String endTime) {
		Map<String,List<String>> throughPutMetrics = new HashMap<>();
		try {
			StoreMan storeMan = new StoreMan(org);
			List<String> allStoragePaths = storeMan.filterFiles(
					storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), startTime,
					endTime);
			for (String storagePath : allStoragePaths) {
				List<String> filePaths = storeMan.filterFilesByPrefix(storagePath, "-m3-gc-throughput.txt");
				for (String filePath : filePaths) {
					// The separator is wrapped in \Q...\E so split treats it literally even if it
					// is a regex metacharacter.
					String[] filePathTokens = filePath.split("\\Q" + storeMan.getStorageHandler().separator() + "\\E");
					String appName = filePathTokens[filePathTokens.length - 1].split("-")[3];
					if(throughPutMetrics.get(appName) == null)
						throughPutMetrics.put(appName, new ArrayList<>());
					throughPutMetrics.get(appName).add(filePath);
				}
			}
		} catch(Exception e) {
			// Any failure is logged, and whatever was grouped before it is still returned.
			s_logger.error("Failed to getThroughPutByApp: "+ExceptionUtil.getBriefDetails(e));
		} 
		return throughPutMetrics;
	}

	/**
	 * Loads one page of grouped files, then filters and renders every loaded entry; the JVM
	 * argument only decides whether CPU and memory files are read.
	 */
	public static Map<String, M3ReportResponse> build(StoreMan storeMan, Map<String, List<String>> allFiles, String startTime,
			String endTime, String JVM, int pageNo, int limit) {
		Map<String, M3ReportResponse> filteredMetrics = new HashMap<>();
		try {
			filteredMetrics = buildMetrics(storeMan, allFiles, JVM, pageNo, limit);
			setAllMetricsJSON(filteredMetrics, startTime, endTime);
		} catch (Exception e) {
			s_logger.error("Failed to build M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
		}
		return filteredMetrics;
	}
	
	/**
	 * Single-group variant that reads GC files only; unlike the map version it returns null if
	 * loading or rendering throws.
	 */
	public static M3ReportResponse build(StoreMan storeMan, List<String> allFiles, String startTime,
			String endTime) {
		M3ReportResponse filteredMetrics = null;
		try {
			filteredMetrics = buildM3ReportResponse(storeMan, allFiles);
			setAllMetricsJSON(filteredMetrics, startTime, endTime);
		} catch (Exception e) {
			s_logger.error("Failed to build M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
			return null;
		} 
		return filteredMetrics;
	}
	

	/**
	 * All entries are handled inside one try, so an exception on one entry leaves the remaining
	 * entries unrendered.
	 */
	public static void setAllMetricsJSON(Map<String, M3ReportResponse> filteredMetrics, String startTime, String endTime) {
		try {
			for (Map.Entry<String, M3ReportResponse> metrics : filteredMetrics.entrySet()) {
				List<String> filteredGCThroughputContents = filterMetrics(metrics.getValue().getGCThroughputMetrics(), startTime,
						endTime);
				List<String> filteredPauseTimeContents = filterMetrics(metrics.getValue().getGCPauseTimeMetrics(), startTime,
						endTime);
				List<String> filteredGCOCRContents = filterMetrics(metrics.getValue().getGCCreationRateMetrics(), startTime,
						endTime);
				// Throughput is the only series whose filtered records are kept as well, next to
				// their rendered string.
				metrics.getValue().setGCThroughputJSON(buildJSON(filteredGCThroughputContents, Boolean.FALSE));
				metrics.getValue().setFilteredGCThroughputMetrics(filteredGCThroughputContents);
				metrics.getValue().setGCPauseTimeJSON(buildJSON(filteredPauseTimeContents, Boolean.FALSE));
				// Creation-rate values carry units, so they are rendered with isOCR true and
				// converted to one shared unit.
				metrics.getValue().setGCCreationRateJSON(buildJSON(filteredGCOCRContents, Boolean.TRUE));
				// CPU and memory are rendered only when both maps exist; buildMetrics creates them
				// only when JVM was non-null and a matching macro file was seen.
				if (metrics.getValue().getCPUMetrics() != null && metrics.getValue().getMemoryMetrics() != null) {
					List<String> filteredCPUContents = filterMetrics(metrics.getValue().getCPUMetrics(), startTime, endTime);
					List<String> filteredMemoryContents = filterMetrics(metrics.getValue().getMemoryMetrics(), startTime,
							endTime);

					metrics.getValue().setCPUJSON(buildJSON(filteredCPUContents, Boolean.FALSE));
					metrics.getValue().setMemoryJSON(buildJSON(filteredMemoryContents, Boolean.FALSE));
				}

			}
		} catch (Exception e) {
			s_logger.error("Failed to Set M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
		}
	}
	
	public static void setAllMetricsJSON(M3ReportResponse filteredMetrics, String startTime, String endTime) {
		try {
				List<String> filteredGCThroughputContents = filterMetrics(filteredMetrics.getGCThroughputMetrics(), startTime,
						endTime);
				List<String> filteredPauseTimeContents = filterMetrics(filteredMetrics.getGCPauseTimeMetrics(), startTime,
						endTime);
				List<String> filteredGCOCRContents = filterMetrics(filteredMetrics.getGCCreationRateMetrics(), startTime,
						endTime);
				filteredMetrics.setGCThroughputJSON(buildJSON(filteredGCThroughputContents, Boolean.FALSE));
				filteredMetrics.setFilteredGCThroughputMetrics(filteredGCThroughputContents);
				filteredMetrics.setGCPauseTimeJSON(buildJSON(filteredPauseTimeContents, Boolean.FALSE));
				filteredMetrics.setGCCreationRateJSON(buildJSON(filteredGCOCRContents, Boolean.TRUE));
			
		} catch (Exception e) {
			s_logger.error("Failed to Set M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
		}
	}

	/**
	 * Integer division truncates, so a 90-minute window gives 5,400,000 / 3,600,000 = "1". A bound
	 * that does not parse gives "0".
	 */
	public static String getNoofHrsSelected(String startTime, String endTime) {
		String noOfHrs = "0";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(YYYY_MM_DDTHH_MM_SS);
			Date startDateTime = formatter.parse(startTime);
			Date endDateTime = formatter.parse(endTime);
			return String.valueOf((endDateTime.getTime() - startDateTime.getTime()) / MILLI_TO_HOUR);
		} catch(Exception e) {
			s_logger.error("Failed to find no of hours between start time & end time: "+ExceptionUtil.getBriefDetails(e));
		}
		return noOfHrs;
	}
	
	/**
	 * metrics maps a "yyyy-MM-dd" day to that day's records. Bounds are "yyyy-MM-ddTHH-mm-ss", and
	 * both ends are inclusive.
	 */
	public static List<String> filterMetrics(Map<String, List<String>> metrics, String startTime, String endTime) {
		List<String> filteredContents = new ArrayList<>();
		try {
			String[] startDateTime = startTime.split("T");
			String[] endDateTime = endTime.split("T");
			LocalDate startDate = LocalDate.parse(startDateTime[0]);
			LocalDate endDate = LocalDate.parse(endDateTime[0]);
			if (startDate.isEqual(endDate)) {
				// If the day has no records, the null list throws inside the helper, and the catch
				// returns the empty list.
				return filterRecordsBySameDayTime(metrics.get(startDateTime[0]), startDateTime[1], endDateTime[1]);
			} else {
				// For a window from day D at 22-00-00 to D+2 at 02-00-00, daysBetween is 2. The
				// loop takes D from 22-00-00 onward, all of D+1, and D+2 up to 02-00-00.
				long daysBetween = ChronoUnit.DAYS.between(startDate, endDate);
				for (int days = 0; days <= daysBetween; days++) {
					if (days == 0) {
						if (metrics.get(startDateTime[0]) != null) {
							filteredContents.addAll(filterRecordsByStartTime(metrics.get(startDateTime[0]), startDateTime[1]));
						}
					} else if (days == daysBetween) {
						if (metrics.get(endDateTime[0]) != null) {
							filteredContents.addAll(filterRecordsByEndTime(metrics.get(endDateTime[0]), endDateTime[1]));
						}
					} else {
						// startDate advances only on middle days, so on pass n it names day D+n.
						// Missing middle days are skipped.
						startDate = startDate.plusDays(1);
						if (metrics.keySet().contains(startDate.toString())) {
							filteredContents.addAll(metrics.get(startDate.toString()));
						}

					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to filter the M3 metrics: " + ExceptionUtil.getDetails(e));
		}
		return filteredContents;
	}

	/**
	 * Renders label-style points such as {y : ..., legendText : "<full timestamp>", label :
	 * "10:15:00"}, each followed by a comma. Records whose value is the text "null" are skipped.
	 * There is no try here, so a malformed record throws to the caller.
	 */
	public static String buildJSON(List<String> allMetrics) {
		StringBuilder builder = new StringBuilder();
		if(allMetrics == null) 
			return builder.toString();
		
		for (String metric : allMetrics) {
			String[] metrics = metric.split("=");
			if(metrics[1].equals("null"))
				continue;
			builder.append(
					"{y : " + DataFormatter.decimalFormat(Double.valueOf(metrics[1])) + ", legendText : \"" + metrics[0] + "\", label : \""+ metrics[0].split("T")[1].replaceAll("-", ":")+"\"},");
		}
		return builder.toString();
	}
	
	/**
	 * Splits on "T" before "=", so legendText holds only the time "10-15-00" and label holds
	 * "10:15:00".
	 */
	public static JSONArray buildJSONArray(List<String> allMetrics) {
		JSONArray array = new JSONArray();
		try {
			if(allMetrics == null || allMetrics.isEmpty()) 
				return array;
			
			for (String metric : allMetrics) {
				String[] dateTimeMetric = metric.split("T");
				String[] metrics = dateTimeMetric[1].split("=");
				if(metrics[1].equals("null"))
					continue;
				array.put(new JSONObject().put("y", DataFormatter.decimalFormat(Double.valueOf(metrics[1]))).put("legendText", metrics[0]).put("label",  metrics[0].replaceAll("-", ":")));
			}
		} catch(Exception e) {
			s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}
		return array;
	}
	
	/**
	 * Renders "{y:<value>,x: <date string>}," points. With isOCR, each value is "<number>
	 * <unit>/<rest>" and is converted to the unit of the first non-null record, so all points
	 * share one scale.
	 */
	public static String buildJSON(List<String> allMetrics, Boolean isOCR) {
		StringBuilder builder = new StringBuilder();
		try {
			if(allMetrics == null || allMetrics.isEmpty()) 
				return builder.toString();
			
			
			BytesFormatter.Format preferredFormat = null;
			if(isOCR)
				preferredFormat	= preferredFormat(allMetrics);
			SimpleDateFormat dateParser = new SimpleDateFormat(YYYY_MM_DDTHH_MM_SS);
			Calendar cal = Calendar.getInstance();
			for (String metric : allMetrics) {
				// The timestamp is parsed before the null-value check, so a "null" record still
				// needs a valid timestamp.
				cal.setTime(dateParser.parse(metric.split("=")[0]));
				String dateString = new GraphDataFormatter().buildDateString(cal,null);
				// Dashes become commas across the whole record before splitting, so the time reads
				// "10,15,00". For OCR values, the commas are stripped again before Float parsing.
				String[] dateTimeMetric = metric.replace("-", ",").split("T");
				String[] metrics = dateTimeMetric[1].split("=");
				if(metrics[1].equals("null"))
					continue;
				builder.append("{y:"+(isOCR?BytesFormatter.convertTo(Float.valueOf(metrics[1].split(" ")[0].replace(",", "")), BytesFormatter.Format.valueOf(metrics[1].split(" ")[1].split("/")[0]), preferredFormat):DataFormatter.decimalFormat(Double.valueOf(metrics[1]))))
				.append(",x: "+dateString+"},");
			}
		} catch(Exception e) {
			s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}

	/**
	 * Returns the unit of the first record whose value is not "null", or null if the list holds no
	 * such record.
	 */
	public static BytesFormatter.Format preferredFormat(List<String> allMetrics) {
		for(String metric : allMetrics) {
			String[] metrics = metric.split("=");
			if(metrics[1].equals("null"))
				continue;
			return BytesFormatter.Format.valueOf(metrics[1].split(" ")[1].split("/")[0]);
		}
		return null;
	}

	/**
	 * Keeps records whose time of day lies between the two bounds, inclusive. Dashes are turned
	 * into colons so LocalTime can parse "10-15-00" as 10:15:00.
	 */
	public static List<String> filterRecordsBySameDayTime(List<String> allMetrics, String startTime, String endTime) {
		List<String> filteredContents = new ArrayList<>();
		LocalTime start = LocalTime.parse(startTime.replace("-", ":"));
		LocalTime end = LocalTime.parse(endTime.replace("-", ":"));
		for (String metric : allMetrics) {
			String[] dateTimeMetric = metric.split("T");
			String[] metrics = dateTimeMetric[1].split("=");
			LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
			if (metricTime.isBefore(start) || metricTime.isAfter(end))
				continue;

			filteredContents.add(metric);
		}
		return filteredContents;
	}

	/**
	 * First-day filter for multi-day windows: keeps records at or after the start time.
	 */
	public static List<String> filterRecordsByStartTime(List<String> allMetrics, String startTime) {
		List<String> filteredContents = new ArrayList<>();
		LocalTime start = LocalTime.parse(startTime.replace("-", ":"));
		for (String metric : allMetrics) {
			String[] dateTimeMetric = metric.split("T");
			String[] metrics = dateTimeMetric[1].split("=");
			LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
			if (metricTime.isBefore(start))
				continue;

			filteredContents.add(metric);
		}
		return filteredContents;
	}

	/**
	 * Last-day filter for multi-day windows: keeps records at or before the end time.
	 */
	public static List<String> filterRecordsByEndTime(List<String> allMetrics, String endTime) {
		List<String> filteredContents = new ArrayList<>();
		LocalTime end = LocalTime.parse(endTime.replace("-", ":"));
		for (String metric : allMetrics) {
			String[] dateTimeMetric = metric.split("T");
			String[] metrics = dateTimeMetric[1].split("=");
			LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
			if (metricTime.isAfter(end))
				continue;

			filteredContents.add(metric);
		}
		return filteredContents;
	}
	
	
	/**
	 * Pages over the group keys. Pages are 1-based, so pageNo 3 with limit 10 covers indexes 20 to
	 * 29, capped at the key count. Key order comes from the HashMap, so it is not sorted. A start
	 * past the end yields an empty map.
	 */
	public static Map<String, M3ReportResponse> buildMetrics(StoreMan storeMan, Map<String, List<String>> allFiles, String JVM,  int pageNo, int limit) {
		Map<String, M3ReportResponse> response = new HashMap<>();
		try {

			List<String> JVMs = new ArrayList<>(allFiles.keySet());
			int start = pageNo == 1 ? 0 : pageNo * limit - limit;
			int end = Math.min(start + limit, JVMs.size());
			for (int index = start; index < end; index++) {
				String key = JVMs.get(index);
				// Files of one key are merged into one response by suffix, and days from several
				// files are combined with putAll. When two files share a day, the later file's
				// list replaces the earlier one.
				for (String file : allFiles.get(key)) {
					if (file.contains("-m3-gc-throughput.txt")) {
						if(response.get(key) == null)
							response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>(), null, null));
						response.get(key).getGCThroughputMetrics().putAll(storeMan.readM3Metrics(file));
						
					} else if (file.contains("-m3-gc-pauseTime.txt")) {
						if(response.get(key) == null)
							response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>(), null, null));
						response.get(key).getGCPauseTimeMetrics().putAll(storeMan.readM3Metrics(file));
					} else if (file.contains("-m3-gc-creationRate.txt")) {
						if(response.get(key) == null)
							response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>(), null, null));
						response.get(key).getGCCreationRateMetrics().putAll(storeMan.readM3Metrics(file));
					} else if (JVM != null && file.contains("-macro-cpu.txt")) { 
						if(response.get(key) == null)
							response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()));
						if(response.get(key).getCPUMetrics() == null)
							response.get(key).setCPUMetrics(new HashMap<>());
						response.get(key).getCPUMetrics().putAll(storeMan.readM3Metrics(file));
					} else if (JVM != null && file.contains("-macro-memory.txt")) {
						if(response.get(key) == null)
							response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>()));
						if(response.get(key).getMemoryMetrics() == null)
							response.get(key).setMemoryMetrics(new HashMap<>());
						response.get(key).getMemoryMetrics().putAll(storeMan.readM3Metrics(file));
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to read m3 mertics: " + ExceptionUtil.getDetails(e));
		}
		return response;
	}
	
	/**
	 * Same merge as buildMetrics but for one file list and the three GC series only; other files
	 * are ignored.
	 */
	public static M3ReportResponse buildM3ReportResponse(StoreMan storeMan, List<String> allFiles) {
		M3ReportResponse response =  new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>(), null, null);
		try {
			for (String file : allFiles) {
				if (file.contains("-m3-gc-throughput.txt")) {
					response.getGCThroughputMetrics().putAll(storeMan.readM3Metrics(file));
				} else if (file.contains("-m3-gc-pauseTime.txt")) {
					response.getGCPauseTimeMetrics().putAll(storeMan.readM3Metrics(file));
				} else if (file.contains("-m3-gc-creationRate.txt")) {
					response.getGCCreationRateMetrics().putAll(storeMan.readM3Metrics(file));
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to read m3 mertics: " + ExceptionUtil.getDetails(e));
		}
		return response;
	}
	
	/**
	 * Groups files by the third and fifth dash-separated tokens of the file name, so
	 * "a-b-c-d-e-..." is keyed "c-e".
	 */
	public static Map<String, List<String>> getAllFilePaths(StoreMan storeMan, List<String> allStoragePaths, String filterToken) {
		Map<String, List<String>> allFiles = new HashMap<>();
		for (String storagePath : allStoragePaths) {
			List<String> files = storeMan.filterFilesByPrefix(storagePath, filterToken);
			if(files == null || files.size() == 0)
				continue;
			
			for (String file : files) {
				String[] fileNameTokens = file.split("\\Q" + storeMan.getStorageHandler().separator() + "\\E");
				String[] fileTokens = fileNameTokens[fileNameTokens.length-1].split("-");
				
				String JVM = fileTokens[2]+"-"+fileTokens[4];
				
				if(allFiles.get(JVM) == null) {
					allFiles.put(JVM, new ArrayList<>());
				}
				allFiles.get(JVM).add(file);
			}
		}
		return allFiles;
	}
	
	
	/**
	 * Same grouping, but a key is created only if its first file has records in the window. Later
	 * files for an existing key are added without a check. A first file with no records in the
	 * window is dropped, and the next file with that key is tested in its place.
	 */
	public static Map<String, List<String>> getAllFilePaths(StoreMan storeMan, List<String> allStoragePaths, String filterToken, String startTime, String endTime) {
		Map<String, List<String>> allFiles = new HashMap<>();
		for (String storagePath : allStoragePaths) {
			List<String> files = storeMan.filterFilesByPrefix(storagePath, filterToken);
			if(files == null || files.size() == 0)
				continue;
			
			for (String file : files) {
				String[] fileNameTokens = file.split("\\Q" + storeMan.getStorageHandler().separator() + "\\E");
				String[] fileTokens = fileNameTokens[fileNameTokens.length-1].split("-");
				
				String JVM = fileTokens[2]+"-"+fileTokens[4];
				
				if(allFiles.get(JVM) == null) {
					List<String> filteredMetrics = filterMetrics(storeMan.readM3Metrics(file), startTime, endTime);
					if(filteredMetrics != null && filteredMetrics.size() != 0) {
						allFiles.put(JVM, new ArrayList<>());
						allFiles.get(JVM).add(file);
					}
					continue;
				}
				allFiles.get(JVM).add(file);
			}
		}
		return allFiles;
	}
	
	
	/**
	 * Reads each path into its own day-keyed map, in input order. If one read fails, the maps
	 * already read are returned.
	 */
	public static List<Map<String, List<String>>> buildMetrics(StoreMan storeMan, List<String> allStoragePaths) {
		List<Map<String, List<String>>> metricsList = new ArrayList<>();
		try {
			for (String storagePath : allStoragePaths) {
				Map<String, List<String>> metrics = storeMan.readM3Metrics(storagePath);
				metricsList.add(metrics);
			}
		} catch (Exception e) {
			s_logger.error("Failed to m3 mertics: " + ExceptionUtil.getDetails(e));
		}
		return metricsList;
	}
}
