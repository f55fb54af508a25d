/*
 * Reads and rewrites one JSON history per path to throttle M3 actions per process. saveActions
 * stamps new actions with the caller's now and stores the pruned history whole, while
 * isActionTakenRecently scans it for the pid inside the cool-down window. Both go through
 * readHistory, which turns a missing, empty or unreadable file into an empty history, so neither
 * call fails on a first run.
 */
package com.renvalor.ycrash.api.m3;

import com.google.gson.Gson;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3ActionType;
import com.renvalor.ycrash.entity.m3.M3ActionsHistory;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the actions the M3 fin decision returned (m3-action-history.txt, one JSON line of
 * M3ActionsHistory) so that a process is not captured again within COOL_DOWN_MINUTES.
 */
public class M3ActionsManager {

	private final static Logger s_logger = LogManager.getLogger(M3ActionsManager.class);

	/** No second action for a process within this many minutes of the last one. */
	public static final int COOL_DOWN_MINUTES = 30;

	private static final long COOL_DOWN_MILLIS = TimeUnit.MINUTES.toMillis(COOL_DOWN_MINUTES);

	/**
	 * @return true when the history holds an action for pid taken within COOL_DOWN_MINUTES
	 *         before now; false when it holds none or cannot be read.
	 */
	public static boolean isActionTakenRecently(StoreMan storeMan, String historyPath, String pid, Calendar now) {
		M3ActionsHistory history = readHistory(storeMan, historyPath);
		if (history.getActions() == null) {
			return false;
		}
		long nowMillis = now.getTimeInMillis();
		for (M3Action action : history.getActions()) {
			// The window is open at its start and closed at now. With now at 3,600,000 ms, an
			// action at 1,800,000 is no longer recent, one at 1,800,001 is, and one stamped after
			// now is ignored.
			if (pid.equals(action.getPid()) && action.getTimestamp() > nowMillis - COOL_DOWN_MILLIS
					&& action.getTimestamp() <= nowMillis) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the actions ("capture &lt;pid&gt;") to the history, taken at now, and drops the entries
	 * older than the cool-down. Nothing is written when actions is empty; a failure is logged.
	 */
	public static void saveActions(StoreMan storeMan, String historyPath, Set<String> actions, Calendar now) {
		if (actions == null || actions.isEmpty()) {
			return;
		}
		try {
			long nowMillis = now.getTimeInMillis();
			M3ActionsHistory history = readHistory(storeMan, historyPath);
			if (history.getActions() != null) {
				// Pruning uses the same bound as the check above, so it drops only entries that
				// can no longer block a capture; pruning happens only when something is saved.
				history.getActions().removeIf(action -> action.getTimestamp() <= nowMillis - COOL_DOWN_MILLIS);
			}
			for (String action : actions) {
				// Every action of one call gets the same timestamp.
				history.addAction(new M3Action(extractProcessId(action), action, nowMillis));
			}
			// The whole history is written back as a single JSON line.
			storeMan.create(historyPath, Arrays.asList(new Gson().toJson(history)));
		} catch (Exception e) {
			s_logger.error("Failed to save the M3 actions to " + historyPath + ": " + ExceptionUtil.getDetails(e));
		}
	}

	private static String extractProcessId(String action) {
		String command = M3ActionType.CAPTURE.getCommand();
		// An action that starts with the capture command yields the trimmed rest as its pid; any
		// other text is kept whole, trimmed, as the pid.
		return action.startsWith(command) ? action.substring(command.length()).trim() : action.trim();
	}

	private static M3ActionsHistory readHistory(StoreMan storeMan, String historyPath) {
		try {
			if (storeMan.doesFileExist(historyPath)) {
				List<String> lines = storeMan.read(historyPath);
				if (lines != null && !lines.isEmpty()) {
					// Lines are joined with no separator, so JSON split over several lines still
					// parses.
					M3ActionsHistory history = new Gson().fromJson(String.join("", lines), M3ActionsHistory.class);
					if (history != null) {
						return history;
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to read the M3 action history " + historyPath + ": " + ExceptionUtil.getDetails(e));
		}
		// A fresh history may have no action list, which is why callers check getActions for null.
		return new M3ActionsHistory();
	}
}
