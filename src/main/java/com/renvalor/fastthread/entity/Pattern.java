/*
 * Catalogs the analysis patterns a report can raise. Each constant is tagged with the kind of
 * analysis that detects it (Type), the kind of harm it signals (Effect) and a reference url string
 * that may be empty. Constants are grouped by Type in declaration order, and getAllPatterns keeps
 * that order when it returns the patterns belonging to one Type.
 */
package com.renvalor.fastthread.entity;

import java.util.ArrayList;
import java.util.List;

public enum Pattern {
	/**
	 * The first three constants carry Effect.NONE and an empty url, so code that reads the url
	 * must treat an empty string as having no reference, not only null.
	 */
	PORTFOLIO(Type.SINGLE_DUMP, Effect.NONE, ""),
	EXECUTION_STATS(Type.SINGLE_DUMP, Effect.NONE, ""),
	CALL_TREE(Type.SINGLE_DUMP, Effect.NONE, ""),
	RSI(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "https://blog.fastthread.io/2016/02/22/thread-dump-analysis-pattern-repetitive-strain-injury-rsi/"),
	ALL_ROADS_TO_ROME(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "https://blog.fastthread.io/2016/02/01/thread-dump-analysis-pattern-all-roads-lead-to-rome/"),
	ATHLETE(Type.SINGLE_DUMP, Effect.CPU, "https://blog.fastthread.io/2016/06/23/really-running/"),
	TRAFFIC_JAM(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "https://blog.fastthread.io/2016/03/07/thread-dump-analysis-pattern-ripple-effect/"),
	SEVERAL_SCAVENGERS(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "https://blog.fastthread.io/2015/09/02/thread-dump-analysis-pattern-several-scavengers/"),
	LENGTHY_THREADS(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "https://blog.fastthread.io/2018/09/24/stackoverflowerror/"),
	CIRCULAR_DEADLOCK(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "https://blog.fastthread.io/2016/05/18/circular-deadlock/"),
	DEADLOCK(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, "https://blog.fastthread.io/2016/04/25/deadlock/"),
	LEPRECHAUN_TRAP(Type.SINGLE_DUMP, Effect.MEMORY, "https://blog.fastthread.io/2015/11/20/thread-dump-analysis-pattern-leprechaun-trap/"),
	NOMAD_FINALIZER(Type.SINGLE_DUMP, Effect.MEMORY, ""),
	WEBLOGIC_STUCK_THREADS(Type.SINGLE_DUMP, Effect.UNRESPONSIVE, ""),
	TOP_DATA(Type.SINGLE_DUMP, Effect.CPU, "https://blog.fastthread.io/2018/12/13/how-to-troubleshoot-cpu-problems/"),
	EXCEPTION(Type.SINGLE_DUMP,  Effect.UNRESPONSIVE, "https://blog.fastthread.io/2020/06/10/threads-throwing-exception/"),

	/**
	 * These five share Type.MULTIPLE_DUMP, so getAllPatterns(MULTIPLE_DUMP) returns exactly
	 * THREAD_MILL, CONTINUED_WAITING, CONTINUED_TIMED_WAITING, ATHEROSCLEROSIS and ADDITIVES, in
	 * this order.
	 */
	THREAD_MILL(Type.MULTIPLE_DUMP, Effect.CPU, "https://blog.fastthread.io/2016/03/16/thread-dump-analysis-pattern-thread-mill/"),
	CONTINUED_WAITING(Type.MULTIPLE_DUMP, Effect.UNRESPONSIVE, ""),
	CONTINUED_TIMED_WAITING(Type.MULTIPLE_DUMP, Effect.UNRESPONSIVE, ""),
	ATHEROSCLEROSIS(Type.MULTIPLE_DUMP, Effect.UNRESPONSIVE, "https://blog.fastthread.io/2016/03/21/thread-dump-analysis-pattern-atherosclerosis/"),
	ADDITIVES(Type.MULTIPLE_DUMP, Effect.UNRESPONSIVE, "https://blog.fastthread.io/2016/01/14/thread-dump-analysis-pattern-additives/"),

	MEMORY_LEAK(Type.HEAP_HERO, Effect.MEMORY, ""),
	
	DISK_USAGE(Type.YCRASH, Effect.UNRESPONSIVE, ""), 
	CPU_USAGE(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	MEMORY_USAGE(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	THREAD(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	GC(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	HEAP(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	SYS_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	US_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	HI_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	SI_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	ST_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	WA_TIME(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	NI_VALUE(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	MEM_WARN(Type.YCRASH, Effect.UNRESPONSIVE, ""), 
	MEM_DANGER(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	SWAP_WARN(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	APP_LOG_DANGER(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	PING_WARN(Type.YCRASH, Effect.UNRESPONSIVE, ""),
	/**
	 * The lone semicolon closes the constant list. The trailing comma before it is legal, so a new
	 * constant can be appended just above it.
	 */
	;

	public enum Type {SINGLE_DUMP, MULTIPLE_DUMP, HEAP_HERO, YCRASH}
	public enum Effect {MEMORY, UNRESPONSIVE, CPU, CRASH, NONE}

	private Type type;
	private Effect effect;
	private String url;

	/**
	 * Leaves effect and url null, so getEffect and getUrl return null for any constant built this
	 * way.
	 */
	Pattern(Type applicable) {
		this.type = applicable;
	}

	Pattern(Type applicable, Effect effect, String url) {
		this.type = applicable;
		this.effect = effect;
		this.url = url;
	}

	/**
	 * Scans values() on each call and returns a fresh list that callers may modify. A null or
	 * unmatched type yields an empty list.
	 */
	public static List<Pattern> getAllPatterns(Type type) {
		List<Pattern> allPatterns = new ArrayList<>();
		for(Pattern pattern : Pattern.values()) {
			if(pattern.type == type) {
				allPatterns.add(pattern);
			}
		}
		return allPatterns;
	}
	public Effect getEffect() {
		return effect;
	}

	public String getUrl() {
		return url;
	}

}
