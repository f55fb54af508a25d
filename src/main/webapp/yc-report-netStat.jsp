<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,com.renvalor.util.SecurityUtil,com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult,com.renvalor.ycrash.orchestrator.ReportBuilder,com.renvalor.ycrash.report.ReportURL" %>
<%-- The incident's network connections: the netstat analysis of the incident the query names, as counts. --%>
<%!
	/** One row per key: the key and its count; "No Data Found" for none. */
	static String rows(Map<?, Integer> counts) {
		if (counts == null || counts.isEmpty()) {
			return "<tr><td colspan=\"2\">No Data Found</td></tr>";
		}
		StringBuilder b = new StringBuilder();
		for (Map.Entry<?, Integer> e : counts.entrySet()) {
			b.append("<tr><td>").append(SecurityUtil.forHtmlContent(String.valueOf(e.getKey()))).append("</td><td>").append(e.getValue()).append("</td></tr>");
		}
		return b.toString();
	}
%>
<%
	NetstatAnalysisResult n = ReportBuilder.build(request).getNetstatResult();
	if (n == null) {
		n = new NetstatAnalysisResult();
	}
%>
<html>
<head><title>Network</title></head>
<body>
<h1>Network</h1>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident overview</a></p>
<h2>TCP states</h2>
<table border="1"><tr><th>State</th><th>Connections</th></tr><%= rows(n.getTcpStates()) %></table>
<h2>Hosts</h2>
<table border="1"><tr><th>Host</th><th>Connections</th></tr><%= rows(n.getHosts()) %></table>
<h2>Hosts by state</h2>
<table border="1"><tr><th>Host and state</th><th>Connections</th></tr><%= rows(n.getHostStates()) %></table>
<h2>Protocols</h2>
<table border="1"><tr><th>Protocol</th><th>Connections</th></tr><%= rows(n.getProtocols()) %></table>
</body>
</html>
