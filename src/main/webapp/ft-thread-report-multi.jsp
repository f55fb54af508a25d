<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.fastthread.entity.MultiDumpAnalysisResult, com.renvalor.fastthread.reporter.FastThreadComparativeHTMLReporter" %>
<%-- The comparison of several dumps that MyThreadURLGeneratorServlet put into the session, through the report's builders. --%>
<html>
<head><title>Thread dumps compared</title></head>
<body>
<h1>Thread dumps compared</h1>
<p><a href="ft-search-multi.jsp">Search threads</a></p>
<%= new FastThreadComparativeHTMLReporter().toReportContent((MultiDumpAnalysisResult) session.getAttribute("ComparativeAnalysisResult"), request) %>
</body>
</html>
