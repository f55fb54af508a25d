/*
 * Builds one ReportGenerator from a HeapStats instance and creates every report-section builder,
 * passing each the same stats and generator. The instances are exposed as public fields for
 * callers to use. Also holds shared HTML fragments, icon markup and user-facing messages used
 * across the report pages.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.util.HDS3FormBuilder;

public class HeapHTMLBuilders {
	public ReportGenerator generator;
	public HeapStats hs;
	public StatisticsHTMLBuilder statsHB;
	public LargeClassesHTMLBuilder largeClassesHB;
	public LargeObjectsHTMLBuilder largeObjectsHB;
	public ObjectHeaderHTMLBuilder objectHeaderHB;
	public DuplicateStringHTMLBuilder duplicateStringHB;

	public ICollectionsHTMLBuilder iCollectionHTMLBuilder;
	public IObjectArrayHTMLBuilder iObjectArrayHTMLBuilder;
	public IPrimitiveArrayHTMLBuilder iPrimitiveArrayHTMLBuilder;

	public DuplicateObjectsHTMLBuilder duplicateObjectsHTMLBuilder;
	public DuplicatePrimitiveArrayHTMLbuilder duplicatePrimitiveArrayHTMLbuilder;

	public BoxedHTMLBuilder boxedHTMLBuilder;

	public FinalizationHTMLBuilder finalizationHTMLBuilder;

	public OthersSectionHTMLBuilder othersSectionHTMLBuilder;
	public ObjectTreeHTMLBuilder objectTreeHB;

	public OnewayReferenceChainHTMLBuilder refChainHB;

	public HeapHTMLBuilders(HeapStats hs) {
		this.hs = hs;
		// If the stats carry no Flags, a Flags built with "2.0" and true is used instead.
		Flags f = hs.flags != null ? hs.flags : new Flags("2.0", true);
		// This single generator instance is handed to every builder created below.
		generator = new ReportGenerator(hs, f);
		statsHB = new StatisticsHTMLBuilder(hs, generator);
		largeClassesHB = new LargeClassesHTMLBuilder(hs, generator);
		largeObjectsHB = new LargeObjectsHTMLBuilder(hs, generator);
		objectHeaderHB = new ObjectHeaderHTMLBuilder(hs, generator);
		duplicateStringHB = new DuplicateStringHTMLBuilder(hs, generator);

		iCollectionHTMLBuilder = new ICollectionsHTMLBuilder(hs, generator);
		iObjectArrayHTMLBuilder = new IObjectArrayHTMLBuilder(hs, generator);
		iPrimitiveArrayHTMLBuilder = new IPrimitiveArrayHTMLBuilder(hs, generator);

		duplicateObjectsHTMLBuilder = new DuplicateObjectsHTMLBuilder(hs, generator);
		duplicatePrimitiveArrayHTMLbuilder = new DuplicatePrimitiveArrayHTMLbuilder(hs, generator);

		boxedHTMLBuilder = new BoxedHTMLBuilder(hs, generator);
		
		finalizationHTMLBuilder = new FinalizationHTMLBuilder(hs, generator);
		
		othersSectionHTMLBuilder = new OthersSectionHTMLBuilder(hs, generator);
		objectTreeHB = new ObjectTreeHTMLBuilder(hs, generator);
		refChainHB = new OnewayReferenceChainHTMLBuilder(hs, generator);
	}

	public static final String NOT_AVAILABLE = "n/a";
	public static final String NONE = "None";
	public static final String NOT_REPORTED = "Not reported in the heap dump.";
	/**
	 * Three non-breaking spaces, used as inline padding.
	 */
	public static final String WASTED_MEM_SPACE = "&nbsp;&nbsp;&nbsp;";

	/**
	 * Ends with '#' so a section anchor can be appended to form an in-page link.
	 */
	public static final String HEAP_JSP = "heap-report2_0.jsp#";
	public static final String LINK_ICON = "<i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i>";
	
	/**
	 * Built once at class initialization from EmailConfig.supportEmail(). It is appended to every
	 * error message below.
	 */
	public static final String CONTACT = "Please retry. If problem continues, please send email to " + EmailConfig.supportEmail() +
			". We will take a look at it ASAP.";

	public static final String ERR_SESSION_EXPIRED = "Sorry, it looks like session has expired. "
			+ CONTACT;
	public static final String ERR_PROBLEM_REQUEST = "Sorry, it looks like there is problem in the request. "
			+ CONTACT;
	public static final String ERR_GENERIC = "Sorry! Failed to report. " + CONTACT;
	
	/**
	 * Markup for the pricing link. BUY_EE and RE_BUY_EE wrap the same link in a paragraph with
	 * different lead-in text.
	 */
	public static final String EE = "<a href=\"http://product.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a>";
	
	public static final String BUY_EE = "<p>To see this section, please purchase "
			+
			"<a href=\"http://product.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a>"
			+ "</p>";

	
	public static final String RE_BUY_EE  = "<p>To see our recommendations, please purchase "
			+
			"<a href=\"http://product.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a>"
			+ "</p>";
	
	/**
	 * Points to the trial registration page rather than the pricing page.
	 */
	public static final String TRIAL_EE = "<a href=\"heap-trial-registration.jsp\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>Enterprise Edition</u></a> ";
	
	/**
	 * Combines HDS3FormBuilder.EDITION_LIMIT, expressed in gigabytes, with the trial link.
	 */
	public static final String LIMIT_EXCEED_MSG = "For files > " + HDS3FormBuilder.EDITION_LIMIT + " GB, download " +
			TRIAL_EE +
			" and run HeapHero on your machine.";
	
	public static final String RE_FAILED = "Sorry! Failed to build recommendation. " + CONTACT;
	
	/**
	 * A format string. The %d fills the wrapper id, so formatting it with 3 gives
	 * readMoreReadLess3. It opens two divs, a table and a three-column header row.
	 */
	public static final String N_ROW_TABLE_HEADER =
			"<div id=\"readMoreReadLess%d\">" +
			"<div class=\"table-responsive\">" +
			  "<table class=\"table table-bordered\">"+	
			   "<tr><th>Object Tree</th><th>Percentage</th><th>size</th></tr>";
    /**
     * Closes the table and one div.
     */
    public static final String TABLE_FOOTER =  "</table></div>";
    public static final String ICON_TOP_CONTENTS = "<i class=\"far fa-lightbulb orange \"></i>";
    public static final String ICON_WHO_IS = "<i class=\"far fa-question-circle orange \"></i>";
    public static final String ICON_HOW_TO_FIX = "<i class=\"fas fa-wrench orange \"></i>";
    public static final String ICON_TYPES_CONTENTS = "<i class=\"fas fa-list orange \"></i>";
    public static final String ICON_THREAD_DUMP = "<i class=\"fas fa-code-branch orange fa-3x\"></i>";
    public static final String ICON_MEMORY_LEAK = "<i class=\"fas fa-bomb orange fa-3x\"></i>";  
    /**
     * The same icon as ICON_MEMORY_LEAK, followed by a non-breaking space.
     */
    public static final String ICON_MEMORY_LEAK_SPACE = "<i class=\"fas fa-bomb orange fa-3x\"></i>&nbsp;"; 
}
