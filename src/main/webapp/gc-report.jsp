<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.renvalor.common.dashboard.UploadHistoryHTMLBuilder, com.renvalor.diamondgc.entity.ReportType" %>
<html>
<head><title>My GC Reports</title></head>
<body>
<%-- GCUserReportServlet put the chosen list (WEB or API) into the request; rows are the code's own HTML --%>
<% ReportType reportType = "API".equals(request.getAttribute("report_type")) ? ReportType.API : ReportType.WEB; %>
<h1>My GC Reports (<%= reportType %>)</h1>
<table border="1">
<%= UploadHistoryHTMLBuilder.buildTable(request, reportType) %>
</table>
</body>
</html>
