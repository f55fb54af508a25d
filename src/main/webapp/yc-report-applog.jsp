<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.orchestrator.ReportBuilder,com.renvalor.ycrash.report.AppLogHTMLBuilder,com.renvalor.ycrash.report.ReportURL" %>
<%-- The incident's application log, each line marked by its severity. --%>
<html>
<head><title>Application log</title></head>
<body>
<h1>Application log</h1>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident overview</a></p>
<%= AppLogHTMLBuilder.buildAppLogs(ReportBuilder.build(request).getAppLog()) %>
</body>
</html>
