/*
 * Turns netstat text output into a NetstatData made of tables of rows. parse classifies each line
 * with computeLineType: a heading line starts a new table, a row line is split by parseNetstatRow
 * and appended to the current table, and other lines are skipped. parseNetstatRow picks one of
 * three column layouts by token count, and each layout reader takes tokens in order from the same
 * StringTokenizer. Failures are logged, not thrown, so callers get whatever was built before the
 * failure.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.netstat.NetstatData;
import com.renvalor.ycrash.entity.netstat.NetstatRow;
import com.renvalor.ycrash.entity.netstat.NetstatTable;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Netstat parser.
 */
public class NetstatParser {
	private static final Logger s_logger = LogManager.getLogger(NetstatParser.class);
	/**
	 * Both are matched against the lowercased, trimmed line in computeLineType, and a line
	 * containing either is a table heading.
	 */
	public static final String ADDRESS = "address";
	public static final String ADDR = "addr";

	/**
	 * The three results of computeLineType; parse ignores OTHER lines.
	 */
	public static enum LineType {
		TABLE_HEADING, ROW, OTHER
	}

	public static NetstatData parse(List<String> content) {
		NetstatData netstat = new NetstatData();
		NetstatTable currentNetstatTable = null;
		try {
			for (String line : content) {
				LineType lineType = computeLineType(line);
				switch (lineType) {
					case TABLE_HEADING:
						currentNetstatTable = new NetstatTable();
						netstat.addNetstatTable(currentNetstatTable);
						continue;
					case ROW:
						NetstatRow row = parseNetstatRow(line);
						// Rows that appear before any heading get a table of their own, so they
						// are still kept.
						if (currentNetstatTable == null) {
							currentNetstatTable = new NetstatTable();
							netstat.addNetstatTable(currentNetstatTable);
						}
						currentNetstatTable.addNetstatRow(row);
						continue;
					case OTHER: continue;
				}
			}
		}catch (Exception e) {
			// An exception ends the whole loop, and the tables filled so far are returned.
			s_logger.error("Failed to parse Netstat: "+ ExceptionUtil.getDetails(e));
		}
		return netstat;
	}

	protected static NetstatRow parseNetstatRow(String line) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(line," ");
			// The exact count of 5 must be tested before "> 4", because 5 also satisfies that.
			// Five tokens are read as protocol, local, foreign, state and pid/program. Six or more
			// are read as the Unix layout with queues, and four or fewer as Windows. A Linux udp row
			// has five tokens too (no state), but its second token is the receive queue, not an
			// address.
			if(tokenizer.countTokens() == 5 && line.trim().split("\\s+")[1].contains(":")) {
				return parseGoNetstatRow(tokenizer);
			}else if(tokenizer.countTokens() > 4) {
				return parseUnixNetstatRow(tokenizer);
			}else {
				return parseWindowsNetstatRow(tokenizer);
			}
		}catch (Exception e) {
			s_logger.error("Failed to parse NetstatRow: "+line+", because: "+ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * The first four tokens are read through parseWindowsNetstatRow, and the fifth is the
	 * pid/program. "-" leaves the pid unset, and "1234/java" gives 1234. A non-numeric pid throws,
	 * and parseNetstatRow then returns null.
	 */
	private static NetstatRow parseGoNetstatRow(StringTokenizer tokenizer) {
		NetstatRow netstatRow = parseWindowsNetstatRow(tokenizer);
		String pidAndProgramName = tokenizer.nextToken();
		if(!pidAndProgramName.equals("-")) {
			netstatRow.setPid(Long.parseLong(pidAndProgramName.split("/")[0]));
		}
		return netstatRow;
	}

	/**
	 * Reads protocol, local address, foreign address and state, each only if a token remains. The
	 * fourth token is kept as the state only if it starts with a letter, so a numeric fourth
	 * column leaves the state null.
	 */
	private static NetstatRow parseWindowsNetstatRow(StringTokenizer tokenizer) {
		String protocol = null;
		if (tokenizer.hasMoreTokens()) {
			protocol = tokenizer.nextToken();
		}
		String localAddress = null;
		if (tokenizer.hasMoreTokens()) {
			localAddress = tokenizer.nextToken();
		}
		String foreignAddress = null;
		if (tokenizer.hasMoreTokens()) {
			foreignAddress = tokenizer.nextToken();
		}
		String state = null;
		if (tokenizer.hasMoreTokens()) {
			String isState = tokenizer.nextToken();
			if (Character.isAlphabetic(isState.codePointAt(0))) {
				state = isState;
			}
		}
		NetstatRow row = new NetstatRow(protocol, localAddress, foreignAddress, state);
		return row;
	}

	/**
	 * Reads protocol, receive queue, send queue, local address and foreign address, then a state
	 * or a pid. Queue values that are not numbers become 0 through parseLong rather than failing
	 * the row.
	 */
	private static NetstatRow parseUnixNetstatRow(StringTokenizer tokenizer) {
		String protocol = null;
		if (tokenizer.hasMoreTokens()) {
			protocol = tokenizer.nextToken();
		}
		long receiveQ = 0;
		if (tokenizer.hasMoreTokens()) {
			receiveQ = parseLong(tokenizer.nextToken());
		}
		long sendQ = 0;
		if (tokenizer.hasMoreTokens()) {
			sendQ = parseLong(tokenizer.nextToken());
		}
		String localAddress = null;
		if (tokenizer.hasMoreTokens()) {
			localAddress = tokenizer.nextToken();
		}
		String foreignAddress = null;
		if (tokenizer.hasMoreTokens()) {
			foreignAddress = tokenizer.nextToken();
		}
		long pid = 0;
		String state = null;
		if (tokenizer.hasMoreTokens()) {
			String isState = tokenizer.nextToken();
			if (Character.isAlphabetic(isState.codePointAt(0))) {
				state = isState;
			} else {
				// no state column (udp): this token is the pid/program
				pid = parseLong(isState.split("/")[0]);
			}
		}
		if (tokenizer.hasMoreTokens()) {
			// "1234/java" (netstat -p) gives 1234
			pid = parseLong(tokenizer.nextToken().split("/")[0]);
		}
		NetstatRow row = new NetstatRow(pid, protocol, receiveQ, sendQ, localAddress, foreignAddress, state);
		return row;
	}
	
	/**
	 * Returns 0 for any input Long.parseLong rejects, including null. PSParser also uses it for
	 * its pid column.
	 */
	protected static long parseLong(String longAsString) {
		try {
			return Long.parseLong(longAsString);
		}catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Prefixes tested with startsWith on the lowercased line, so "tcp6" and "udp6" rows count as
	 * rows too.
	 */
	public static final String[] PROTOCOLS = {"tcp", "udp", "icmp", "ip"};

	/**
	 * The heading test runs before the protocol test. A header such as "Proto Recv-Q Send-Q Local
	 * Address Foreign Address State" therefore becomes TABLE_HEADING even though it does not start
	 * with a protocol. A line that throws, such as null, is logged and counted as OTHER.
	 */
	public static NetstatParser.LineType computeLineType(String line) {
		try {
			line = line.toLowerCase().trim();
			if(line.contains(ADDRESS) || line.contains(ADDR)) {
				return LineType.TABLE_HEADING;
			}
			for(String protocol : PROTOCOLS) {
				if(line.startsWith(protocol)) {
					return LineType.ROW;
				}
			}
		}catch (Exception e) {
			s_logger.error("Failed to computeLineType: "+ ExceptionUtil.getDetails(e));
		}
		return LineType.OTHER;
	}
	
}
