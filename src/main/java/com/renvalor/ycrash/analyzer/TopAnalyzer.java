package com.renvalor.ycrash.analyzer;

import com.renvalor.common.entity.OSType;
import com.renvalor.entity.threshold.Threshold;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.ps.PSTable;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.TopTask;
import com.renvalor.ycrash.entity.top.TopWinTask;
import com.renvalor.ycrash.entity.top.TotalUsedFree;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.util.RCAReportItemFactoryYC;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns the snapshots of top (or top -H) into a table of processes (or threads) and the RCA items
 * the host and its processes call for.
 *
 * Rules, on averages over the snapshots:
 * <li> a process above Threshold.CPU_PERCENTAGE CPU, or above Threshold.MEMORY_PERCENTAGE memory
 *      (where top gives memory as % or the host total is known), is a DANGER item;
 * <li> host CPU time: sy above SYS_TIME_LIMIT, wa above WA_TIME_LIMIT, st, si, hi above
 *      their limits, ni above NI_VALUE_LIMIT, and sy above us while the CPU is busy, are WARNING items;
 * <li> host memory: free (incl. buffers and cache) below 10% of the total is a WARNING, below 5% a
 *      DANGER item; used swap above 10% of the total memory is a WARNING.
 */
public class TopAnalyzer {

	private static final Logger s_logger = LogManager.getLogger(TopAnalyzer.class);

	public static final float SYS_TIME_LIMIT = 20f;
	public static final float WA_TIME_LIMIT = 10f;
	public static final float ST_TIME_LIMIT = 10f;
	public static final float SI_TIME_LIMIT = 10f;
	public static final float HI_TIME_LIMIT = 10f;
	public static final float NI_VALUE_LIMIT = 20f;
	/** sy greater than us counts only when sy + us reaches this (a busy CPU). */
	public static final float BUSY_CPU_LIMIT = 20f;
	public static final float FREE_MEMORY_WARNING = 10f;
	public static final float FREE_MEMORY_DANGER = 5f;
	public static final float SWAP_WARNING = 10f;

