package com.renvalor.fastthread.parser;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.parser.TopUnixParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/***
 * Used for parsing Dump Thread File(s)
 */
public class ThreadLineParser7JavaCoreDump implements FastThreadParser {
	
	private static final Logger s_logger = LogManager.getLogger(ThreadLineParser7JavaCoreDump.class);
	
	/**
	 * Classification results produced by whatTypeOfLogLine; each line gets exactly one type, the
	 * first check that matches.
	 */
	public enum LogLineType {
		THREAD_START, THREAD_INFO, THREAD_DAEMON_INFO, THREAD_END, BLOCK, HELD_LOCK, STACK_LINE, NO_INTEREST, THREAD_DUMP_END, LOCK_OBJECT };

	@Override
	public boolean isFirstLine(String currentLine) {
		return Boolean.FALSE; // First line detection is not done by this parser
	}

	/**
	 * @return Returns true, in case if you want to report return value of parseFirstLine back to control, or else, returns false
	 */
	@Override
	public boolean isFirstLineLogicImplemented() {
		return Boolean.FALSE;
	}

	/**
	 * Returns true once both the LOCKS and THREADS routines have run, when the end-of-dump marker
	 * is seen, or when top data is found. Returns false when the lines run out first or an
	 * exception escapes.
	 */
	@Override
	public boolean parse(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {
		try {
			boolean isThreadDumpParsed = Boolean.FALSE;
			boolean isLocksDumpParsed = Boolean.FALSE;
			do {
				if (isThreadDumpParsed && isLocksDumpParsed) {
					return Boolean.TRUE; // we are done
				}

				// Check for end of thread dump
				try{
					if (currentLine.contains(END_OF_DUMP)) {
						return Boolean.TRUE; // we are done
					}

                    // check for TopData
                    if (TopUnixParser.isTopDataStart(currentLine)) {
                        // TopUnixParser.parse reads the following lines from the iterator, so
                        // parsing of this dump stops here.
                        topDatas = TopUnixParser.parse(currentLine, iterator);
                        return Boolean.TRUE;
                    }
				} catch (Exception e){
				}

				// Parse the date time
				if (threadDump.getTimestamp() == null && currentLine.contains(DATE_TIME)) {
					parseTimestamp(currentLine, threadDump); // Don't extract new lines
				}

				// Check if this is Locks routine
				if (currentLine.contains(LOCKS_DUMP_START)) {
					// The routine returns the 0SECTION line that ended it. That line is checked
					// against THREAD_DUMP_START below before the iterator advances, so a THREADS
					// section that directly follows is not skipped.
					currentLine = parseLocksRoutine(currentLine, iterator, threadDump); // Ensure this line is extracted.
					isLocksDumpParsed = Boolean.TRUE;
				}

				// Check if this is Thread routine
				if (currentLine.contains(THREAD_DUMP_START)) {
					currentLine = parseThreadRoutine(currentLine, iterator, threadDump); // Always ensure, last line is extracted.
					isThreadDumpParsed = Boolean.TRUE;
					// The lock maps are merged into threads only here, after the threads exist in
					// threadDump. Lock data must therefore be collected before or during the
					// THREADS section to be applied.
					insertHeldLocks(threadDump);
					insertWaitingLocks(threadDump);
				}
				currentLine = iterator.next(); // its fine to, override current line (we don't need it)
	        }while(iterator.hasNext());
		} catch(Exception e) {
			s_logger.error("Failed to parse thread: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * For each thread id from the lock maps, attaches its waiting locks to the thread found by
	 * ThreadUtil.findThread. A thread with no locks gets the map's list itself. Otherwise only
	 * locks not already present, by Lock.equals, are added.
	 */
	private void insertWaitingLocks(ThreadDump threadDump) {
		if (waitingLocks.size() == 0) {
			return;
		}

		Set<String> threadIds = waitingLocks.keySet();
		FThread thread;
		List<Lock> LockRoutineWaitingLocks, threadRoutineWaitingLocks;
		for (String threadId : threadIds) {

			thread = ThreadUtil.findThread(threadDump, threadId);
			if (thread == null) {
				continue; // the lock names a thread the THREADS section does not have
			}
			LockRoutineWaitingLocks = waitingLocks.get(threadId);
			threadRoutineWaitingLocks = thread.getWaitingLocks();

			if (threadRoutineWaitingLocks == null || threadRoutineWaitingLocks.size() == 0) {
				thread.setWaitingLocks(LockRoutineWaitingLocks);
				continue;
			}

			for (Lock lockRoutineHeldLock : LockRoutineWaitingLocks) {
				if (!threadRoutineWaitingLocks.contains(lockRoutineHeldLock)) {
					thread.addWaitingLock(lockRoutineHeldLock);
				}
			}
		}
	}

	/**
	 * Same merge as insertWaitingLocks, but for locks the thread owns according to the LOCKS
	 * section.
	 */
	private void insertHeldLocks(ThreadDump threadDump) {
		if (heldLocks.size() == 0) {
			return;
		}

		Set<String> threadIds = heldLocks.keySet();
		FThread thread;
		List<Lock> LockRoutineHeldLocks, threadRoutineHeldLocks;
		for (String threadId : threadIds) {

			thread = ThreadUtil.findThread(threadDump, threadId);
			if (thread == null) {
				continue;
			}
			LockRoutineHeldLocks = heldLocks.get(threadId);
			threadRoutineHeldLocks = thread.getHeldLocks();

			if (threadRoutineHeldLocks == null || threadRoutineHeldLocks.size() == 0) {
				thread.setHeldLocks(LockRoutineHeldLocks);
				continue;
			}

			for (Lock lockRoutineHeldLock : LockRoutineHeldLocks) {
				if (!threadRoutineHeldLocks.contains(lockRoutineHeldLock)) {
					thread.addheldLock(lockRoutineHeldLock);
				}
			}
		}
	}

	/***************************************************************************************************************************
	 ** Timestamp
	 ***************************************************************************************************************************/
	// Line: 1TIDATETIME Date: 2015/12/08 at 07:07:36
	public static final String DATE = "Date: ";
	public static final int DATE_LEN = DATE.length();
	/**
	 * Matches text such as "2015/12/08 at 07:07:36"; the quoted 'at' is a literal.
	 * SimpleDateFormat parses it in the JVM's default time zone.
	 */
	public static final String DATE_PATTERN = "yyyy/MM/dd 'at' HH:mm:ss";
	public static void parseTimestamp(String currentLine, ThreadDump threadDump)
	{
		try {
			String content = ParserUtil.plough(currentLine, DATE, DATE_LEN);
			SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
			Date date = format.parse(content);
        	Calendar calendar = new GregorianCalendar();
        	calendar.setTime(date);
			threadDump.setTimestamp(calendar);
		} catch (Exception e) {
			s_logger.error("Failed to parseTimestamp: " + ExceptionUtil.getDetails(e));
		}
	}

	public static final String DATE_TIME = "1TIDATETIME";

	/***************************************************************************************************************************
	 ** Parsing Locks Routine
	 ***************************************************************************************************************************/
	public static final String LOCKS_DUMP_START = "LOCKS subcomponent dump routine";

//	2LKMONINUSE      sys_mon_t:0x1001AE780 infl_mon_t: 0x1001AE828:
//	3LKMONOBJECT       java.lang.ref.ReferenceQueue$Lock@110001700:
//	3LKNOTIFYQ      Waiting to be notified:
//	3LKWAITERQ            "Finalizer" (0x000000001129740)
//	3LKWAITNOTIFY         "Finalizer" (0x0000000011297d0)
	public String parseLocksRoutine(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump){
		try
		{

			while(iterator.hasNext()){
				try{
					currentLine = iterator.next();

					LogLineType type = whatTypeOfLogLine(currentLine);
					switch (type) {
					case THREAD_DUMP_END:
						return currentLine; // we are done
					case LOCK_OBJECT:
						parseLockObject(currentLine, iterator, threadDump);
						break;

					default:
						break; // No action needed.
					}
				} catch (Exception e){
					s_logger.error("Failed to parse thread Line: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
				}
			}
			return currentLine;
		}catch(Exception e){
			s_logger.error("Failed to parse thread: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}
		return currentLine;
	}


	/***************************************************************************************************************************
	 ** Parsing Threads Routine
	 ***************************************************************************************************************************/
	public static final String THREAD_DUMP_START = "THREADS subcomponent dump routine";
	public static final String END_OF_DUMP = "- END OF DUMP -";
	public static final String THREAD_START_LINE = "3XMTHREADINFO ";
	public static final String THREAD_STACKTRACE = "4XESTACKTRACE";
	public static final String THREAD_INFO_LINE = "3XMTHREADINFO1";
	public static final String THREAD_DAEMON_LINE = "3XMJAVALTHREAD";
	public static final String NEW_SECTION = "0SECTION";

	/**
	 * thread is the most recent THREAD_START thread. Info, lock and stack lines are attached to it
	 * until the next start line. If parserFirstLine returns null, the following lines have no
	 * thread, and their failures are logged per line.
	 */
	public String parseThreadRoutine(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump){
		try
		{

			FThread thread = null;
			while(iterator.hasNext()){
				currentLine = iterator.next();
				try{
					LogLineType type = whatTypeOfLogLine(currentLine);
					switch (type) {
					case THREAD_DUMP_END:
						return currentLine; // we are done, Note: Here currentLine won't be START_LINE.
					case THREAD_START:
						thread = parserFirstLine(currentLine);
						if (thread != null) {
							threadDump.addThread(thread); // Add threads right away
						}
						break;
					case THREAD_DAEMON_INFO:
						parseDaemonInfo(currentLine, thread);
						break;
					case THREAD_INFO:
						parseThreadInfo(currentLine, thread);
						break;
					case THREAD_END:
						break;
					case BLOCK:
						ParserUtil.parseWaitingLock(currentLine, thread);
						break;
					case HELD_LOCK:
						ParserUtil.parseHeldLock(currentLine, thread);
						break;
					case STACK_LINE:
						parseStackLine(currentLine, thread);
						break;

					// Monitor lines met here also fill heldLocks and waitingLocks. They are still
					// merged, because the merge runs after this routine returns.
					case LOCK_OBJECT:
						parseLockObject(currentLine, iterator, threadDump);
						break;

					default:
						break; // No action needed.
					}
				} catch (Exception e){
					s_logger.error("Failed to parse thread Line: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
				}
			}
			return currentLine;
		}catch(Exception e){
			s_logger.error("Failed to parse thread: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}
		return currentLine;
	}

	/***************************************************************************************************************************
	 ** Parsing Thread Info Routine
	 ***************************************************************************************************************************/
//	3XMTHREADINFO1            (native thread ID:0x3237D, native priority:0x5, native policy:UNKNOWN, *failed to get osthread_t*)
//	3XMTHREADINFO1            (native thread ID:0x1F1, native priority:0x5, native policy:UNKNOWN)
	public static final String NATIVE_THREAD_ID = "native thread ID:";
	public static final int NATIVE_THREAD_ID_LEN = NATIVE_THREAD_ID.length();
	public static final String NATIVE_PRIORITY_ID = ", native priority:";
	public static final int NATIVE_PRIORITY_ID_LEN = NATIVE_PRIORITY_ID.length();
	public static final String NATIVE_POLICY = ", native policy:";
	public static final int NATIVE_POLICY_LEN = NATIVE_POLICY.length();


	public static void parseThreadInfo(String currentLine, FThread thread) {
		try {
			// For "(native thread ID:0x1F1, native priority:0x5, native policy:UNKNOWN)" this
			// gives nativeId "0x1F1" and priority "0x5". This priority replaces the one taken from
			// the first line.
			String nativeThreadId = ParserUtil.plough(currentLine, NATIVE_THREAD_ID, NATIVE_THREAD_ID_LEN, NATIVE_PRIORITY_ID);
			thread.setNativeId(nativeThreadId.trim());
			String priority = ParserUtil.plough(currentLine, NATIVE_PRIORITY_ID, NATIVE_PRIORITY_ID_LEN, NATIVE_POLICY);
			thread.setPriority(priority.trim());
		} catch (Exception e) {
			s_logger.error("Failed to capture thread info: " + ExceptionUtil.getDetails(e));
		}
	}


	/***************************************************************************************************************************
	 ** Parsing Thread Daemon
	 ***************************************************************************************************************************/
	public static final String IS_DAEMON = "isDaemon:";
	public static final int IS_DAEMON_LEN = IS_DAEMON.length();
	public static final String QUOTE_SPACE = "\" (";
	public static final int QUOTE_SPACE_LEN = QUOTE_SPACE.length();
	public static final String BRACE_END = ")";

	public static void parseDaemonInfo(String currentLine, FThread thread) {
		try {
			// For "isDaemon:true)" the value is "true". Boolean.valueOf is true only for "true",
			// ignoring case; any other text gives false.
			String value = ParserUtil.plough(currentLine, IS_DAEMON, IS_DAEMON_LEN, BRACE_END);
			thread.setDaemon(Boolean.valueOf(value));
		} catch (Exception e) {
			s_logger.error("Failed to capture thread info: " + ExceptionUtil.getDetails(e));
		}
	}


	/***************************************************************************************************************************
	 ** == Globals
	 ***************************************************************************************************************************/

	private Map<String, List<Lock>> heldLocks = new HashMap<String, List<Lock>>();
	private Map<String, List<Lock>> waitingLocks = new HashMap<String, List<Lock>>();

	// 3XMTHREADBLOCK WAITING, since 2017-06-05 18:22:11 (in object 0x00FD3D38, a java/lang/Class)
	public static final String BLOCKED_STRING = "3XMTHREADBLOCK";

	//5XESTACKTRACE    	waiting on: <0x0000000801f341a8> (a java/lang/Object)
	public static final String HELD_LOCK_STRING = "5XESTACKTRACE";

	/**
	 * Order matters because contains() is used. The trailing space in THREAD_START_LINE keeps
	 * "3XMTHREADINFO1" lines from being read as thread starts.
	 */
	private LogLineType whatTypeOfLogLine(String currentLine) {
		if (currentLine.contains(THREAD_START_LINE)) {
			return LogLineType.THREAD_START;
		}
		if (currentLine.contains(THREAD_INFO_LINE)) {
			return LogLineType.THREAD_INFO;
		}
		if (currentLine.contains(THREAD_DAEMON_LINE)) {
			return LogLineType.THREAD_DAEMON_INFO;
		}
		if (currentLine.contains(BLOCKED_STRING)) {
			return LogLineType.BLOCK;
		}
		if (currentLine.contains(HELD_LOCK_STRING)) { // 5XE should be above 4XE
			return LogLineType.HELD_LOCK;
		}
		if (currentLine.contains(THREAD_STACKTRACE)) {
			return LogLineType.STACK_LINE;
		}
		if (currentLine.contains(NEW_SECTION)) {
			return LogLineType.THREAD_DUMP_END;
		}
		if (currentLine.contains(LOCK_OBJECT)) {
			return LogLineType.LOCK_OBJECT;
		}
		return LogLineType.NO_INTEREST;
	}

	/***************************************************************************************************************************
	 ** === StackTraceLine, Also it capture, there MetaData line too.
	 ***************************************************************************************************************************/
//	4XESTACKTRACE            at com.tc.util.concurrent.TCReentrantReadWriteLock$ReadLock.lock(TCReentrantReadWriteLock.java:498(Compiled Code))
//	4XESTACKTRACE            at com.opensymphony.xwork2.util.ValueStackFactory.getValueStack(ValueStackFactory.java:113)
	public static final int THREAD_STACKTRACE_LEN = THREAD_STACKTRACE.length();

	/**
	 * Records the frame text, then tries the waiting-lock parse and the held-lock parse on the
	 * same line, stopping at the first that matches.
	 */
	private void parseStackLine(String currentLine, FThread thread) {

		// Add Stacktrace line
		thread.addStackTraceLine(getStackLine(currentLine));

		// check if the line contains waiting on lock
		// 4XESTACKTRACE                at org.glassfish.grizzly.nio.transport.TCPNIOUtils.isRemoteClose(TCPNIOUtils.java:68)
		if (ParserUtil.parseWaitingLock(currentLine, thread)) {
			return;
		}

		// check if the line contains held lock
		// 5XESTACKTRACE              - waiting to lock <0x5795dc86> (a java.lang.Object) owned by "container-0 : 10" (t@1018)
		if (ParserUtil.parseHeldLock(currentLine, thread)) {
			return;
		}

	}

	private static String getStackLine(String currentLine) {
		try {
			// Assumes the tag starts the line: "4XESTACKTRACE   at a.B.c(B.java:1)" becomes "at
			// a.B.c(B.java:1)". A line shorter than the tag throws, and the whole line is
			// returned.
			return currentLine.substring(THREAD_STACKTRACE_LEN).trim();
		} catch (Exception e) {
			s_logger.error("Failed in getStackLine on: " + currentLine + ", stacktrace: " + ExceptionUtil.getDetails(e));
		}
		return currentLine;
	}

	/***************************************************************************************************************************
	 ** == JAvaCore "Thread Dump": Utility methods
	 ***************************************************************************************************************************/
	// First Line: "Thread-2" [priority=10, isDaemon:false] prio=11 j9thread_t:0x2AAAAC31D600, TID:2, state:R, prio=11
	// First Line: "Attach Listener" (0x0000000011176F50) [priority=5, isDaemon:false] prio=11 j9thread_t:0x00000011176F50, TID:7, state:R, prio=11
	// First Line: "RMI TCP Connection(1)-192.168.227.1" daemon prio=NORM obj=0x00F33D50 sys_thread_t=0x0BE91A94 osthread_t=0x0756B020
	public static final String START_DOUBLE_QUOTE = " \"";
	public static final int START_DOUBLE_QUOTE_LEN = START_DOUBLE_QUOTE.length();
	public static final String END_DOUBLE_QUOTE = "\" ";
	public static final String END = ", ";

	/**
	 * The name lies between a space-quote and a quote-space, so " \"main\" J9VMThread" yields
	 * "main".
	 */
	public static String parseThreadName(String currentLine) {
		return ParserUtil.plough(currentLine, START_DOUBLE_QUOTE, START_DOUBLE_QUOTE_LEN, END_DOUBLE_QUOTE);
	}

	public static final String J9THREAD = "j9thread_t:";
	public static final int J9THREAD_LEN = J9THREAD.length();
	public static final String TID = "TID:";
	public static final String J9VMTHREAD = "J9VMThread:";
	public static final int J9VMTHREAD_LEN = J9VMTHREAD.length();
	public static final int TID_LEN = TID.length();

	// GC Helper: GC Slave 223 j9thread_t:0x00007F450C024D00 TID:0x8CB state:cw prio=5
	//(java.lang.Thread getter is "<unknown>".)
	// "RMI TCP Connection(156)-203.0.113.10" daemon prio=10 [j9thread_t:0x00007F4500373900, anchor:0x00007F43FDFFBA20, state:B] (java.lang.Thread isGettable is "<unknown>".)
	// "VM Thread" prio=5 tid:0x000015ff20043000, nid:0x4e31, runnable // HP-UX
	public static String parseThreadId(String currentLine) {
		// "J9VMThread:0x0000000000279A00, ..." comes first: the LOCKS section names owners and
		// waiters by that id.
		String threadId = ParserUtil.plough(currentLine, J9VMTHREAD, J9VMTHREAD_LEN, END);
		if (threadId != null) {
			return threadId;
		}
		threadId = ParserUtil.plough(currentLine, J9THREAD, J9THREAD_LEN, END); // 1st line
		if (threadId != null) {
			return threadId;
		}
		threadId = ParserUtil.plough(currentLine, TID, TID_LEN, END); // ZEOS GC Helper
		if (threadId != null) {
			return threadId;
		}
		// THis is HP UNIX
		return null;
	}

	public static final String STATE = "state:";
	public static final int STATE_LEN = STATE.length();

	/**
	 * For "state:R, prio=11" the text "R" is passed to ThreadState.fromString.
	 */
	public static ThreadState parseThreadState(String currentLine) {
		String state = ParserUtil.plough(currentLine, STATE, STATE_LEN, END);
		return ThreadState.fromString(state);
	}

	public static final String PRIORITY = "prio=";
	public static final int PRIORITY_LEN = PRIORITY.length();

	public static String parseThreadPriority(String currentLine) {
		return ParserUtil.plough(currentLine, PRIORITY, PRIORITY_LEN, END);
	}

	/***************************************************************************************************************************
	 *** = Parse First Line
	 ***************************************************************************************************************************/

	public static final String ANONYMOUS_THREAD = "Anonymous native thread";

	// TODO: Dead lock detection, when you get 0x i.e. hex address of the Object resource and match it with other threads.
	public static FThread parserFirstLine(String currentLine) {
		FThread thread = new FThread();
		try {
			if (currentLine.contains(ANONYMOUS_THREAD)) {
				thread.setName(ANONYMOUS_THREAD);
			} else {
				thread.setName(parseThreadName(currentLine));
			}
			thread.setThreadId(parseThreadId(currentLine));
			thread.setState(parseThreadState(currentLine));
			thread.setPriority(parseThreadPriority(currentLine));
			return thread;
		} catch (Exception e) {
			s_logger.error("Failed to parserFirstLine: " + currentLine + ", because: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/***************************************************************************************************************************
	 ** Parsing lOCK
	 ***************************************************************************************************************************/

//	3LKMONOBJECT       java.lang.ref.ReferenceQueue$Lock@110001700:
//	4: 3LKMONOBJECT (Object MONitor information)

//	3LKNOTIFYQ      Waiting to be notified:
//	3. 3LKWAITERQ            "Finalizer" (0x000000001129740)
//	4: 3LKWAITNOTIFY         "Finalizer" (0x0000000011297d0)

//	3LKOWNERJUNK          <none waiting to take notification>
//	4: 3LKOWNABLESYN      Ownable synchronizers:
//	5: 3LKLOCKEDOWNABLE      <0x000000001129810> (java/util/concurrent/locks/ReentrantLock$FairSync)

	// owner "as:MonitorReleaseChecker" (0x102806C50), entry count 1
	// owner \"RMI Reaper\" (0x102C5AA10), entry count 2

	public static final String AT = "@";
	public static final int AT_LEN = AT.length();
	public static final String COLON_SPACE = ": ";

	public static final String OWNER_QUOTE = " owner \"";
	public static final int OWNER_QUOTE_LEN = OWNER_QUOTE.length();

	public static final String T_ID_END = "), ";
	public static final String LOCK_OBJECT = "3LKMONOBJECT";
	public static final int LOCK_OBJECT_LEN = LOCK_OBJECT.length();
	public static final String LOCK_WAITER_QUEUE = "3LKWAITERQ";
	public static final String LOCK_NOTIFY_QUEUE = "3LKNOTIFYQ";
	public static final String LOCK_WAITER  = "3LKWAITER";
	public static final int LOCK_WAITER_LEN = LOCK_WAITER.length();
	public static final String WAIT_NOTIFY = "3LKWAITNOTIFY";

	/**
	 * Builds one Lock from a 3LKMONOBJECT line and then reads following lines from the iterator.
	 * For "ReferenceQueue$Lock@110001700: owner \"x\" (0x1A), entry count 1", the id is
	 * "110001700", the object "ReferenceQueue$Lock" and the owner id "0x1A".
	 */
	public void parseLockObject(String currentLine, PeekingIterator<String> iterator, ThreadDump threadDump) {
		String lockId = ParserUtil.plough(currentLine, AT, AT_LEN, COLON_SPACE);
		String lockObject = ParserUtil.plough(currentLine, LOCK_OBJECT, LOCK_OBJECT_LEN, AT);
		if (lockObject != null) {
			lockObject = lockObject.trim();
		}

		Lock lock = new Lock(lockId, lockObject);

		String owner = ParserUtil.plough(currentLine, OWNER_QUOTE, OWNER_QUOTE_LEN, QUOTE_SPACE);
		String threadId = ParserUtil.plough(currentLine, QUOTE_SPACE, QUOTE_SPACE_LEN, T_ID_END);

		// Locks held
		if (threadId != null) { // only consider, when there is owner
			// The same Lock instance is put in heldLocks and waitingLocks, grouped into one list
			// per thread id.
			List<Lock> locks = heldLocks.get(threadId);
			if (heldLocks.get(threadId) == null) {
				locks = new ArrayList<Lock>();
				heldLocks.put(threadId, locks);
			}
			locks.add(lock);
		}

		// Locks for which thread is waiting
		if (iterator.hasNext()) {
			currentLine = iterator.peek();
		} else {
			return; // We have reached the end.
		}

		// The waiter entries are read only when the next line is a 3LKWAITERQ or 3LKNOTIFYQ
		// header.
		if (!(currentLine.contains(LOCK_WAITER_QUEUE) || currentLine.contains(LOCK_NOTIFY_QUEUE))) {
			return; // No threads waiting for this lock, return.
		}
		iterator.next();

		while(iterator.hasNext()) {
			currentLine = iterator.peek();

			// LOCK_WAITER matches both "3LKWAITER" and "3LKWAITERQ". "3LKWAITNOTIFY" needs its own
			// check.
			if(!(currentLine.contains(LOCK_WAITER) || currentLine.contains(WAIT_NOTIFY))) {
				return; // No more threads
			}
			iterator.next();

			// From "\"Finalizer\" (0x0000000011297d0)" the waiter id is "0x0000000011297d0".
			String waitingThreadId = ParserUtil.plough(currentLine, QUOTE_SPACE, QUOTE_SPACE_LEN, ")");
			if (waitingThreadId != null) { // only consider, when there is a waiting thread
				List<Lock> locks = waitingLocks.get(waitingThreadId);
				if (waitingLocks.get(waitingThreadId) == null) {
					locks = new ArrayList<Lock>();
					waitingLocks.put(waitingThreadId, locks);
				}
				locks.add(lock);
			}
		}
	}

	/**
	 * Returns the live map that the merge reads, not a copy.
	 */
	protected Map<String, List<Lock>> getHeldLocks() {
		return heldLocks;
	}

	protected Map<String, List<Lock>> getWaitingLocks() {
		return waitingLocks;
	}

    @Override
    public boolean abortProcessingThread(String currentLine) {
        return false;
    }

    /**
     * Null unless a top data section was reached in parse.
     */
    private List<TopData> topDatas;

    @Override public List<TopData> getTopDatas() {
        return topDatas;
    }
}
