<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,com.renvalor.diamondgc.entity.JVMHeapStats,com.renvalor.heaphero.entity.ObjectStatistics,com.renvalor.util.SecurityUtil,com.renvalor.ycrash.entity.heap.HDSub,com.renvalor.ycrash.orchestrator.ReportBuilder,com.renvalor.ycrash.report.ReportURL" %>
<%-- The incident's heap dump substitute (hdsub): heap sizes, class histogram, system properties and JVM flags, as the parser read them. --%>
<%!
	static String h(Object value) {
		return value == null ? "" : SecurityUtil.forHtmlContent(value.toString());
	}
%>
<%
	HDSub s = ReportBuilder.build(request).getHdSub();
%>
<html>
<head><title>Heap (trimmed)</title></head>
<body>
<h1>Heap (trimmed)</h1>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident overview</a></p>
<% if (s == null) { %>
<p>No Data Found</p>
<% } else { %>
<% JVMHeapStats heap = s.getHeapInfo(); if (heap != null) { %>
<h2>Heap</h2>
<table border="1">
<tr><th>Area</th><th>Size KB</th><th>Peak KB</th></tr>
<tr><td>Overall</td><td><%= h(heap.getOverallSize()) %></td><td><%= h(heap.getPeakOverallSize()) %></td></tr>
<tr><td>Young generation</td><td><%= h(heap.getYoungGenSize()) %></td><td><%= h(heap.getPeakYoungGenSize()) %></td></tr>
<tr><td>Old generation</td><td><%= h(heap.getOldGenSize()) %></td><td><%= h(heap.getPeakOldGenSize()) %></td></tr>
<tr><td>PermGen</td><td><%= h(heap.getPermGenSize()) %></td><td><%= h(heap.getPeakPermGenSize()) %></td></tr>
<tr><td>Metaspace</td><td><%= h(heap.getMetaSpaceSize()) %></td><td><%= h(heap.getPeakMetaSpaceSize()) %></td></tr>
</table>
<% } %>
<h2>Class histogram</h2>
<table border="1">
<tr><th>Class</th><th>Instances</th><th>Bytes</th><th>%</th></tr>
<% if (s.getHeapClassHistogram() != null) { for (ObjectStatistics o : s.getHeapClassHistogram()) { %>
<tr><td><%= h(o.getClassName()) %></td><td><%= o.getCount() %></td><td><%= o.getSize() %></td><td><%= o.getPercentage() %></td></tr>
<% } } %>
</table>
<h2>System properties</h2>
<table border="1">
<tr><th>Name</th><th>Value</th></tr>
<% if (s.getSystemProperties() != null) { for (Map.Entry<String, String> p : s.getSystemProperties().entrySet()) { %>
<tr><td><%= h(p.getKey()) %></td><td><%= h(p.getValue()) %></td></tr>
<% } } %>
</table>
<h2>JVM flags</h2>
<p><%= h(s.getFlags() == null ? null : String.join(" ", s.getFlags())) %></p>
<% } %>
</body>
</html>
