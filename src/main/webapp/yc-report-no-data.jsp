<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.util.SecurityUtil,com.renvalor.ycrash.report.ReportURL,com.renvalor.ycrash.ui.ReportLoaderServlet" %>
<%-- Where an incident's GC (dumpType=gc), thread dump (td) or heap dump (hd) report is missing: the report loaders and
     ReportURL send here without data, with fault=t when the analysis failed (the loader keeps its details in the
     session), with noLicense=true when the licence lacks the report, and with errorRedirect when no heap dump came. --%>
<%
	String dumpType = request.getParameter("dumpType");
	String report = "gc".equals(dumpType) ? "GC" : "td".equals(dumpType) ? "thread dump" : "hd".equals(dumpType) ? "heap dump" : "";
	Object faultDetails = session.getAttribute(ReportLoaderServlet.FAULT_DETAILS);
%>
<html>
<head><title>No <%= report %> report</title></head>
<body>
<h1>No <%= report %> report</h1>
<% if ("true".equals(request.getParameter("noLicense"))) { %>
<p>Your licence does not include the <%= report %> report.</p>
<% } else if ("t".equals(request.getParameter(ReportURL.FAULT))) { %>
<p>The <%= report %> analysis of this incident failed.</p>
<% if (faultDetails != null) { %><p><%= SecurityUtil.forHtmlContent(faultDetails.toString()) %></p><% } %>
<% } else { %>
<p>This incident has no <%= report %> data.</p>
<% } %>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident overview</a></p>
</body>
</html>
