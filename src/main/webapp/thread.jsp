<%@ page contentType="text/html; charset=UTF-8" %>
<%-- One thread of a dump of the report in the session (tId: base64 of the thread's id, dumpId), as ThreadDetailsServlet gives it. --%>
<html>
<head><title>Thread</title></head>
<body>
<pre><jsp:include page="/thread-details" /></pre>
</body>
</html>
