<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Analysing GC log</title></head>
<body>
<%-- S3 sends the browser here after a direct upload, with the stored object's key; the script hands it on URL-encoded, as the process servlet decodes it once more, and opens
     the page the servlet answers --%>
<p>Analysing your GC log ...</p>
<script>
fetch('diamond-gc-s3-process', { method: 'POST',
		body: new URLSearchParams({ key: encodeURIComponent('<%= org.apache.commons.lang3.StringEscapeUtils.escapeEcmaScript(String.valueOf(request.getParameter("key"))) %>'), isXMLHttpRequest: 'true' }) })
	.then(function (answer) { return answer.text(); }).then(function (page) { location.href = page; });
</script>
</body>
</html>
