<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Analysing GC log</title></head>
<body>
<%-- S3 sends the browser here after a direct upload, with the stored object's key --%>
<form action="diamond-gc-s3-process" method="post">
<input type="hidden" name="key" value="<%= org.apache.commons.lang3.StringEscapeUtils.escapeHtml4(String.valueOf(request.getParameter("key"))) %>">
<input type="submit" value="Analyze">
</form>
</body>
</html>
