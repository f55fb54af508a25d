<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.fastthread.reporter.FastThreadHTMLReporter" %>
<%-- One dump's report: the analysis MyThreadURLGeneratorServlet put into the session, through the report's builders. --%>
<%
	int dumpId = 1;
	try {
		dumpId = Integer.parseInt(request.getParameter("dumpId"));
	} catch (Exception e) {
		// no or bad dumpId: the first dump
	}
%>
<html>
<head><title>Thread dump report</title></head>
<body>
<h1>Thread dump report: dump <%= dumpId %></h1>
<p><a href="ft-search1.jsp">Search threads</a></p>
<%= new FastThreadHTMLReporter(session).toReportContent(dumpId, request) %>
</body>
</html>
