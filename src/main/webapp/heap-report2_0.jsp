<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.heaphero.entity.web.ReportResponse,com.renvalor.heaphero.entity.web.SectionResponse,com.renvalor.heaphero.reporter.HeapHTMLBuilders,com.renvalor.heaphero.util.WebResponseUtil" %>
<%!
	/** The value, or "" for null. The report's strings are HTML of the builders' making. */
	static String v(Object value) {
		return value == null ? "" : value.toString();
	}

	/** One duplicate, inefficient or boxed-number section: its figures, table and reference chains. */
	static String section(String id, String title, SectionResponse s, String columns) {
		StringBuilder b = new StringBuilder("<h2 id=\"").append(id).append("\">").append(title).append("</h2>");
		b.append("<p>Detected: ").append(s.isDetected).append(", total: ").append(v(s.totalCount));
		if (s.uniqueCount != null) b.append(", unique: ").append(s.uniqueCount);
		if (s.inefficientCount != null) b.append(", inefficient: ").append(s.inefficientCount);
		b.append(", overhead: ").append(v(s.overhead)).append("</p>");
		if (s.isHistogram) b.append("<table border=\"1\"><tr>").append(columns).append("</tr>").append(s.histogram).append("</table>");
		if (s.typeHistogram != null && !s.typeHistogram.isEmpty())
			b.append("<h3>Types</h3><table border=\"1\"><tr><th>Class</th><th>Percentage</th><th>Overhead</th><th>Objects</th><th>Unique</th></tr>").append(s.typeHistogram).append("</table>");
		if (s.isReferencesHistogram) b.append("<h3>Reference chains</h3>").append(s.referencesHistogram);
		return b.toString();
	}
%>
<%
	ReportResponse r = WebResponseUtil.selectToolResponse(session, request);
%>
<html>
<head><title>Heap dump analysis report</title></head>
<body>
<% if (r == null) { %>
<p><%= HeapHTMLBuilders.ERR_SESSION_EXPIRED %></p>
<% } else { %>
<h1>Heap dump analysis report</h1>
<%= v(r.problems) %>

<h2 id="heapStats">Heap statistics</h2>
<table border="1">
<tr><td>Total size</td><td><%= v(r.heapStatsResponse.totalCount) %></td></tr>
<tr><td>Objects</td><td><%= v(r.heapStatsResponse.objectCount) %></td></tr>
<tr><td>Classes</td><td><%= v(r.heapStatsResponse.classCount) %></td></tr>
<tr><td>Threads</td><td><%= v(r.heapStatsResponse.threadCount) %></td></tr>
<tr><td>Class loaders</td><td><%= v(r.heapStatsResponse.classLoaders) %></td></tr>
<tr><td>GC roots</td><td><%= v(r.heapStatsResponse.gcRoots) %></td></tr>
<tr><td>Compressed object pointers</td><td><%= v(r.heapStatsResponse.compressedObjectPointers) %></td></tr>
<tr><td>Identifier size</td><td><%= v(r.heapStatsResponse.identifierSize) %></td></tr>
<tr><td>Wasted memory</td><td><%= v(r.heapStatsResponse.wastedMemory) %></td></tr>
</table>

<% if (r.memLeakSuspects != null) { %>
<h2 id="memLeakSuspects">Memory leak suspects</h2>
<table border="1"><%= v(r.memLeakSuspects.largeObjects) %></table>
<% } %>

<h2 id="large-classes">Largest classes</h2>
<table border="1"><tr><th>Class</th><th>Percentage</th><th>Size</th><th>Shallow size</th><th>Instances</th></tr>
<%= v(r.largeClassesResponse.buildLargeClasses) %></table>

<h2 id="large-objects">Largest objects</h2>
<table border="1"><tr><th>Object</th><th>Percentage</th><th>Retained size</th></tr>
<%= v(r.largeObjectsResponse.largeObjects) %></table>

<h2 id="objHead">Object headers</h2>
<p>Detected: <%= r.objectHeadersResponse.isObjectHeadersDetected %>, header size: <%= v(r.objectHeadersResponse.ObjectHeaderSize) %>, all headers: <%= v(r.objectHeadersResponse.allHeaderSize) %></p>
<table border="1"><tr><th>Class</th><th>Percentage</th><th>Headers size</th><th>Average object size</th><th>Instances</th></tr>
<%= v(r.objectHeadersResponse.objectHeadersHistogram) %></table>

<%= section("dupStrings", "Duplicate strings", r.dStrings, "<th>Value</th><th>Percentage</th><th>Overhead</th><th>Instances</th>") %>
<%= section("dupObj", "Duplicate objects", r.dObjects, "<th>Value</th><th>Percentage</th><th>Overhead</th><th>Instances</th>") %>
<%= section("dupPrimitive", "Duplicate primitive arrays", r.dPrimitiveArrays, "<th>Value</th><th>Percentage</th><th>Overhead</th><th>Instances</th>") %>
<%= section("inCollect", "Inefficient collections", r.iCollections, "<th>Class</th><th>Percentage</th><th>Overhead</th><th>Problem</th><th>Instances</th>") %>
<%= section("inObj", "Inefficient object arrays", r.iObjectArrays, "<th>Class</th><th>Percentage</th><th>Overhead</th><th>Problem</th><th>Instances</th>") %>
<%= section("inPrimitive", "Inefficient primitive arrays", r.iPrimitiveArrays, "<th>Class</th><th>Percentage</th><th>Overhead</th><th>Problem</th><th>Instances</th>") %>
<%= section("boxNum", "Boxed numbers", r.boxedNumbers, "<th>Class</th><th>Percentage</th><th>Overhead</th><th>Size</th><th>Instances</th>") %>

<h2 id="objFinal">Objects waiting for finalization</h2>
<p>Retained: <%= v(r.finalizationResponse.finalizationOverhead) %>, roots: <%= v(r.finalizationResponse.totalCount) %></p>
<% if (r.finalizationResponse.isHistogram) { %>
<table border="1"><tr><th>GC root</th><th>Percentage</th><th>Retained size</th></tr><%= r.finalizationResponse.histogram %></table>
<% } %>
<% if (r.finalizationResponse.isFinalizationTreeDetected) { %>
<%= r.finalizationResponse.finalizationObjectTree %>
<% } %>

<h2 id="threads">Threads</h2>
<%= v(r.ee.threadReportContent) %>
<% if (r.ee.isThreadDumpAvailable) { %>
<p><a href="heap-report-thread.jsp">Thread stack traces</a></p>
<% } %>

<h2 id="heapConfig">Heap size configuration</h2>
<%= v(r.ee.heapSizeConfig) %>

<% if (r.ee.isSystemPropertiesDetected) { %>
<h2 id="sysProps">System properties</h2>
<table border="1"><tr><th>Name</th><th>Value</th></tr><%= r.ee.systemProperties %></table>
<% } %>
<% } %>
</body>
</html>
