<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.orchestrator.ReportBuilder,com.renvalor.ycrash.report.ReportURL,com.renvalor.ycrash.report.StorageHTMLBuilder" %>
<%-- The incident's disks: the df analysis of the incident the query names, the fullest first. --%>
<html>
<head><title>Disk usage</title></head>
<body>
<h1>Disk usage</h1>
<p><a href="<%= ReportURL.overview.get(request) %>">Incident overview</a></p>
<table border="1">
<tr><th>File system</th><th>Mounted on</th><th>Usage</th></tr>
<%= StorageHTMLBuilder.buildDFTableRows(ReportBuilder.build(request)) %>
</table>
</body>
</html>
