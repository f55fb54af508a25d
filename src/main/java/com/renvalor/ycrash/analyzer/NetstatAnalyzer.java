/*
 * Tallies the rows of the first netstat table into a NetstatAnalysisResult. For each row it counts
 * the TCP state, the foreign host with its state pair, and the protocol, in that order. Any
 * failure is logged and the counts gathered so far are returned, for example when there are no
 * tables. A failure inside one row's host step is caught there, so the remaining rows are still
 * counted.
 */
package com.renvalor.ycrash.analyzer;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.NetstatRow;
import com.renvalor.ycrash.entity.netstat.NetstatTable;
import com.renvalor.ycrash.entity.netstat.analysis.HostState;
import com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetstatAnalyzer {

	private final static Logger s_logger = LogManager.getLogger(NetstatAnalyzer.class); 
	public static final String DOT = ".";
	
	/**
	 * Assuming just first table is there in netstat data
	 */
	public static NetstatAnalysisResult analyze(NetstatData netstatData) {
		
		NetstatAnalysisResult result = new NetstatAnalysisResult();

		try {
			
			// get(0) throws on an empty table list, and the outer catch then returns an empty
			// result.
			NetstatTable table = netstatData.getNetstatTables().get(0);
			List<NetstatRow> rows = table.getNetstatRows();
			
			for(NetstatRow netstatRow : rows) {
				
				computeTCPState(result, netstatRow);
				computeHostState(result, netstatRow);
				computeProtocol(result, netstatRow);
			}
		} catch (Exception e) {
			
			s_logger.error("Failed to analyze: " + ExceptionUtil.getDetails(e));
		}
		
		return result;
	}

	private static void computeProtocol(NetstatAnalysisResult result, NetstatRow netstatRow) {
		
		String protocol = netstatRow.getProtocol();
		result.incrementProtocol(protocol );
	}

	/**
	 * Rows whose foreign address is local or a wildcard are skipped. A null address throws here
	 * and is only logged, so the rest of the row and the loop carry on.
	 */
	private static void computeHostState(NetstatAnalysisResult result, NetstatRow netstatRow) {
		
		try{
			
			String hostPort = netstatRow.getForeignAddress();
			
			if(!isForeignHost(hostPort))
				return;
			
			String state = netstatRow.getState();
			// A missing state becomes "", so the host is still counted and the pair is recorded
			// with an empty state.
			state = StringUtil.isValid(state)?state : "" ;
			
			String host = extractHost(hostPort);
			result.incrementHost(host);
			
			result.incrementHostState(new HostState(host, state));
		}catch (Exception e) {
			
			s_logger.error("Failed to computeHostState: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * With a ':' the text is passed to ParserUtil.ploughBeforeLastIndex with ':' and 1. Otherwise
	 * it is passed with '.' and the position of the last dot.
	 */
	protected static String extractHost(String hostPort) {
		
		if(hostPort.contains(":")){
			
			return ParserUtil.ploughBeforeLastIndex(hostPort, ":",1);
		}
		
		return ParserUtil.ploughBeforeLastIndex(hostPort, DOT,hostPort.lastIndexOf("."));
	}

	public static boolean isForeignHost(String hostPort) {
		
		// The checks are substring matches, so any address that contains one of these forms counts
		// as not foreign.
		if(hostPort.contains("127.0.0.1") || hostPort.contains("0.0.0.0") || hostPort.contains(":::"))
			return Boolean.FALSE;
		else
			return Boolean.TRUE;
	}


	private static void computeTCPState(NetstatAnalysisResult result, NetstatRow netstatRow) {
		
		String tcpState = netstatRow.getState();
		
		// Rows with no valid state add nothing to the TCP state counts.
		if(!StringUtil.isValid(tcpState))
			return;
		
		result.incrementTCPState(tcpState);
	}

}
