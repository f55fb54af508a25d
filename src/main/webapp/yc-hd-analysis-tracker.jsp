<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.ycrash.report.ReportURL" %>
<%-- While the incident's heap dump is analysed: waits through /track-hd-analysis, then opens the heap report. --%>
<%
	String params = ReportURL.getReportParameters(request);
%>
<html>
<head><title>Heap dump analysis</title></head>
<body>
<h1>Heap dump analysis</h1>
<p id="status">The heap dump is being analysed; the report opens when the analysis is done.</p>
<p><a href="yc-load-report-hd?<%= params %>">Heap report</a></p>
<script>
fetch("track-hd-analysis?<%= params %>").then(function (answer) { return answer.text(); }).then(function (text) {
	if (text === "fileFound") {
		location.href = "yc-load-report-hd?<%= params %>";
	} else {
		document.getElementById("status").textContent = "The heap dump analysis has not finished.";
	}
});
</script>
</body>
</html>
