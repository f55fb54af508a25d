<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.fastthread.entity.AnalysisResult, com.renvalor.fastthread.reporter.FastThreadHTMLReporter, com.renvalor.fastthread.reporter.ThreadResourceConsumptionSorter, com.renvalor.fastthread.reporter.ThreadResourcesConsumptionHTMLBuilder, com.renvalor.fastthread.util.ProblemPrinter, com.renvalor.util.AppOffering" %>
<%-- CPU and memory of every thread of dump dumpId (of the report in the session), the whole table whose first rows the report shows. --%>
<%
	int dumpId = 1;
	try {
		dumpId = Integer.parseInt(request.getParameter("dumpId"));
	} catch (Exception e) {
		// no or bad dumpId: the first dump
	}
	AnalysisResult result = FastThreadHTMLReporter.getResult(session, dumpId);
%>
<html>
<head><title>Threads by CPU and memory</title></head>
<body>
<h1>Threads by CPU and memory: dump <%= dumpId %></h1>
<%= result == null ? FastThreadHTMLReporter.NO_REPORT : ThreadResourcesConsumptionHTMLBuilder.toTableContent(
		ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING, result.getThreadDump().getThreads()),
		dumpId, ThreadResourcesConsumptionHTMLBuilder.RecordCount.ALL_RECORDS, new ProblemPrinter(AppOffering.displayFTPremiumFeature(request)), request) %>
</body>
</html>
