<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.renvalor.diamondgc.ui.GCUploadWidgetBuilder, com.renvalor.lang.util.ContentProvider, com.renvalor.util.ErrorCode" %>
<html>
<head><title>GC log analysis</title></head>
<body>
<%-- the upload servlet comes back here with err=NO_GC when no file was sent --%>
<% if (ErrorCode.NO_GC.name().equals(request.getParameter("err"))) { %><p><%= ErrorCode.NO_GC.getAction() %></p><% } %>
<%= GCUploadWidgetBuilder.buildUploadPanel(request, new ContentProvider()) %>
</body>
</html>
