<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.heaphero.reporter.ResponseExtractor" %>
<% String error = ResponseExtractor.isRequestValid(request); %>
<html>
<head><title>Class</title></head>
<body>
<% if (error != null) { %>
<p><%= error %></p>
<% } else { %>
<h1><%= ResponseExtractor.getClassReferencesTitle(request) %></h1>
<%= ResponseExtractor.getClassReferences(request) %>
<% } %>
</body>
</html>
