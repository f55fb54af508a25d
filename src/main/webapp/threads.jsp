<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, com.renvalor.fastthread.entity.AnalysisResult, com.renvalor.fastthread.entity.FThread, com.renvalor.fastthread.reporter.Beautician, com.renvalor.fastthread.reporter.FastThreadHTMLReporter" %>
<%-- The threads of dump dumpId (of the report in the session) executing the line of code traceId, a row of the report's execution statistics. --%>
<%
	AnalysisResult result = (AnalysisResult) session.getAttribute(FastThreadHTMLReporter.ANALYSIS_RESULT + request.getParameter("dumpId"));
	List<FThread> threads = (result == null || result.getMostUsedLOC() == null) ? null : result.getMostUsedLOC().get(request.getParameter("traceId"));
%>
<html>
<head><title>Threads</title></head>
<body>
<h1><%= Beautician.escapeHtml(request.getParameter("traceId")) %></h1>
<% if (threads == null) { %>
<p><%= FastThreadHTMLReporter.NO_REPORT %></p>
<% } else { for (FThread thread : threads) { %>
<h2><%= Beautician.escapeHtml(thread.getSmartName()) %></h2>
<pre><%= Beautician.escapeHtml(thread.getStackTrace() == null ? null : thread.getStackTrace().toString()) %></pre>
<% } } %>
</body>
</html>
