<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>API Key</title></head>
<body>
<%-- RS_STATUS is HTML of APIKeyServlet's own making; RS_API_KEY is the user's API key --%>
<%= request.getAttribute("RS_STATUS") == null ? "" : request.getAttribute("RS_STATUS") %>
<%= request.getAttribute("RS_API_KEY") == null ? "" : request.getAttribute("RS_API_KEY") %>
</body>
</html>