	/**
	 * Fills result from the snapshots.
	 *
	 * @param psTable             full commands and CPU times by pid (ps -eLf); null when not captured
	 * @param rcaReport           receives the RCA items
	 * @param processErrorCounter incremented once per process item
	 */
	public static void buildTaskTable(TopAnalysisResult result, List<TopData> topDatas, PSTable psTable, ProblemPrinter rcaReport,
			AtomicInteger processErrorCounter, HttpServletRequest request) {
		try {
			if (result == null || topDatas == null || topDatas.isEmpty()) {
				return;
			}
			result.setTopDataType(topDatas.get(0).getTopDataType());
			buildSeries(result, topDatas);
			result.setTable(buildRows(topDatas, psTable));

			if (rcaReport != null) {
				analyzeProcesses(result, rcaReport, processErrorCounter, request);
				analyzeCPU(topDatas, rcaReport);
				analyzeMemory(topDatas, rcaReport);
			}
		} catch (Exception e) {
			s_logger.error("Failed to build task table: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Rounds to two decimals, e.g. 78.456 gives 78.46.
	 */
	public static float round(float value) {
		return (float) (Math.round(value * 100d) / 100d);
	}

	private static void buildSeries(TopAnalysisResult result, List<TopData> topDatas) {
		List<Calendar> timestamps = new ArrayList<>(topDatas.size());
		List<DataPoint<Double>> used = new ArrayList<>();
		List<DataPoint<Double>> total = new ArrayList<>();
		List<DataPoint<Integer>> users = new ArrayList<>();
		boolean hasTimestamp = false;
		for (TopData topData : topDatas) {
			Calendar timestamp = topData.getTimestamp();
			hasTimestamp |= (timestamp != null);
			timestamps.add(timestamp);
			users.add(new DataPoint<>(timestamp, topData.getUsers()));
			if (topData.getMemStats() != null) {
				used.add(new DataPoint<>(timestamp, topData.getMemStats().getUsed()));
				total.add(new DataPoint<>(timestamp, topData.getMemStats().getTotal()));
			}
		}
		result.setTopDataTimestamps(hasTimestamp ? timestamps : null);
		result.setUsersStats(users);
		result.setUsedMemoryStats(used.isEmpty() ? null : used);
		result.setTotalMemoryStats(total.isEmpty() ? null : total);
	}

	/**
	 * One row per pid, in order of first appearance, with a CPU and memory point per snapshot.
	 */
	private static Map<Long, TaskTableRow> buildRows(List<TopData> topDatas, PSTable psTable) {
		Map<Long, TaskTableRow> table = new LinkedHashMap<>();
		Map<Long, Float[]> cpus = new HashMap<>();
		Map<Long, Float[]> memories = new HashMap<>();
		int snapshots = topDatas.size();
		for (int index = 0; index < snapshots; index++) {
			TopData topData = topDatas.get(index);
			for (TopTask task : tasks(topData)) {
				long pid = task.getPid();
				TaskTableRow row = table.get(pid);
				if (row == null) {
					row = new TaskTableRow(pid);
					table.put(pid, row);
					cpus.put(pid, new Float[snapshots]);
					memories.put(pid, new Float[snapshots]);
				}
				updateRow(row, task, psTable);
				if (task.getCpu() >= 0) {
					cpus.get(pid)[index] = add(cpus.get(pid)[index], task.getCpu());
				}
				float memory = memoryPercentage(task, topData);
				if (memory >= 0) {
					memories.get(pid)[index] = add(memories.get(pid)[index], memory);
				}
			}
		}
		for (TaskTableRow row : table.values()) {
			row.setCpu(fillStats(row.getCpuStats(), cpus.get(row.getProcessId()), topDatas));
			row.setMemory(fillStats(row.getMemoryStats(), memories.get(row.getProcessId()), topDatas));
		}
		return table;
	}

	/**
	 * The tasks of a snapshot; rows of the Windows process table (Get-Process) become tasks with
	 * the working set as memory (bytes) and CPU(s), the CPU seconds, as CPU time. Their CPU % is
	 * unknown.
	 */
	private static List<TopTask> tasks(TopData topData) {
		List<TopTask> tasks = new ArrayList<>();
		if (topData.getTopTasks() != null) {
			tasks.addAll(topData.getTopTasks());
		}
		if (topData.getTopWinTasks() != null) {
			for (TopWinTask winTask : topData.getTopWinTasks()) {
				tasks.add(new TopTask(winTask.getId(), null, null, 0, winTask.getVm(), winTask.getWs(), 0, null, -1f,
						(float) winTask.getWs(), String.valueOf(winTask.getCpu()), winTask.getProcessName()));
			}
		}
		return tasks;
	}

	private static Float add(Float sum, float value) {
		return sum == null ? value : sum + value;
	}

	/**
	 * The latest values of a process win; the full command and CPU time of ps fill in what top
	 * leaves out or cuts.
	 */
	private static void updateRow(TaskTableRow row, TopTask task, PSTable psTable) {
		if (StringUtil.isValid(task.getUser())) {
			row.setUser(task.getUser());
		}
		if (task.getTaskType() != null) {
			row.setProcessStatus(task.getTaskType());
		}
		String command = (psTable != null) ? psTable.getCommand(task.getPid()) : null;
		row.setCommand(StringUtil.isValid(command) ? command : task.getCommand());
		String time = task.getTime();
		if (!StringUtil.isValid(time) && psTable != null && psTable.getPSDatas() != null && psTable.getPSDatas().get(task.getPid()) != null) {
			time = psTable.getPSDatas().get(task.getPid()).getTime();
		}
		if (StringUtil.isValid(time)) {
			row.setDuration(time);
			row.setDurationInms(durationInms(time));
		}
	}

	/**
	 * Memory as % of the host: as given on Linux and by the Go agent; converted from bytes on macOS
	 * and Windows when the snapshot gives the host total, else left in bytes.
	 */
	private static float memoryPercentage(TopTask task, TopData topData) {
		OSType type = topData.getTopDataType();
		if ((type == OSType.MAC || type == OSType.WINDOWS) && task.getMem() >= 0) {
			TotalUsedFree memStats = topData.getMemStats();
			if (memStats != null && memStats.getTotal() > 0) {
				return (float) (task.getMem() * 100d / memStats.getTotal());
			}
		}
		return task.getMem();
	}

	/**
	 * Adds one point per snapshot (0 where the process is absent) and returns the average over the
	 * snapshots that list it.
	 */
	private static float fillStats(List<DataPoint<Float>> stats, Float[] values, List<TopData> topDatas) {
		float sum = 0;
		int count = 0;
		for (int index = 0; index < values.length; index++) {
			Float value = values[index];
			stats.add(new DataPoint<>(topDatas.get(index).getTimestamp(), value == null ? 0f : round(value)));
			if (value != null) {
				sum += value;
				count++;
			}
		}
		return count == 0 ? 0f : round(sum / count);
	}

	/**
	 * Reads a CPU time as top or ps print it: "0:44.77" (min:sec.hundredths), "176:29:37" or
	 * "21:16:40.62" (h:min:sec), "1-02:03:04" (days-h:min:sec). Returns 0 when it cannot be read.
	 */
	public static long durationInms(String time) {
		try {
			String text = time.trim();
			long days = 0;
			if (text.contains("-")) {
				days = Long.parseLong(text.substring(0, text.indexOf('-')));
				text = text.substring(text.indexOf('-') + 1);
			}
			double fraction = 0;
			if (text.contains(".")) {
				fraction = Double.parseDouble("0" + text.substring(text.indexOf('.')));
				text = text.substring(0, text.indexOf('.'));
			}
			String[] parts = text.split(":");
			long seconds = 0;
			for (String part : parts) {
				seconds = seconds * 60 + Long.parseLong(part.trim());
			}
			return Math.round((days * 86400 + seconds + fraction) * 1000);
		} catch (Exception e) {
			return 0;
		}
	}

	private static void analyzeProcesses(TopAnalysisResult result, ProblemPrinter rcaReport, AtomicInteger processErrorCounter,
			HttpServletRequest request) {
		float cpuThreshold = Threshold.CPU_PERCENTAGE.value(request);
		float memoryThreshold = Threshold.MEMORY_PERCENTAGE.value(request);
		boolean memoryInBytes = (result.getTopDataType() == OSType.WINDOWS || result.getTopDataType() == OSType.MAC) && result.getTotalMemoryStats() == null;
		for (TaskTableRow row : result.getTable().values()) {
			if (row.getCpu() > cpuThreshold) {
				ProblemCountDescription item = RCAReportItemFactoryYC.buildCPUUsageItem(rcaReport, row.getProcessId(), row.getCommand(), row.getCpu(), cpuThreshold);
				row.addRCAReportItem(item.getCounter());
				increment(processErrorCounter);
			}
			if (!memoryInBytes && row.getMemory() > memoryThreshold) {
				ProblemCountDescription item = RCAReportItemFactoryYC.buildMemoryUsageItem(rcaReport, row.getProcessId(), row.getCommand(), row.getMemory(), memoryThreshold);
				row.addRCAReportItem(item.getCounter());
				increment(processErrorCounter);
			}
		}
	}

	private static void increment(AtomicInteger counter) {
		if (counter != null) {
			counter.incrementAndGet();
		}
	}

	/**
	 * Averages each CPU type over the snapshots that report it and checks the limits.
	 */
	private static void analyzeCPU(List<TopData> topDatas, ProblemPrinter rcaReport) {
		Map<CPUType, Float> sums = new EnumMap<>(CPUType.class);
		Map<CPUType, Integer> counts = new EnumMap<>(CPUType.class);
		for (TopData topData : topDatas) {
			if (topData.getCpuTypesUsages() == null) {
				continue;
			}
			for (List<CPUTypeUsage> usages : topData.getCpuTypesUsages()) {
				if (usages == null) {
					continue;
				}
				for (CPUTypeUsage usage : usages) {
					sums.merge(usage.getCpuType(), usage.getUsage(), Float::sum);
					counts.merge(usage.getCpuType(), 1, Integer::sum);
				}
			}
		}
		Map<CPUType, Float> averages = new EnumMap<>(CPUType.class);
		for (CPUType type : sums.keySet()) {
			averages.put(type, round(sums.get(type) / counts.get(type)));
		}
		checkLimit(rcaReport, averages.get(CPUType.sy), SYS_TIME_LIMIT, Pattern.SYS_TIME, RCAReportItemFactoryYC.SYS_TIME);
		checkLimit(rcaReport, averages.get(CPUType.wa), WA_TIME_LIMIT, Pattern.WA_TIME, RCAReportItemFactoryYC.WA_TIME);
		checkLimit(rcaReport, averages.get(CPUType.st), ST_TIME_LIMIT, Pattern.ST_TIME, RCAReportItemFactoryYC.ST_TIME);
		checkLimit(rcaReport, averages.get(CPUType.si), SI_TIME_LIMIT, Pattern.SI_TIME, RCAReportItemFactoryYC.SI_TIME);
		checkLimit(rcaReport, averages.get(CPUType.hi), HI_TIME_LIMIT, Pattern.HI_TIME, RCAReportItemFactoryYC.HI_TIME);
		checkLimit(rcaReport, averages.get(CPUType.ni), NI_VALUE_LIMIT, Pattern.NI_VALUE, RCAReportItemFactoryYC.NI_VALUE);
		Float sy = averages.get(CPUType.sy);
		Float us = averages.get(CPUType.us);
		if (sy != null && us != null && sy > us && sy + us >= BUSY_CPU_LIMIT) {
			RCAReportItemFactoryYC.buildHostItem(rcaReport, Pattern.US_TIME, RCAReportItemFactoryYC.SYS_GREATER_THAN_US, sy, Severity.WARNING);
		}
	}

	private static void checkLimit(ProblemPrinter rcaReport, Float average, float limit, Pattern pattern, String text) {
		if (average != null && average > limit) {
			RCAReportItemFactoryYC.buildHostItem(rcaReport, pattern, text, average, Severity.WARNING);
		}
	}

	/**
	 * Averages free memory (with buffers and cache) and used swap, as % of the total memory, over
	 * the snapshots that report memory.
	 */
	private static void analyzeMemory(List<TopData> topDatas, ProblemPrinter rcaReport) {
		float freeSum = 0, swapSum = 0;
		int memCount = 0, swapCount = 0;
		for (TopData topData : topDatas) {
			TotalUsedFree mem = topData.getMemStats();
			if (mem == null || mem.getTotal() <= 0) {
				continue;
			}
			freeSum += (float) ((mem.getFree() + mem.getBuffCache() + mem.getBuffers()) * 100d / mem.getTotal());
			memCount++;
			if (topData.getSwapStats() != null) {
				swapSum += (float) (topData.getSwapStats().getUsed() * 100d / mem.getTotal());
				swapCount++;
			}
		}
		if (memCount > 0) {
			float free = round(freeSum / memCount);
			if (free < FREE_MEMORY_DANGER) {
				RCAReportItemFactoryYC.buildHostItem(rcaReport, Pattern.MEM_DANGER, RCAReportItemFactoryYC.FREE_MEMORY_5, free, Severity.DANGER);
			} else if (free < FREE_MEMORY_WARNING) {
				RCAReportItemFactoryYC.buildHostItem(rcaReport, Pattern.MEM_WARN, RCAReportItemFactoryYC.FREE_MEMORY_10, free, Severity.WARNING);
			}
		}
		if (swapCount > 0) {
			float swap = round(swapSum / swapCount);
			if (swap > SWAP_WARNING) {
				RCAReportItemFactoryYC.buildHostItem(rcaReport, Pattern.SWAP_WARN, RCAReportItemFactoryYC.SWAP_10, swap, Severity.WARNING);
			}
		}
	}
}
