<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,java.util.Map,com.renvalor.heaphero.superpower.util.Pair,com.renvalor.util.SecurityUtil,com.renvalor.ycrash.entity.YCrashResult,com.renvalor.ycrash.orchestrator.ReportBuilder,com.renvalor.ycrash.parser.KernelParser,com.renvalor.ycrash.report.ReportURL" %>
<%-- The incident's kernel: its parameters by group, as the kernel parser read them, and the kernel messages (dmesg). --%>
<%!
	static String h(Object value) {
		return value == null ? "" : SecurityUtil.forHtmlContent(value.toString());
	}
%>
<%
	YCrashResult r = ReportBuilder.build(request);
%>
<html>
<head><title>Kernel</title></head>
<body>
<h1>Kernel</h1>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident overview</a></p>
<h2>Kernel parameters</h2>
<table border="1">
<tr><th>Group</th><th>Parameter</th><th>Value</th></tr>
<% if (r.getKernel() == null || r.getKernel().getMap().isEmpty()) { %><tr><td colspan="3">No Data Found</td></tr><% } else { %>
<% for (Map.Entry<KernelParser.KernelParameterType, List<Pair>> group : r.getKernel().getMap().entrySet()) { for (Pair pair : group.getValue()) { %>
<tr><td><%= group.getKey() %></td><td><%= h(pair.el0) %></td><td><%= h(pair.el1) %></td></tr>
<% } } } %>
</table>
<h2>Kernel messages (dmesg)</h2>
<pre><%= r.getDmesg() == null ? "No Data Found" : h(r.getDmesg()) %></pre>
</body>
</html>
