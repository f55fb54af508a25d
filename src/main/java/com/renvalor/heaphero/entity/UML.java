/*
 * Fixed documentation anchors, one for each heap dump report section, a few for other report
 * sections, and one for report sharing. Several constant names match ProblemType constants, but
 * DUPLICATE_ARRAYS and DUPLICATE_PRIMITIVE_ARRAYS differ. The class has only public static
 * constants and no behaviour.
 */
package com.renvalor.heaphero.entity;

public class UML {
	
	//Heap Dump report
	public static final String HEAP_STATS				= "https://docs.example/user-manual/#HeapStat";
	public static final String WHATS_IN_MEMORY			= "https://docs.example/user-manual/#Whats";
	public static final String LARGE_OBJECTS			= "https://docs.example/user-manual/#Large";
	public static final String DUPLICATE_STRINGS		= "https://docs.example/user-manual/#String";
	public static final String DUPLICATE_OBJECTS		= "https://docs.example/user-manual/#DupObject";
	public static final String DUPLICATE_ARRAYS			= "https://docs.example/user-manual/#DupArray";
	public static final String INEFFICIENT_COLLECTIONS  = "https://docs.example/user-manual/#Ineff";
	public static final String INEFFICIENT_OBJ_ARRAYS	= "https://docs.example/user-manual/#IneffObj";
	public static final String INEFFICIENT_PRIMITIVE_ARRAYS	= "https://docs.example/user-manual/#Ineffprim";
	public static final String OBJECT_HEADERS			= "https://docs.example/user-manual/#Object";
	public static final String WAITING_FINALIZATION		= "https://docs.example/user-manual/#ObjFin";
	public static final String BOXED_NUMBERS			= "https://docs.example/user-manual/#Box";
	
	/**
	 * The following three anchors cover report sections beyond the heap problem categories listed
	 * above.
	 */
	public static final String THREAD_REPORT			= "https://docs.example/user-manual/#Thread";
	public static final String HEAP_SETTINGS_REC		= "https://docs.example/user-manual/#HeapSet";
	public static final String SYS_PROPERTIES			= "https://docs.example/user-manual/#Sys";
	
	//Common across all reports
	public static final String REPORT_SHARING			= "https://docs.example/user-manual/#Report";
}
