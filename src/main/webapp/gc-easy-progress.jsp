<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Analysing GC log</title></head>
<body>
<%-- the upload servlet kept the log's lines in the session; the process servlet analyses them --%>
<p>Uploaded: <%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(session.getAttribute("originalFileName"))) %></p>
<form action="diamond-gc-process" method="post">
<input type="submit" value="Analyze">
</form>
</body>
</html>
