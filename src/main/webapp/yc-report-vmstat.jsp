<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult,com.renvalor.ycrash.orchestrator.ReportBuilder,com.renvalor.ycrash.report.ReportURL" %>
<%-- The incident's resources: the vmstat analysis of the incident the query names, one row a sample. --%>
<%!
	static Object at(List<?> series, int i) {
		return series == null || i >= series.size() ? "" : series.get(i);
	}
%>
<%
	VMStatAnalysisResult v = ReportBuilder.build(request).getVmStatResult();
	int samples = (v == null || v.getCpu() == null) ? 0 : v.getCpu().size();
%>
<html>
<head><title>Resources</title></head>
<body>
<h1>Resources (vmstat)</h1>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident overview</a></p>
<table border="1">
<tr><th>Time</th><th>Running (r)</th><th>Blocked (b)</th><th>Used KB</th><th>Free KB</th><th>Swap in (si)</th><th>Swap out (so)</th>
<th>Blocks in (bi)</th><th>Blocks out (bo)</th><th>Interrupts (in)</th><th>Context switches (cs)</th><th>CPU %</th></tr>
<% if (samples == 0) { %><tr><td colspan="12">No Data Found</td></tr><% } %>
<% for (int i = 0; i < samples; i++) { %>
<tr><td><%= v.getTimestamps() == null ? String.valueOf(i + 1) : String.format("%tT", v.getTimestamps().get(i)) %></td>
<td><%= at(v.getR(), i) %></td><td><%= at(v.getB(), i) %></td><td><%= at(v.getUsed(), i) %></td><td><%= at(v.getFree(), i) %></td>
<td><%= at(v.getSi(), i) %></td><td><%= at(v.getSo(), i) %></td><td><%= at(v.getBi(), i) %></td><td><%= at(v.getBo(), i) %></td>
<td><%= at(v.getIn(), i) %></td><td><%= at(v.getCs(), i) %></td><td><%= at(v.getCpu(), i) %></td></tr>
<% } %>
</table>
</body>
</html>
