/*
 * Builds a PSTable of ps output keyed by pid. parse skips the first heading line, which is a line
 * containing both "PID" and "CMD", and stops at a second heading, so only the first table is read.
 * Every other line goes to parsePSRow, which reads columns by position. A row that fails is logged
 * and left out.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.ps.PSData;
import com.renvalor.ycrash.entity.ps.PSTable;

import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UNIX "ps" command parser.
 *
 */
public class PSParser {
	private static final Logger s_logger = LogManager.getLogger(PSParser.class);
	public static final String PID = "PID";
	public static final String CMD = "CMD";

	public static enum LineType {
		TABLE_HEADING, ROW, OTHER
	}

	public static PSTable parse(List<String> contents) {
		PSTable data = new PSTable();
		try {
			int tableCount = 0;
			for (String line : contents) {
				LineType lineType = computeLineType(line);
				switch (lineType) {
					case TABLE_HEADING:
						tableCount++;
						// only the first table is parsed
						if(tableCount > 1) {
							return data;
						}
						continue;
					default:
						parsePSRow(data, line);
				}
			}
		}catch (Exception e) {
			s_logger.error("Failed to parse ps: "+ExceptionUtil.getDetails(e));
		}
		return data;
	}

	public static void parsePSRow(PSTable data, String line) {
		try {
			StringTokenizer tokenizer = new StringTokenizer(line," ");
			// Columns are taken by position: the second token is the pid, the ninth the time, and
			// the tenth the first word of the command. A line with fewer than ten tokens throws
			// and is only logged.
			tokenizer.nextToken();
			// A non-numeric pid becomes 0 instead of failing the row.
			long pid = NetstatParser.parseLong(tokenizer.nextToken());
			tokenizer.nextToken();
			tokenizer.nextToken();
			tokenizer.nextToken();
			tokenizer.nextToken();
			tokenizer.nextToken();
			tokenizer.nextToken();
			String time = tokenizer.nextToken();
			String cmd = tokenizer.nextToken();
			// The tokenizer would cut the command at spaces, so the command text is taken from the
			// original line with ParserUtil.plough, anchored on the command's first token.
			String command = ParserUtil.plough(line, cmd);

			PSData psData = new PSData(time, command);
			data.addPSData(pid, psData);
		}catch (Exception e) {
			s_logger.error("Failed to parse parsePSRow: "+line+", because: "+ExceptionUtil.getDetails(e));
		}
	}

	public static LineType computeLineType(String line) {
		try {
			if(line.contains(PID) && line.contains(CMD)) {
				return LineType.TABLE_HEADING;
			}else {
				return LineType.ROW;
			}
		}catch (Exception e) {
			s_logger.error("Failed to computeLineType: "+ ExceptionUtil.getDetails(e));
		}
		return LineType.OTHER;
	}
}
