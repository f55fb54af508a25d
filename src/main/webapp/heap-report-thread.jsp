<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.heaphero.entity.web.ReportResponse,com.renvalor.heaphero.reporter.HeapHTMLBuilders,com.renvalor.heaphero.reporter.TDContentBuilder,com.renvalor.heaphero.util.WebResponseUtil" %>
<% ReportResponse r = WebResponseUtil.selectToolResponse(session, request); %>
<html>
<head><title>Threads</title></head>
<body>
<% if (r == null) { %>
<p><%= HeapHTMLBuilders.ERR_SESSION_EXPIRED %></p>
<% } else if (!r.ee.isThreadDumpAvailable) { %>
<p><%= TDContentBuilder.NO_STACKTRACE %></p>
<% } else { %>
<h1>Threads</h1>
<%= r.ee.htmlThreadDump %>
<% } %>
</body>
</html>
