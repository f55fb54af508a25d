<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Error</title></head>
<body>
<%-- the message the code put into the session attribute "error" is HTML of its own making --%>
<%= session.getAttribute("error") == null ? "" : session.getAttribute("error") %>
</body>
</html>
