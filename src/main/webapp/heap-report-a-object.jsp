<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.heaphero.reporter.ResponseExtractor" %>
<% String error = ResponseExtractor.isRequestValid(request); %>
<html>
<head><title>Object</title></head>
<body>
<% if (error != null) { %>
<p><%= error %></p>
<% } else { %>
<h1><%= ResponseExtractor.getObjectReferencesTitle(request) %></h1>
<%= ResponseExtractor.getObjectReferences(request) %>
<% } %>
</body>
</html>
