<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.heaphero.reporter.ResponseExtractor" %>
<% String error = ResponseExtractor.isRequestValid(request); %>
<html>
<head><title>Memory leak suspect</title></head>
<body>
<% if (error != null) { %>
<p><%= error %></p>
<% } else { %>
<h1><%= ResponseExtractor.getMemLeakTitle(request) %></h1>
<%= ResponseExtractor.getMemLeakDetails(request) %>
<% } %>
</body>
</html>
