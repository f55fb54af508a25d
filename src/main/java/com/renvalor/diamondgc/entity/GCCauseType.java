/*
 * Catalogs GC causes found in GC log lines: each constant holds the phrases that identify it, a
 * label, a description and optional advice, with a separate G1 variant of the advice for one
 * cause. A constant built with a parent cause registers itself, while the constants are being
 * constructed, in a static map from parent to children. findWithInLine scans a line for any key of
 * PostParser.failureMap, then returns a child of the matched cause whose own phrase is also in the
 * line, so the more specific cause wins. findByExactMatch and lineantValueOf look up a whole map
 * key or a constant name instead.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.parser.GCLineParser;
import com.renvalor.diamondgc.parser.PostParser;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum GCCauseType {
    /**
     * Constants built from strings only take no parent and never reach initParentType; they show
     * up in parentChildMap only as keys, when a later constant names them as its parent.
     */
    CONCURRENT_MODE_FAILURE("Concurrent Mode Failure", new String[]{"concurrent mode failure"},
	    "The CMS collector uses one or more garbage collector threads that run simultaneously with the application threads with the goal of completing the collection of the old generation before it becomes full. CMS collector does most of its tracing and sweeping work with the application threads still running, so only brief pauses are seen by the application threads. However, if the CMS collector is unable to finish reclaiming the unreachable objects before the old generation fills up, or if an allocation cannot be satisfied with the available free space blocks in the old generation, then the application is paused and the collection is completed. The inability to complete a collection concurrently is referred to as concurrent mode failure and indicates the need to adjust the CMS collector parameters. Concurrent mode failure typically triggers Full GC.",
	    "The concurrent mode failure can either be avoided by increasing the old generation size"
		    + " or initiating the CMS collection at a lesser heap occupancy by setting 'CMSInitiatingOccupancyFraction' to a lower"
		    + " value and setting 'UseCMSInitiatingOccupancyOnly' to true. CMSInitiatingOccupancyFraction should be chosen carefuly,"
		    + " setting it to a low value will result in too frequent CMS collections."),
    CONCURRENT_MODE_INTERRUPTED("Concurrent Mode Interrupted", new String[]{"concurrent mode interrupted"},
	    "This GC event is triggered for 2 reasons. 1: When concurrent collection is interrupted by an explicit garbage collection API call (i.e. System.gc())."
			+ " 2: External diagnostic/monitoring tools like jmap, jcmd, jinfo is used to trigger garbage collection.",
	    "Here are the potential solutions to address this problem:"
		    + "<br/>1. You will have to disable explicit garabage collection trigger. If System.gc() calls are issued from the application, it can be disabled by passing System property: '-XX:+DisableExplicitGC'."
		    + "<br/>2. If any external diagnostic tool is used to trigger garbage collection, then it should be avoided."),
    /**
     * Two casings of the same phrase are listed because every phrase is matched with the
     * case-sensitive String.contains. This constant is the parent of FULL_GC_ALLOCATION_FAILURE.
     */
    ALLOCATION_FAILURE("Allocation Failure", new String[]{"Allocation Failure", "Allocation request failed", "allocation request failed"},
	    "Allocation Failure happens when there isn't enough free space to create new objects in Young generation. Allocation failures triggers Young GC."
			+ " On Linux, the JVM can trigger a GC if the kernel notifies there isn't much memory left via mem_notify."),
    /**
     * Uses the six-argument constructor: ALLOCATION_FAILURE as parent, a null general solution and
     * G1-only advice, so getSolution(GCLog) returns that advice for G1 logs and null for any other
     * log. The parent must be declared above, because an enum constant cannot name a constant
     * declared after it. Both phrases contain the parent phrase "Allocation Failure", so a line
     * holding either one can match the parent first, and findWithInLine then picks this child.
     */
    FULL_GC_ALLOCATION_FAILURE("Full GC - Allocation Failure", new String[]{"Full GC (Allocation Failure)", "Full (Allocation Failure)"},
	    "Full GC - Allocation failures happen for two reasons: "
			+ "<br/>1. Application is creating too many objects that can't be reclaimed quickly enough."
			+ "<br/>2. When heap is fragmented, direct allocations in the Old generation may fail even when there is a lot of free space.", ALLOCATION_FAILURE,
	    null,
	    "Here are the potential solutions to address this problem:"
			+ "<br/>1. Increase the number of concurrent marking threads by setting '-XX:ConcGCThreads' value. Increasing the concurrent marking threads will make garbage collection run fast."
			+ "<br/>2. Force G1 to start marking phase earlier. This can be achieved by lowering '-XX:InitiatingHeapOccupancyPercent' value. Default value is 45. It means the G1 GC marking phase will begin only when heap usage reaches 45%. By lowering the value, the G1 GC marking phase will get triggered earlier so that Full GC can be avoided."
			+ "<br/>3. Even though there is enough space in a heap, a Full GC can also occur due to lack of a contiguous set of space. This can happen because of a lot of humongous objects present in the memory. A potential solution to solve this problem is to increase the heap region size by using the option '-XX:G1HeapRegionSize' to decrease the amount of memory wasted by humongous objects."),
    /**
     * Either casing of the first letter is matched; with no solution given, getSolution returns
     * null for this cause.
     */
    PROMOTION_FAILURE("Promotion Failure", new String[]{"promotion failed", "Promotion failed"},
	    "Promotion Failure happens when there is no continuous memory space to promote larger object, even though total free memory is large enough."
			+ " This problem is called as heap fragmentation. Promotion Failure typically triggers Full GC."),
    HEAP_EXPANSION_OPERATION_FAILED("Heap Expansion Failure", new String[]{"heap expansion operation failed"}, ""),
    HEAP_INSPECTION_INITIATED_GC("Heap Inspection Initiated GC", new String[]{"Heap Inspection Initiated GC"},
	    "This GC happens when heap inspection operation was triggered. Example if you use jmap tool (i.e. jmap -histo:live <pid>) or JMC or JVisualVM or any other tool to inspect heap then this type of GC will be triggered.",
	    "Capturing Heap dumps is an intrusive operation. It should be done only if it's absolutely necessary. Try to minimize heap dump capturing events."),
    /**
     * The phrase "Heap Dump" is contained in the longer one, so any line holding "Heap Dump" alone
     * already satisfies a contains check against this constant's phrases.
     */
    HEAP_DUMP_INITIATED_GC("Heap Dump Initiated GC", new String[]{"Heap Dump Initiated GC", "Heap Dump"},
	    "It's indicating that heap dumps are explicitly captured on your application through monitoring tools or command line tools like jcmd, jmap, profilers. Before capturing heap dump, full GC gets triggered. ",
	    "Capturing Heap dumps is an intrusive operation. It should be done only if it's absolutely necessary. Try to minimize heap dump capturing events."),
    SCAVENGE_FAILED("Scavenge Failure", new String[]{"scavenge failed"}, ""),
    /**
     * Because matching uses contains, "System.gc(" already covers every line that holds
     * "System.gc()".
     */
    SYSTEM_GC("System.gc() call", new String[]{"System.gc(", "System.gc()"},
	    "It looks like 'System.gc()' or 'Runtime.getRuntime().gc()' API is explicitly invoked from your application or 3rd libraries used in your application."
			+ " Explicit System.gc() call can degenerate GC performance.",
	    "Unless there are good reasons, it's highly recommended to remove this call from your application."
		    + "<a href='./gc-recommendations/system-gc.jsp' target='_blank'><u>Here are the potential solutions</u></a> to fix this problem"),
    /**
     * Parent of EVACUATION_FAILURE; findWithInLine returns that child only for a line that holds a
     * key mapped to this cause and also one of the child's phrases.
     */
    G1_EVACUATION_PAUSE("G1 Evacuation Pause", new String[]{"G1 Evacuation Pause"},
	    "This GC is triggered when copying live objects from one set of regions to another set of regions. When Young generation regions are only copied then Young GC is triggered."
			+ " When both Young + Tenured regions are copied, Mixed GC is triggered.",
	    "1. Evacuation failure might happen because of over tuning. So eliminate all the memory related properties and keep only min and max heap and a realistic pause time goal (i.e. Use only -Xms, -Xmx and a pause time goal -XX:MaxGCPauseMillis)."
			+ " Remove any additional heap sizing such as -Xmn, -XX:NewSize, -XX:MaxNewSize, -XX:SurvivorRatio, etc."
			+ "<br/><br/>2. If the problem still persists then increase JVM heap size (i.e. -Xmx)."
			+ "<br/><br/>3. If you can't increase the heap size and if you notice that the marking cycle is not starting early enough to reclaim the old generation then reduce -XX:InitiatingHeapOccupancyPercent."
			+ " The default value is 45%. Reducing the value will start the marking cycle earlier. On the other hand, if the marking cycle is starting early and not reclaiming, increase the -XX:InitiatingHeapOccupancyPercent threshold above the default value."
			+ "<br/><br/>4. You can also increase the value of the '-XX:ConcGCThreads' argument to increase the number of parallel marking threads."
			+ " Increasing the concurrent marking threads will make garbage collection run fast."
			+ "<br/><br/>5. Increase the value of the '-XX:G1ReservePercent' argument. Default value is 10%."
			+ " It means the G1 garbage collector will try to keep 10% of memory free always. When you try to increase this value, GC will be triggered earlier, preventing the Evacuation pauses."
			+ " Note: G1 GC caps this value at 50%."),
    GCLOCKER_INITIATED_GC("GCLocker Initiated GC", new String[]{"GCLocker Initiated GC"},
	    "GC is triggered when a JNI critical region was released. A JNI critical region arises when native code uses the JNI GetPrimitiveArrayCritical() or GetStringCritical() functions"
			+ " to obtain a reference to an array or string in the Java heap. The reference is held until the native code calls the corresponding release function."
			+ " The time between the get and release is called a JNI critical section, and during that time the Java VM cannot reach a state that allows garbage collection to occur."
			+ " GC is blocked when any thread is in the JNI Critical region. If GC was requested during that period, that GC is invoked after all the threads exits from the JNI critical region."),
    G1_HUMONGOUS_ALLOCATION("G1 Humongous Allocation", new String[]{"G1 Humongous Allocation", "concurrent humongous allocation"},
	    "Humongous allocations are allocations that are larger than 50% of the region size in G1. Frequent humongous allocations can cause couple of performance issues:"
			+ "<br/>1. If the regions contain humongous objects, space between the last humongous object in the region and the end of the region will be unused. If there are multiple such humongous objects, this unused space can cause the heap to become fragmented."
			+ "<br/>2. Until Java 1.8u40 reclamation of humongous regions were only done during full GC events. Where as in the newer JVMs, clearing humongous objects are done in cleanup phase",
	    "You can increase the G1 region size so that allocations would not exceed 50% limit. By default region size is calculated during startup based on the heap size."
		    + " It can be overriden by specifying '-XX:G1HeapRegionSize' property. Region size must be between 1 and 32 megabytes and has to be a power of two."
		    + " Note: Increasing region size is sensitive change as it will reduce the number of regions. So before increasing new region size, do thorough testing."),
    G1_COMPACTION("G1 Compaction Pause", new String[]{"G1 Compaction Pause"},
	    "When memory is heavily fragmented, G1 compaction pause gets executed to compact the fragmented memory"),
    GC_TIME_ABOVE_ALLOCATION_RATE("GC time above time for allocation rate", new String[]{"is above the time for allocation rate"},
	    "Average GC time is above the time for allocation rate to deplete free headroom"),
    EXPLICIT_GC_REQUEST("Explicit GC request", new String[]{"Explicit GC request"}, "Explicit GC requested through Diagnostic Command",
	    "Here are the potential solutions to address this problem:"
		    + "<br/>1. You will have to disable explicit garabage collection trigger. If System.gc() calls are issued from the application, it can be disabled by passing System property: '-XX:+DisableExplicitGC'."
		    + "<br/>2. If any external diagnostic tool is used to trigger garbage collection, then it should be avoided."),
    FREE_MEMORY_BELOW_THRESHOLD("Free memory below min threshold", new String[]{"is below minimum threshold", "is below initial threshold"},
	    "Amount of free memory is below the minimum threshold, thus GC is triggered to recover free memory"),
    GC_TIME_INTERNVAL("GC Time Interval", new String[]{"is larger than guaranteed interval"},
	    "Time since last GC is larger than guaranteed interval, thus GC is triggered"),
    /**
     * Five-argument constructor: parent G1_EVACUATION_PAUSE and a general solution, while
     * g1GCSolution stays null, so getSolution(GCLog) returns the same advice whether or not the
     * log is from G1.
     */
    EVACUATION_FAILURE("Evacuation Failure", new String[]{"to-space exhausted", "evacuation failure", "to-space overflow"},
	    "When there are no more free regions to promote to the old generation or to copy to the survivor space, and the heap cannot expand since it is already at its maximum, an evacuation failure occurs."
			+ " For G1 GC, an evacuation failure is very expensive", G1_EVACUATION_PAUSE,
	    "1. Evacuation failure might happen because of over tuning. So eliminate all the memory related properties and keep only min and max heap and a realistic pause time goal (i.e. Use only -Xms, -Xmx and a pause time goal -XX:MaxGCPauseMillis)."
			+ " Remove any additional heap sizing such as -Xmn, -XX:NewSize, -XX:MaxNewSize, -XX:SurvivorRatio, etc."
			+ "<br/><br/>2. If the problem still persists then increase JVM heap size (i.e. -Xmx)."
			+ "<br/><br/>3. If you can't increase the heap size and if you notice that the marking cycle is not starting early enough to reclaim the old generation then reduce -XX:InitiatingHeapOccupancyPercent."
			+ " The default value is 45%. Reducing the value will start the marking cycle earlier. On the other hand, if the marking cycle is starting early and not reclaiming, increase the -XX:InitiatingHeapOccupancyPercent threshold above the default value."
			+ "<br/><br/>4. You can also increase the value of the '-XX:ConcGCThreads' argument to increase the number of parallel marking threads."
			+ " Increasing the concurrent marking threads will make garbage collection run fast."
			+ "<br/><br/>5. Increase the value of the '-XX:G1ReservePercent' argument. Default value is 10%."
			+ " It means the G1 garbage collector will try to keep 10% of memory free always. When you try to increase this value, GC will be triggered earlier, preventing the Evacuation pauses."
			+ " Note: G1 GC caps this value at 50%."),
    METADATA_GC_THRESHOLD("Metadata GC Threshold", new String[]{"Metadata GC Threshold"},
	    "This type of GC event is triggered under two circumstances:"
			+ "<br/> 1. Configured metaspace size is too small than the actual requirement"
			+ "<br/> 2. There is a classloader leak (very unlikely, but possible)",
	    "You may consider setting '-XX:MaxMetaspaceSize' to a higher value. If this property is not present already please configure it. Setting these arguments to a higher value will reduce 'Metadata GC Threshold' frequency."
		    + " If you still continue to see 'Metadata GC Threshold' event reported, then you need to capture heap dump from your application and analyze it."
		    + " You can learn how to do heap dump analysis from <a href='https://blog.example/2018/03/27/how-to-diagnose-memory-leaks/' target='_blank'><u>this article.</u></a>"),
    PERM_GEN_FULL("Permanent Generation Full", new String[]{"Permanent Generation Full"},
	    "GC is triggered when Perm Gen got filled up and JVM wants to create new objects in this space.",
	    "If this GC repeatedly happens, increase the permgen size in your application with the command line option '-XX:MaxPermSize'."),
    ERGONOMICS("Ergonomics", new String[]{"Ergonomics"},
	    "GC ergonomics tries to grow or shrink the heap dynamically to meet a specified goal such as minimum pause time and/or throughput."),
    LAST_DITCH_COLLECTION("Last ditch collection", new String[]{"Last ditch collection"},
	    "When JVM is unable to allocate memory for something that should be stored in a metaspace, it first runs a GC. It will result in 'Metadata GC Threshold' GC."
			+ " If this GC couldn't free up the space, then attempt is made to expand metaspace. If still free space couldn't be created then a GC is triggered with reason 'Last ditch collection'."
			+ " If still there isn't sufficient free space then OutOfMemoryError is thrown.",
	    "You can consider increasing the metaspace size (i.e. '-XX:MaxMetaspaceSize') in your application. In several cases, it will help to reduce 'Last ditch collection' GC events");

    /**
     * Human-readable label, such as "System.gc() call", distinct from the constant name that
     * lineantValueOf matches.
     */
    private String displayText;

    /**
     * Description and solution texts may hold HTML such as <br/> line breaks and anchors, so
     * plain-text output shows the tags literally.
     */
    private String description;
    /**
     * Null for constants built without a solution and for FULL_GC_ALLOCATION_FAILURE, which passes
     * null explicitly.
     */
    private String solution;
    /**
     * Set only by the six-argument constructor; getSolution(GCLog) prefers it for G1 logs when it
     * is non-null.
     */
    private String g1GCSolution;
    /**
     * Phrases searched for in log lines; the getter hands out this same array, so changing its
     * entries changes the constant for every later lookup.
     */
    private String[] actualErrorTexts;
    /**
     * Non-null only for constants constructed with a non-null parent cause.
     */
    private GCCauseType parentFailure;

    /**
     * Declared without an initializer: enum constants are built before the later static
     * initializers run, so a field initializer here would replace the map the constructors had
     * just filled. addParentChildMap creates the map on first use instead. Keys are parents; each
     * list holds children in the order the constants are declared.
     */
    private static Map<GCCauseType, List<GCCauseType>> parentChildMap;

    /**
     * Initialized only after every constant has been built, so constructors cannot log through it;
     * findWithInLine is its only user.
     */
    private static final Logger s_logger = LogManager.getLogger(GCCauseType.class);

    /**
     * Every other constructor chains down to this one; solution, g1GCSolution and parentFailure
     * stay null unless a longer constructor sets them.
     */
    GCCauseType(String displayText, String[] texts, String description) {
	this.displayText = displayText;
	this.actualErrorTexts = texts;
	this.description = description;
    }

    GCCauseType(String displayText, String[] texts, String description, String solution) {
	this(displayText, texts, description);
	this.solution = solution;
    }

    /**
     * Registers the new constant under its parent only after the base fields are set.
     */
    GCCauseType(String displayText, String[] texts, String description, GCCauseType parentFailure) {
	this(displayText, texts, description);
	initParentType(parentFailure, this, texts);
    }

    /**
     * Sets the solution through the four-string constructor before registering the parent.
     */
    GCCauseType(String displayText, String[] texts, String description, GCCauseType parentFailure, String solution) {
	this(displayText, texts, description, solution);
	initParentType(parentFailure, this, texts);
    }

    /**
     * Reuses the five-argument path for solution and parent registration, then adds the G1-only
     * advice.
     */
    GCCauseType(String displayText, String[] texts, String description, GCCauseType parentFailure, String solution, String g1GCSolution) {
	this(displayText, texts, description, parentFailure, solution);
	this.g1GCSolution = g1GCSolution;
    }

    /**
     * A non-null parent is recorded on the constant; a null parent instead sends each phrase to
     * GCLineParser.addGlobalErrorTexts and leaves parentFailure null. In both cases the child is
     * added to parentChildMap, under a null key for a null parent, which HashMap accepts.
     */
    private void initParentType(GCCauseType parentFailure, GCCauseType childFailure, String[] texts) {
	if (parentFailure == null) {
	    for (String text : texts)
		GCLineParser.addGlobalErrorTexts(text);
	} else {
	    this.parentFailure = parentFailure;
	}

	addParentChildMap(parentFailure, childFailure);
    }

    public String[] getActualErrorTexts() {
	return actualErrorTexts;
    }

    public String getDisplayText() {
	return displayText;
    }

    public String getDescription() {
	return description;
    }

    public GCCauseType getParentFailure() {
	return parentFailure;
    }

    public String getSolution() {
	return solution;
    }

    public String getG1GCSolution() {
	return g1GCSolution;
    }

    /**
     * For example, FULL_GC_ALLOCATION_FAILURE returns its G1 advice for a G1 log but its null
     * solution for any other log; constants without G1 advice return solution for every log.
     */
    public String getSolution(GCLog gcLog) {
	if (gcLog.isG1GCLog() && g1GCSolution != null)
	    return g1GCSolution;
	else
	    return solution;
    }

    /**
     * Appends without checking for duplicates, so registering the same pair twice lists the child
     * twice and findWithInLine checks it twice. The map is created here on the first call because
     * the constants call this during class initialization.
     */
    public static void addParentChildMap(GCCauseType parent, GCCauseType child) {
	if (parentChildMap == null)
	    parentChildMap = new HashMap<GCCauseType, List<GCCauseType>>();

	List<GCCauseType> children = parentChildMap.get(parent);

	if (children == null) {
	    children = new ArrayList<GCCauseType>();
	    parentChildMap.put(parent, children);
	}

	children.add(child);
    }

    /**
     * Looks up by constant name, e.g. "SYSTEM_GC", not by display text or log phrase; an unknown
     * name yields null instead of the exception valueOf throws.
     */
    public static GCCauseType lineantValueOf(String token) {
	try {
	    return GCCauseType.valueOf(token);
	} catch (IllegalArgumentException ex) {
	    return null;
	}
    }

    /**
     * Needs the whole token to equal a key of PostParser.failureMap; a token that
     * StringUtil.isValid rejects gives null without a lookup.
     */
    public static GCCauseType findByExactMatch(String token) {
	return StringUtil.isValid(token) ? PostParser.failureMap.get(token) : null;
    }

    /**
     * Returns the first cause whose failureMap key appears in the line, refined to a child when
     * one of the child's phrases also appears. Keys are tried in the key set's iteration order and
     * the first hit ends the search, so with two keys in one line the result depends on that
     * order.
     */
    public static GCCauseType findWithInLine(String currentLine) {
	try {
	    for (String key : PostParser.failureMap.keySet()) {
		if (currentLine.contains(key)) {
		    GCCauseType gcCauseType = PostParser.failureMap.get(key);

		    // Now check if any child is matching
		    List<GCCauseType> chilGCCauseTypes = parentChildMap.get(gcCauseType);

		    // A cause with no registered children has no entry, so the match stands as is.
		    if (chilGCCauseTypes == null)
			return gcCauseType;

		    // Worked case: if the matched key maps to ALLOCATION_FAILURE and the line holds "Full
		    // GC (Allocation Failure)", the child FULL_GC_ALLOCATION_FAILURE is returned; a line
		    // with only "Allocation Failure" falls through the loop and gets ALLOCATION_FAILURE.
		    // Children are tried in declaration order and the first phrase hit wins.
		    for (GCCauseType childGCCauseType : chilGCCauseTypes) {
			String[] errorTexts = childGCCauseType.getActualErrorTexts();
			for (String errorText : errorTexts) {
			    if (currentLine.contains(errorText))
				return childGCCauseType;
			}
		    }

		    // No child phrase is in the line, so the more general cause is the answer.
		    return gcCauseType;
		}
	    }
	} catch (Exception ex) {
	    // Any exception, such as from a null line, is logged with the line and its details, and
	    // the method then returns null, the same as no match.
	    s_logger.error("Failed to findGCCauseType: " + currentLine + ", " + "because: " + ExceptionUtil.getDetails(ex));
	}
	// Also reached when no key occurs in the line.
	return null;
    }
}
