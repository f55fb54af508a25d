/*
 * Parses the text of a JVM fatal-error log (an hs_err_pid file) into an HsErrPid object. analyze
 * walks the lines once through a single Guava PeekingIterator and classifies each non-blank line
 * with computeLineType. It then hands that line and the shared iterator to a section handler.
 * Single-line handlers read only the line they are given. Block handlers pull more lines from the
 * same iterator until a blank line or a stop marker, so lines they consume are never classified
 * again. isHsErrPidFile is a separate quick check that shares no state with the parser.
 */
package com.renvalor.hserrpid.parser;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.hserrpid.entity.FrameType;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidThread;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HsErrPidParser {

	/**
	 * Used to log failures instead of throwing them, so one bad line or file does not abort the
	 * caller.
	 */
	private static final Logger s_logger = LogManager.getLogger(HsErrPidParser.class);
	
	// Constants used in the file
	public static final String ERROR_DETECTED = "error has been detected by";
	public static final String POSSIBLE_REASONS = "Possible reasons:";
	public static final String POSSIBLE_SOLUTIONS = "Possible solutions:";
	public static final String PROBLEMATIC_FRAME = "Problematic frame:";
	public static final String CURRENT_THREAD = "Current thread";
	public static final String JAVA_THREADS = "Java Threads:";
	public static final String OTHER_THREADS = "Other Threads:";
	public static final String JRE_VERSION = "JRE version:";
	public static final String STACK = "Stack:";
	public static final String VM_STATE = "VM state:";
	public static final String MUTEX = "VM Mutex/Monitor currently owned by a thread: ";
	public static final String DYNAMIC_LIBRARIES = "Dynamic libraries:";
	public static final String VM_ARGUMENTS = "VM Arguments:";
	public static final String ENVIRONMENT_VARIABLES = "Environment Variables:";
	public static final String NATIVE_FRAMES = "Native frames: ";
	public static final String CORE_DUMP = "Core dump";
	
	public static final String VM_OPERATION = "VM_Operation";
	public static final String OS = "OS:";
	public static final String CPU = "CPU:";
	public static final String MEMORY = "Memory: ";
	public static final String VM_INFO = "vm_info: ";
	public static final String TIME = "time: ";
	public static final String ELAPSED_TIME = "elapsed time: ";

	
	/**
	 * The check runs before the counter is incremented, so up to 101 lines are scanned: the loop
	 * breaks only once lineCount has reached 101.
	 */
	public static final int LINES_TO_EVALUATE = 100;
	public static final String COLON = ":";
	
	/**
	 * Checks if given file is a valid hs_err file
	 * @param lines contents of the file
	 * @param fileName name of the file
	 * @return TRUE if the file looks like an hs_err file
	 */
	public static Boolean isHsErrPidFile(List<String> lines, String fileName) {
		
		try {
			if (fileName == null && lines == null) {
				return Boolean.FALSE;
			}
			
			// A matching file name is enough, so the file contents are never inspected in that
			// case.
			if (fileName.contains("hs_err")) {
				return Boolean.TRUE;
			}
			
			int lineCount = 0;
			for (String line : lines) {
				if (lineCount > LINES_TO_EVALUATE) {
					break;
				}
				lineCount++;
				
				if (line.contains(ERROR_DETECTED)) {
					return Boolean.TRUE;
				}
			}	
		} catch (Exception e) {
			s_logger.error("Failed to parse the hs_err_pid file: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
	
	/**
	 * Section kinds chosen by computeLineType. UNABLE_TO_DETERMINE has no case in analyze's
	 * switch, so such lines are skipped.
	 */
	public enum LineType {
		ERROR_DETECTED,
		POSSIBLE_REASONS,
		POSSIBLE_SOLUTIONS,
		PROBLEMATIC_FRAME,
		JRE_VERSION,
		CURRENT_THREAD,
		UNABLE_TO_DETERMINE,
		STACK,
		JAVA_THREADS,
		OTHER_THREADS,
		VM_STATE,
		MUTEX,
		DYNAMIC_LIBRARIES, 
		VM_ARGUMENTS,
		ENVIRONMENT_VARIABLES,
		CORE_DUMP,
		VM_OPERATION,
		OS,
		CPU,
		MEMORY,
		VM_INFO,
		TIME,
		ELAPSED_TIME;
	}
	
	
	
	/**
	 *  Entry point for parsing.
	 */
	public static HsErrPid analyze(List<String> lines, String fileName) {
		// An empty HsErrPid is returned rather than null, so callers always get an object even for
		// null or empty input.
		HsErrPid hsErrPid = new HsErrPid();
		
		if (lines == null || lines.size() == 0) {
			return hsErrPid;
		} 
		
		String line = null;
		PeekingIterator<String> iterator =  Iterators.peekingIterator(lines.iterator());
		
		while (iterator.hasNext()) {
			try {
				line = iterator.next();
				// Blank lines between sections are skipped here. Block handlers stop at blank
				// lines, so a section's closing blank line is already consumed when control
				// returns.
				if (StringUtil.isValid(line) == false) {
					continue;
				}
				
				// figure out what we are parsing
				LineType lineType = computeLineType(line);
				
				// Handlers that call iterator.next advance the shared position. After the switch,
				// the loop continues with the first line the handler did not take.
				switch (lineType) {
					case ERROR_DETECTED: parseErrorDetected(line, iterator, hsErrPid); break;
					case POSSIBLE_REASONS: prasePossibleReasons(line, iterator, hsErrPid); break;
					case POSSIBLE_SOLUTIONS: prasePossibleSolutions(line, iterator, hsErrPid); break;
					case PROBLEMATIC_FRAME: parseProblematicFrame(line, iterator, hsErrPid); break;
					case JRE_VERSION: parseJREVersion(line, iterator, hsErrPid); break;
					case CURRENT_THREAD: parseCurrentThread(line, iterator, hsErrPid); break;
					case STACK: parseStack(line, iterator, hsErrPid); break;
					case JAVA_THREADS:
					case OTHER_THREADS: parseJavaThreads(line, iterator, hsErrPid); break;
					case VM_STATE: parseVMState(line, iterator, hsErrPid); break;
					case MUTEX: parseMutex(line, iterator, hsErrPid); break;
					case DYNAMIC_LIBRARIES: parseDynamicLibraries(line, iterator, hsErrPid); break;
					case VM_ARGUMENTS: swallowAsIs(line, iterator, hsErrPid.getVmArguments()); break;
					case ENVIRONMENT_VARIABLES: swallowAsIs(line, iterator, hsErrPid.getEnvironmentVariables()); break;
					case CORE_DUMP: parseCoreDump(line, iterator, hsErrPid); break;
					case VM_OPERATION: parseVMOperation(line, iterator, hsErrPid); break;
					// One-line "key: value" fields. OS and CPU are split on ":" alone, while the
					// others need ": ".
					case TIME: hsErrPid.setCrashTime(ParserUtil.plough(line, COLON_SPACE, COLON_SPACE_LEN)); break;
					case ELAPSED_TIME: hsErrPid.setElapsedTime(ParserUtil.plough(line, COLON_SPACE, COLON_SPACE_LEN)); break;
					case OS: hsErrPid.getSysData().setOs(ParserUtil.plough(line, COLON, COLON_LEN)); break;
					case CPU: hsErrPid.getSysData().setCpu(ParserUtil.plough(line, COLON, COLON_LEN)); break;
					case MEMORY: hsErrPid.getSysData().setMemory(ParserUtil.plough(line, COLON_SPACE, COLON_SPACE_LEN)); break;
					case VM_INFO: hsErrPid.getSysData().setVmInfo(ParserUtil.plough(line, COLON_SPACE, COLON_SPACE_LEN)); break;
				}
				
			} catch (Exception e) {
				s_logger.error("Failed to parse line: " + line + ", because: " + ExceptionUtil.getDetails(e));
			}
		}
		
		return hsErrPid;
	}
	
	
	public static final int COLON_LEN = COLON.length();
	public static final String COLON_SPACE = ": ";
	public static final int COLON_SPACE_LEN = COLON_SPACE.length();
	public static final String DEFAULT_LOCATION = "Default location: ";
	
	public static void parseVMOperation(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		// The value is everything after the first ": ". For example, "VM_Operation (0x1): Exit,
		// mode: safepoint" gives "Exit, mode: safepoint".
		int beginIndex = line.indexOf(COLON_SPACE);
		if (beginIndex == -1) {
			return;
		}
		
		String vmOperation = line.substring(beginIndex + COLON_SPACE_LEN);
		hsErrPid.setVMOperation(vmOperation);
	}

	public static final int DEFAULT_LOCATION_LEN = DEFAULT_LOCATION.length();
	
	public static void parseCoreDump(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		// Two layouts are tried in order: text after "Default location: ", then text after "# ".
		// The first valid result wins.
		String coredumpLocation = ParserUtil.plough(line, DEFAULT_LOCATION, DEFAULT_LOCATION_LEN);
		if (StringUtil.isValid(coredumpLocation)) {
			hsErrPid.setCoredumpLocation(coredumpLocation);
			return;
		}
		
		coredumpLocation = ParserUtil.plough(line, HASH_SPACE, HASH_SPACE_LEN);
		if (StringUtil.isValid(coredumpLocation)) {
			hsErrPid.setCoredumpLocation(coredumpLocation);
			return;
		}
		
		hsErrPid.setCoredumpLocation(coredumpLocation);
	}
	
	
	private static final int JRE_VERSION_LEN = JRE_VERSION.length();
	
	public static void parseJREVersion(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		int beginIndex = line.indexOf(JRE_VERSION);
		if (beginIndex == -1) {
			return;
		}
		
		// The value is trimmed and stored only if non-blank, so an empty "JRE version:" leaves the
		// existing value untouched.
		String jreVersion = line.substring(beginIndex + JRE_VERSION_LEN);
		jreVersion = jreVersion.trim();
		
		if (StringUtil.isValid(jreVersion)) {
			hsErrPid.setJreVersion(jreVersion);
		}
	}
	
	
	/**
	 * Copies every following line verbatim into the caller's list until the first empty line,
	 * which is consumed but not stored. The header line itself is not stored.
	 */
	public static void swallowAsIs(String line, PeekingIterator<String> iterator, List<String> lines) {
		while(iterator.hasNext()) {
			String nextLine = iterator.next();
			if (StringUtil.isEmptyLine(nextLine)) {
				return;
			} else {
				lines.add(nextLine);
			}
		}
	}
	
	
	public static void parseDynamicLibraries(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		while(iterator.hasNext()) {
			String nextLine = iterator.next();
			if (StringUtil.isEmptyLine(nextLine)) {
				return;
			} else {
				// " \t" is a regex for a space followed by a tab. Only if that split yields one
				// token or none is the line split on single spaces. In both cases the last token
				// is taken as the library path.
				String[] tokens = nextLine.split(" \t");
				if (tokens == null || tokens.length <= 1) {
					tokens = nextLine.split(" ");
					if (tokens != null && tokens.length > 1) {
						String libraryPath = tokens[tokens.length -1];
						// Tokens without a slash or backslash are ignored. For example, "7f00-7f10
						// r-xp 00000000 08:01 42 /usr/lib/libc.so" adds "/usr/lib/libc.so", while
						// a line ending in a bare word adds nothing.
						if (libraryPath.contains("\\") || libraryPath.contains("/")) {
							hsErrPid.addDynamicLibraries(libraryPath.trim());
						}
					}
				} else {
					String libraryPath = tokens[tokens.length -1];
					if (libraryPath.contains("\\") || libraryPath.contains("/")) {
						hsErrPid.addDynamicLibraries(libraryPath.trim());
					}
				}
			}
		}
	}	
	
	
	/**
	 * Each line of the block is stored whole, up to the first empty line.
	 */
	public static void parseMutex(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		while(iterator.hasNext()) {
			String nextLine = iterator.next();
			if (StringUtil.isEmptyLine(nextLine)) {
				return;
			} else {
				hsErrPid.addMutex(nextLine);
			}
		}
	}
	
	
	public static final int VM_STATE_LEN = VM_STATE.length();
	public static final String TWO_SPACE = "  ";
	
	public static void parseVMState(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		int beginIndex = line.indexOf(VM_STATE);
		if (beginIndex == -1) {
			return;
		}
		
		// The text after the marker is kept untrimmed. "VM state: not at safepoint" therefore
		// yields " not at safepoint" with its leading space.
		String vmState = line.substring(beginIndex + VM_STATE_LEN);

		hsErrPid.setVMState(vmState);
		
		
	}	
	
	
	/**
	 * Serves both "Java Threads:" and "Other Threads:". Each non-empty line becomes one
	 * HsErrPidThread, added to the same thread list.
	 */
	public static void parseJavaThreads(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		while(iterator.hasNext()) {
			String threadLine = iterator.next();
			if (StringUtil.isEmptyLine(threadLine)) {
				return;
			} else {
				HsErrPidThread thread = parseThreadLine(threadLine);
				hsErrPid.addThread(thread);
			}
		}
	}
	
	
	public static final int TWO_SPACE_LEN = TWO_SPACE.length();
	public static final String CURRENT_THREAD_IS = "Current thread is ";
	
	/**
	 * Collects frame lines into one StackTrace until a blank line. The trace is stored only at
	 * that blank line, and only if at least one frame was added.
	 */
	public static void parseStack(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		StackTrace st = new StackTrace();
		
		while (iterator.hasNext()) {
			String stackLine = iterator.next();
			if (StringUtil.isEmptyLine(stackLine)) {
				if (st.getStackLines() != null && st.getStackLines().size() > 0) {
					hsErrPid.setStackTrace(st);
				}

				// we are done. get out
				return;
			}
			
			// skip over lines that say Native frames
			if (stackLine.contains(NATIVE_FRAMES)) {
				continue;
			}
			
			// The frame-kind prefix up to and including the first two-space run is dropped. For
			// example, "j  a.B.c()V+5" becomes "a.B.c()V+5". Lines without two spaces are kept
			// whole.
			int beginIndex = stackLine.indexOf(TWO_SPACE);
			if (beginIndex != -1) {
				stackLine = stackLine.substring(beginIndex + TWO_SPACE_LEN);
			}
			
			st.addLine(stackLine);
		}
	}
	

	public static final int CURRENT_THREAD_IS_LEN = CURRENT_THREAD_IS.length();
	public static final String POINTER = "=>";
	public static final int POINTER_LEN = POINTER.length();
	public static final String START_BRACKET = " (";
	public static final int START_BRACKET_LEN = START_BRACKET.length();
	public static final String END_BRACKET = "):  ";
	public static final int END_BRACKET_LEN = END_BRACKET.length();
	public static final String SPACE = " ";
	public static final String QUOTE = "\"";
	public static final String START_SQUARE_BRACKET = " [";
	/**
	 * Both " (" and " [" are two characters long, so this length equals the real length of
	 * START_SQUARE_BRACKET.
	 */
	public static final int START_SQUARE_BRACKET_LEN = START_BRACKET.length();
	public static final String END_SQUARE_BRACKET = "]";
	public static final String COMMA = ", ";
	public static final String ID = "id=";
	public static final int ID_LEN = ID.length();
	
	
	public static void parseCurrentThread(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		
		// Reads only the "Current thread" line itself, never the iterator.
		HsErrPidThread thread = parseCurrentThreadLine(line);
		hsErrPid.setCurrentThread(thread);
	}
	
	
	public static HsErrPidThread parseCurrentThreadLine(String line) {
		// special case
		String threadName = ParserUtil.plough(line, CURRENT_THREAD_IS, CURRENT_THREAD_IS_LEN);
		if (StringUtil.isValid(threadName)) {
			return new HsErrPidThread(threadName);
		}
		
		// For "Current thread (0x1a):  JavaThread "main" [...]", the pointer is "0x1a", taken
		// between " (" and "):  ". The type is "JavaThread", taken between "):  " and the next
		// space.
		String pointer = ParserUtil.plough(line, START_BRACKET, START_BRACKET_LEN, END_BRACKET);	
		String threadType = ParserUtil.plough(line, END_BRACKET, END_BRACKET_LEN, SPACE);	
		return parseThreadTail(line, pointer, threadType);
	}
	

	public static HsErrPidThread parseThreadLine(String line) {
		// Thread list lines start with two spaces before the pointer. The current thread is
		// instead marked "=>". For example, "=>0x1a JavaThread "main" [...]" gives pointer "0x1a".
		// The type is the word after "pointer ".
		String pointer = ParserUtil.plough(line, TWO_SPACE, TWO_SPACE_LEN, SPACE);
		if (StringUtil.isValid(pointer) == false) {
			pointer = ParserUtil.plough(line, POINTER, POINTER_LEN, SPACE);
		}
		
		String threadTypeStartText = pointer + SPACE;
		String threadType = ParserUtil.plough(line, threadTypeStartText, threadTypeStartText.length(), SPACE);		
		return parseThreadTail(line, pointer, threadType);
	}

	
	public static HsErrPidThread parseThreadTail(String line, String pointer, String threadType) {
		// The name is the quoted text after "<type> "". If no quoted name follows but a type was
		// found, the single word was really the name.
		String threadNameStartText = threadType + SPACE + QUOTE;
		String threadName = ParserUtil.plough(line, threadNameStartText, threadNameStartText.length(), QUOTE);
		
		if (StringUtil.isValid(threadName) == false && StringUtil.isValid(threadType)) {
			// we mistook thread type for thread name
			threadName = threadType;
			threadType = null;
		}
		
		int fromIndex = line.indexOf(threadName) + threadName.length(); 
		// The state is searched only after the name, between " [" and ", ". If that text contains
		// "stack:" or "id=", the bracket did not begin with a state, and the state is left null.
		String threadState = ParserUtil.plough(line, fromIndex, START_SQUARE_BRACKET, START_SQUARE_BRACKET_LEN, COMMA);
		if (threadState == null || threadState.contains("stack:") || threadState.contains(ID)) {
			threadState = null;
		}
		
		// For "[_thread_blocked, id=5, stack(...)]" the id is "5", ending at ", ". If that text is
		// not a number, as with "[id=5]", it is read again up to "]".
		String threadNativeId = ParserUtil.plough(line, ID, ID_LEN, COMMA);
		try {
			Long.valueOf(threadNativeId);
		} catch(Exception e) {
			// thread id is last on the line
			threadNativeId = ParserUtil.plough(line, ID, ID_LEN, END_SQUARE_BRACKET);
		}
		
		return new HsErrPidThread(pointer, threadType, threadName, threadState, threadNativeId); 
	}
	

	public static void parseProblematicFrame(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		
		// The frame itself sits on the line after the "Problematic frame:" header, so exactly one
		// extra line is consumed.
		String problematicFrame = iterator.next();
		
		int beginIndex = problematicFrame.indexOf("#");
		if (beginIndex == -1) {
			return;
		}
		
		problematicFrame = problematicFrame.substring(beginIndex);
		
		String[] tokens = problematicFrame.split(" ");
		// tokens[0] is "#", and the word after it must exactly match a FrameType constant name.
		// Otherwise valueOf throws, and analyze logs the line.
		FrameType frameType = FrameType.valueOf(tokens[1]);
		hsErrPid.setProblematicFrameType(frameType);
		
		StringBuilder builder = new StringBuilder();
		for (String token : tokens) {
			// Only the first token containing "." or "/" is used, since the loop returns after it.
			// Tokens without either character, such as "#", the frame kind or offsets, are
			// skipped.
			if (token.contains(".") == false && token.contains("/") == false) {
				continue;
			}
			
			// A method signature token such as "foo()V" is cut at its final 'V', giving "foo()".
			// Other tokens keep the rest of the line after them.
			if (token.endsWith("V")) {
				int vIndex = token.lastIndexOf("V");
				builder.append(token.substring(0, vIndex));
			} else if (token.contains("V+")) {
				int vIndex = token.indexOf("V+");
				builder.append(token.substring(0, vIndex));
			} else {
				builder.append(token);
				// A non-signature token keeps the remainder of the frame line after it, so a
				// library token also carries its trailing details.
				builder.append(ParserUtil.plough(problematicFrame, token, token.length()));
			} 
			
			hsErrPid.setProblematicFrame(builder.toString());
			return;
		}
	}
	

	public static String HASH_SPACE = "# ";
	public static int HASH_SPACE_LEN = HASH_SPACE.length();
	
	public static void parseErrorDetected(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		// Assumes the line after the marker is a separator and the one after that holds the
		// problem text. Both are consumed unconditionally.
		iterator.next(); // swallow the --- line
		
		String problemStatement = iterator.next();
		if (problemStatement.contains(HASH_SPACE)) {
			// The first two characters are dropped whenever "# " occurs anywhere. For example, "#
			// SIGSEGV at pc=0x1" becomes "SIGSEGV at pc=0x1".
			problemStatement = problemStatement.substring(HASH_SPACE.length());
		}
		
		hsErrPid.setProblemStatement(problemStatement);
	}
	
	
	public static void prasePossibleReasons(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		while(iterator.hasNext()) {	
			// Lines are peeked and only consumed after being accepted. This leaves the stopping
			// "Possible solutions:" line in the iterator, so analyze can still dispatch it.
			String nextLine = iterator.peek();
			
			if (nextLine.contains(HASH_SPACE)) {
				nextLine = nextLine.substring(HASH_SPACE.length());
			}
			
			if (StringUtil.isValid(nextLine.trim()) == false || nextLine.contains(POSSIBLE_SOLUTIONS)) {
				break;
			} else {
				// Reasons are added through addProblemStatement, alongside the statement set by
				// parseErrorDetected.
				hsErrPid.addProblemStatement(nextLine);
			}
			
			iterator.next(); // flush the one we peeked at above...
		}
	}
	
	
	public static void prasePossibleSolutions(String line, PeekingIterator<String> iterator, HsErrPid hsErrPid) {
		while(iterator.hasNext()) {	
			String nextLine = iterator.peek();
			
			if (nextLine.contains(HASH_SPACE)) {
				nextLine = nextLine.substring(HASH_SPACE.length());
			}
			
			// Stops at a blank line or the line mentioning "This output file". The stop line is
			// not consumed, so it is classified normally afterwards.
			if (StringUtil.isValid(nextLine.trim()) == false || nextLine.contains("This output file")) {
				break;
			} else {
				hsErrPid.addRecommendedSolutions(nextLine);
			}
			
			iterator.next(); // flush the one we peeked at above...
		}
	}
	
	
	/**
	 * The first matching test wins, so a line holding two markers goes to the earlier branch. For
	 * example, a line containing both "Possible reasons:" and "Possible solutions:" is treated as
	 * reasons.
	 */
	private static LineType computeLineType(String line) {
		if (line.contains(ERROR_DETECTED)) {
			return LineType.ERROR_DETECTED;
		} else if (line.contains(POSSIBLE_REASONS)) {
			return LineType.POSSIBLE_REASONS;
		} else if (line.contains(POSSIBLE_SOLUTIONS)) {
			return LineType.POSSIBLE_SOLUTIONS;
		} else if (line.contains(PROBLEMATIC_FRAME)) {
			return LineType.PROBLEMATIC_FRAME;
		} else if (line.contains(JRE_VERSION)) {
			return LineType.JRE_VERSION;
		} else if (line.contains(CURRENT_THREAD)) {
			return LineType.CURRENT_THREAD;
		} else if (line.contains(JAVA_THREADS)) {
			return LineType.JAVA_THREADS;
		} else if (line.contains(OTHER_THREADS)) {
			return LineType.OTHER_THREADS;
		} else if (line.contains(VM_STATE)) {
			return LineType.VM_STATE;
		} else if (line.contains(MUTEX)) {
			return LineType.MUTEX;
		} else if (line.contains(DYNAMIC_LIBRARIES)) {
			return LineType.DYNAMIC_LIBRARIES;
		} else if (line.contains(VM_ARGUMENTS)) {
			return LineType.VM_ARGUMENTS;
		} else if (line.contains(ENVIRONMENT_VARIABLES)) {
			return LineType.ENVIRONMENT_VARIABLES;
		} else if (line.contains(VM_OPERATION)) {
			return LineType.VM_OPERATION;
		} else if (line.contains(CPU)) {
			return LineType.CPU;
		} else if (line.contains(OS)) {
			return LineType.OS;
		} else if (line.contains(VM_INFO)) {
			return LineType.VM_INFO;
		} else if (line.contains(MEMORY)) {
			return LineType.MEMORY;
		} else if (line.contains(CORE_DUMP)) {
			return LineType.CORE_DUMP;
		} else if (line.startsWith(STACK)) {
			return LineType.STACK;
		} else if (line.startsWith(TIME)) {
			return LineType.TIME;
		} else if (line.startsWith(ELAPSED_TIME)) {
			return LineType.ELAPSED_TIME;
		}

		return LineType.UNABLE_TO_DETERMINE;
	}
}
