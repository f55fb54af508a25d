<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,java.util.Map,com.renvalor.util.CloudUtil,com.renvalor.util.SecurityUtil,com.renvalor.ycrash.report.M3LandingPageHTMLBuilder" %>
<%-- The M3 dashboard: each application's GC throughput of the last 30 minutes, as M3LandingPageHTMLBuilder builds it
     (its boxes, and each application's points as the builder gives them for the box's chart). --%>
<%
	Map<String, List<String>> apps = M3LandingPageHTMLBuilder.buildAppsJSON(CloudUtil.getOrg(request));
%>
<html>
<head><title>M3</title></head>
<body>
<h1>M3: GC throughput by application</h1>
<%= M3LandingPageHTMLBuilder.buildM3AppHTMLDivs(apps) %>
<% for (Map.Entry<String, List<String>> app : apps.entrySet()) { %>
<p><%= SecurityUtil.forHtmlContent(app.getKey()) %>: <%= SecurityUtil.forHtmlContent(String.join(", ", app.getValue())) %></p>
<% } %>
</body>
</html>
