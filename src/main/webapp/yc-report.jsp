<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.renvalor.fastthread.entity.ProblemCountDescription,com.renvalor.util.SecurityUtil,com.renvalor.ycrash.entity.YCrashResult,com.renvalor.ycrash.entity.metadata.MetaData,com.renvalor.ycrash.orchestrator.ReportBuilder,com.renvalor.ycrash.report.AccessLogHTMLBuilder,com.renvalor.ycrash.report.ReportURL" %>
<%-- The incident overview: ReportBuilder's result of the incident the query names, its root causes, the sections
     without a page of their own, and the links ReportURL gives to every report of the incident. --%>
<%!
	static String h(Object value) {
		return value == null ? "" : SecurityUtil.forHtmlContent(value.toString());
	}

	/** A list item linking the report, or naming it alone where ReportURL gives no URL (e.g. no licence). */
	static String link(String url, String name) {
		return "<li>" + (url == null || url.isEmpty() ? name : "<a href=\"" + h(url) + "\">" + name + "</a>") + "</li>";
	}
%>
<%
	YCrashResult r = ReportBuilder.build(request);
%>
<html>
<head><title>Incident report</title></head>
<body>
<h1>Incident report</h1>
<% if (!r.isValid()) { %>
<p>No data found for this incident.</p>
<% } else { %>
<% MetaData m = r.getMetaData(); if (m != null) { %>
<table border="1">
<tr><td>Host</td><td><%= h(m.getHostName()) %></td></tr>
<tr><td>Application</td><td><%= h(m.getAppName()) %></td></tr>
<tr><td>Process id</td><td><%= h(m.getProcessId()) %></td></tr>
<tr><td>User</td><td><%= h(m.getWhoami()) %></td></tr>
<tr><td>Java</td><td><%= h(m.getJavaVersion()) %></td></tr>
<tr><td>OS</td><td><%= h(m.getOSVersion()) %></td></tr>
</table>
<% } %>
<% if (r.getNotes() != null && r.getNotes().getTags() != null) { %>
<p>Tags: <%= h(r.getNotes().getTags()) %></p>
<% } %>

<h2>Root causes</h2>
<ul>
<% for (List<ProblemCountDescription> items : r.getRcaReport().getProblemCountMap().values()) { for (ProblemCountDescription item : items) { %>
<li><%= item.getHeaderDescription() %></li>
<% } } %>
<% for (List<ProblemCountDescription> items : r.getRcaReport().getWarningCountMap().values()) { for (ProblemCountDescription item : items) { %>
<li><%= item.getHeaderDescription() %></li>
<% } } %>
</ul>

<h2>Reports</h2>
<ul>
<%= link(ReportURL.gc.get(r, request), "GC") %>
<%= link(ReportURL.threadDump.get(r, request), "Threads") %>
<%= link(ReportURL.heapDump.get(r, request), "Heap") %>
<%= link(ReportURL.top.get(r, request), "Processes (top)") %>
<%= link(ReportURL.disk.get(r, request), "Disk (df)") %>
<%= link(ReportURL.netStat.get(r, request), "Network (netstat)") %>
<%= link(ReportURL.vmStat.get(r, request), "Resources (vmstat)") %>
<%= link(ReportURL.kernel.get(r, request), "Kernel") %>
<%= link(ReportURL.applog.get(r, request), "Application log") %>
</ul>

<% if (r.getAccessLogAnalysisResult() != null) { %>
<h2>Access log</h2>
<p>Transactions: <%= AccessLogHTMLBuilder.getTotalTransactions(r) %>, static requests: <%= AccessLogHTMLBuilder.getTotalStaticRequests(r) %>,
errors: <%= AccessLogHTMLBuilder.getTotalErrorsRequest(r) %>, visitors: <%= AccessLogHTMLBuilder.getTotalVisitors(r) %></p>
<h3>Transactions</h3>
<table border="1"><tr><th>Request</th><th>Count</th><th>Min / avg / max time</th><th>Status</th></tr><%= AccessLogHTMLBuilder.buildTransactionsHTMLContent(r) %></table>
<h3>Static requests</h3>
<table border="1"><tr><th>Request</th><th>Count</th><th>Min / avg / max time</th><th>Status</th></tr><%= AccessLogHTMLBuilder.buildStaticRequestsHTMLContent(r) %></table>
<h3>Errors</h3>
<table border="1"><tr><th>Request</th><th>Count</th><th>Min / avg / max time</th><th>Status</th></tr><%= AccessLogHTMLBuilder.buildErrorsHTMLContent(r) %></table>
<h3>Visitors</h3>
<table border="1"><tr><th>Visitor</th><th>Visits</th><th>Zone</th></tr><%= AccessLogHTMLBuilder.buildVisitorsHTMLContent(r) %></table>
<% } %>

<% if (r.getPing() != null) { %>
<h2>Ping</h2>
<p><%= h(r.getPing().getHeader()) %></p>
<p>Times: <%= h(r.getPing().getTimes()) %></p>
<% if (r.getPing().getPingErrors() != null) { %><p>Errors: <%= h(r.getPing().getPingErrors()) %></p><% } %>
<% } %>
<% } %>
</body>
</html>
