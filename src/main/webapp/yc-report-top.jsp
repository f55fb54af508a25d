<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.entity.Workflow,com.renvalor.ycrash.entity.YCrashResult,com.renvalor.ycrash.orchestrator.ReportBuilder,com.renvalor.ycrash.report.ProcessHTMLBuilder,com.renvalor.ycrash.report.ReportURL,com.renvalor.ycrash.report.TopTableSorter" %>
<%-- The incident's processes: the top (and ps) analysis of the incident the query names, every process by CPU. --%>
<%
	YCrashResult r = ReportBuilder.doTopAnalysis(request, Workflow.RCA);
%>
<html>
<head><title>Processes</title></head>
<body>
<h1>Processes</h1>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident overview</a></p>
<table border="1">
<tr><th>PID</th><th>User</th><th>Command</th><th>CPU</th><th>Memory</th><th>CPU time</th><th>State</th><th>Alerts</th></tr>
<%= ProcessHTMLBuilder.buildTOPTableRows(r, TopTableSorter.Order.CPU_DESCENDING, 1, Integer.MAX_VALUE, null) %>
</table>
</body>
</html>
