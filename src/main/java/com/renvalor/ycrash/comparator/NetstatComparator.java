/*
 * Compares two netstat analysis results. compare wraps both results whole in a one-row table and
 * returns null only when both are null. The other helpers fill a CompareReportNetstat entry by
 * entry. Hosts and TCP states go through the String-keyed compareMap, and host states through the
 * HostState-keyed overload. Each key's baseline and benchmark counts are paired, with null for the
 * side that lacks the key. Both overloads log exceptions instead of throwing them.
 */
package com.renvalor.ycrash.comparator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.compare.CompareData;
import com.renvalor.ycrash.entity.compare.CompareRow;
import com.renvalor.ycrash.entity.compare.CompareTable;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;
import com.renvalor.ycrash.entity.netstat.compare.CompareReportNetstat;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetstatComparator {
    private static final Logger s_logger = LogManager.getLogger(NetstatComparator.class);

    public static CompareTable compare(NetstatAnalysisResult baseline, NetstatAnalysisResult benchmark) {
        if (baseline == null && benchmark == null) return null;
        CompareTable table = new CompareTable();
        CompareRow row = new CompareRow();
        row.setData(new CompareData(baseline, benchmark));
        table.addRow(row);
        return table;
    }

    /**
     * A missing result becomes a null map, which compareMap treats as an absent side.
     */
    private static void compareHostStates(CompareReportNetstat crNetwork, NetstatAnalysisResult baselineResult, NetstatAnalysisResult benchmarkResult) {
        Map<HostState, Integer> baselineHostStates = baselineResult != null ? baselineResult.getHostStates() : null;
        Map<HostState, Integer> benchmarkHostStates = benchmarkResult != null ? benchmarkResult.getHostStates() : null;
        compareMap(crNetwork, baselineHostStates, benchmarkHostStates);
    }

    /**
     * Adds one host entry for each host name found in either result.
     */
    public static void compareHosts(CompareReportNetstat crNetwork, NetstatAnalysisResult baselineResult, NetstatAnalysisResult benchmarkResult) {
        Map<String, Integer> baselineHosts = baselineResult != null ? baselineResult.getHosts() : null;
        Map<String, Integer> benchmarkHosts = benchmarkResult != null ? benchmarkResult.getHosts() : null;
        compareMap(crNetwork, baselineHosts, benchmarkHosts, NetstatDataType.HOST);
    }

    public static void compareTCPStates(CompareReportNetstat crNetwork, NetstatAnalysisResult baselineResult, NetstatAnalysisResult benchmarkResult) {
        Map<String, Integer> baselineTCPStates = baselineResult != null ? baselineResult.getTcpStates() : null;
        Map<String, Integer> benchmarkTCPStates = benchmarkResult != null ? benchmarkResult.getTcpStates() : null;
        compareMap(crNetwork, baselineTCPStates, benchmarkTCPStates, NetstatDataType.TCP_STATE);
    }

   /**
    * Selects which report collection addData fills.
    */
   public enum NetstatDataType {
        PROTOCOL, HOST, TCP_STATE, HOST_STATE
    }

    /**
     * Generic function to compare Map
     */
    protected static void compareMap(CompareReportNetstat crNetwork, Map<String, Integer> baselineMap, Map<String, Integer> benchmarkMap, NetstatDataType dataType) {

        try {
            // When only one side is present, each of its keys gets an entry with null for the
            // other side. For baseline {x=3} and no benchmark, x gets (3, null).
            if (baselineMap == null && benchmarkMap == null) return;
            if (baselineMap == null && benchmarkMap != null) {
                Set<String> keys = benchmarkMap.keySet();
                for (String key : keys) {
                    Integer value = benchmarkMap.get(key);
                    addData(crNetwork, key, new CompareData(null, value), dataType);
                }
                return;
            }
            if (baselineMap != null && benchmarkMap == null) {
                Set<String> keys = baselineMap.keySet();
                for (String key : keys) {
                    Integer value = baselineMap.get(key);
                    addData(crNetwork, key, new CompareData(value, null), dataType);
                }
                return;
            }
            // Baseline keys go first, each paired with the benchmark count or null. Benchmark-only
            // keys follow, and keys already seen are skipped. For baseline {a=1,b=2} and benchmark
            // {b=5,c=7} the entries are a→(1,null), b→(2,5), c→(null,7).
            if (baselineMap != null && benchmarkMap != null) {
                List<String> uniqueKeys = new ArrayList<>();
                Integer benchmarkHostCount;
                for (Map.Entry<String, Integer> baselineHost : baselineMap.entrySet()) {
                    String uniqueKey = baselineHost.getKey();
                    uniqueKeys.add(uniqueKey);
                    benchmarkHostCount = extractMatchingHost(benchmarkMap, uniqueKey);
                    addData(crNetwork, uniqueKey, new CompareData(baselineHost.getValue(), benchmarkHostCount), dataType);
                }
                for (Map.Entry<String, Integer> benchmarkHost : benchmarkMap.entrySet()) {
                    String uniqueKey = benchmarkHost.getKey();
                    if (uniqueKeys.contains(uniqueKey)) continue;
                    uniqueKeys.add(uniqueKey);
                    Integer baselineHostCount = extractMatchingHost(baselineMap, uniqueKey);
                    addData(crNetwork, uniqueKey, new CompareData(baselineHostCount, benchmarkHost.getValue()), dataType);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compare Protocols: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Looks up the count for uniqueKey by scanning entries with equals. It returns null when hosts
     * is null or the key is absent. A null uniqueKey throws inside the try, is logged, and also
     * yields null.
     */
    public static Integer extractMatchingHost(Map<String, Integer> hosts, String uniqueKey) {
        try {
            if (hosts == null) return null;
            for (Map.Entry<String, Integer> host : hosts.entrySet()) {
                if (uniqueKey.equals(host.getKey()))
                    return host.getValue();
            }
        } catch (Exception e) {
            s_logger.error("Failed to extract host for: " + uniqueKey + ", Exception: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Generic function to compare Map
     */
    protected static void compareMap(CompareReportNetstat crNetwork, Map<HostState, Integer> baselineMap, Map<HostState, Integer> benchmarkMap) {

        try {
            // Handles one-sided input the same way as the String overload, but entries go straight
            // to addHostStates.
            if (baselineMap == null && benchmarkMap == null) return;
            if (baselineMap == null && benchmarkMap != null) {
                Set<HostState> keys = benchmarkMap.keySet();
                for (HostState key : keys) {
                    Integer value = benchmarkMap.get(key);
                    crNetwork.addHostStates(key, new CompareData(null, value));
                }
                return;
            }
            if (baselineMap != null && benchmarkMap == null) {
                Set<HostState> keys = baselineMap.keySet();
                for (HostState key : keys) {
                    Integer value = baselineMap.get(key);
                    crNetwork.addHostStates(key, new CompareData(value, null));
                }
                return;
            }
            if (baselineMap == null || benchmarkMap == null) return;
            //Here when both maps are having some values, One of them can be empty also

            // Keys come from both maps: for baseline {A,B} and benchmark {C}, rows A and B get a
            // null benchmark value and C a null baseline value.
            Set<HostState> keys = new LinkedHashSet<>(baselineMap.keySet());
            keys.addAll(benchmarkMap.keySet());
            for (HostState key : keys) {
                Integer baselineValue = baselineMap.get(key);
                Integer benchMarkValue = benchmarkMap.get(key);
                crNetwork.addHostStates(key, new CompareData(baselineValue, benchMarkValue));
            }
        } catch (Exception e) {
            s_logger.error("Failed to compare Protocols: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Routes an entry by data type. PROTOCOL and HOST_STATE match no case, so nothing is added for
     * them.
     */
    private static void addData(CompareReportNetstat crNetwork, String key, CompareData compareData, NetstatDataType dataType) {
        switch (dataType) {
            case HOST -> crNetwork.addHost(key, compareData);
            case TCP_STATE -> crNetwork.addTCPState(key, compareData);
        }
    }
}
