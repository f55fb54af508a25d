<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.fastthread.entity.MultiDumpAnalysisResult, com.renvalor.fastthread.reporter.FastThreadHTMLReporter, com.renvalor.fastthread.ui.MyThreadURLGeneratorServlet" %>
<%-- One dump's report: the analysis MyThreadURLGeneratorServlet put into the session, through the report's builders. With several dumps, links to their comparison and to each dump. --%>
<%
	int dumpId = 1;
	try {
		dumpId = Integer.parseInt(request.getParameter("dumpId"));
	} catch (Exception e) {
		// no or bad dumpId: the first dump
	}
	MultiDumpAnalysisResult mResult = (MultiDumpAnalysisResult) session.getAttribute(MyThreadURLGeneratorServlet.COMPARATIVE_ANALYSIS_RESULT);
%>
<html>
<head><title>Thread dump report</title></head>
<body>
<h1>Thread dump report: dump <%= dumpId %></h1>
<% if (mResult == null) { %>
<p><a href="ft-search1.jsp">Search threads</a></p>
<% } else { %>
<p><a href="ft-thread-report-multi.jsp">Dumps compared</a> <a href="ft-search-multi.jsp">Search threads</a></p>
<p><% for (int i = 1; i <= mResult.getAnalysisResults().size(); i++) { %><a href="ft-thread-report.jsp?dumpId=<%= i %>">Dump <%= i %></a> <% } %></p>
<% } %>
<%= new FastThreadHTMLReporter(session).toReportContent(dumpId, request) %>
</body>
</html>
