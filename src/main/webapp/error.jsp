<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.renvalor.util.CodecUtil, com.renvalor.util.SecurityUtil" %>
<html>
<head><title>Error</title></head>
<body>
<%-- a redirect's message comes base64-encoded as the parameter "error" (HDUploadWebServlet); else the
     message the code put into the session attribute "error" is HTML of its own making --%>
<% if (request.getParameter("error") != null) { %>
<%= SecurityUtil.forHtmlContent(CodecUtil.base64Decode(request.getParameter("error"))) %>
<% } else { %>
<%= session.getAttribute("error") == null ? "" : session.getAttribute("error") %>
<% } %>
</body>
</html>
