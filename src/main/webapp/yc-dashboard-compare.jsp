<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,java.util.Map,org.springframework.mock.web.MockHttpServletRequest,com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse,com.renvalor.heaphero.superpower.util.Pair,com.renvalor.util.SecurityUtil,com.renvalor.util.StringUtil,com.renvalor.ycrash.api.YCReceiverServlet,com.renvalor.ycrash.comparator.*,com.renvalor.ycrash.entity.YCrashResult,com.renvalor.ycrash.entity.compare.CompareReport,com.renvalor.ycrash.entity.compare.CompareRow,com.renvalor.ycrash.entity.compare.CompareTable,com.renvalor.ycrash.entity.df.DFData,com.renvalor.ycrash.entity.heap.YCrashHeapResult,com.renvalor.ycrash.entity.netstat.analysis.NetstatAnalysisResult,com.renvalor.ycrash.entity.thread.YCrashThreadResult,com.renvalor.ycrash.orchestrator.ReportBuilder,com.renvalor.ycrash.report.ProcessHTMLBuilder,com.renvalor.ycrash.report.ReportURL,com.renvalor.ycrash.report.TopTableSorter,com.renvalor.ycrash.storage.StoreMan" %>
<%-- Compares two incidents, named by their paths (ou/yyyy/mm/dd/host/app/HH-mm-ss) in baseLine and benchMark: each is
     built by ReportBuilder, each comparator's table goes into one CompareReport, and each table is shown. --%>
<%!
	static String h(Object value) {
		return value == null ? "" : SecurityUtil.forHtmlContent(value.toString());
	}

	/** One side of a compared row, told by the figures its report shows; "-" where that incident lacks it. */
	static String cell(Object value) {
		if (value == null) {
			return "-";
		}
		if (value instanceof GCEasyJSONResponse) {
			GCEasyJSONResponse gc = (GCEasyJSONResponse) value;
			return gc.getGcKPI() == null ? "" : "Throughput " + gc.getGcKPI().getThroughputPercentage() + "%, average pause "
					+ gc.getGcKPI().getAveragePauseTime() + " ms, max pause " + gc.getGcKPI().getMaxPauseTime() + " ms";
		}
		if (value instanceof YCrashThreadResult) {
			YCrashThreadResult td = (YCrashThreadResult) value;
			return td.getThreadCount() + " threads, " + td.getProblem() + " problem(s), states " + h(td.getThreadStates());
		}
		if (value instanceof YCrashHeapResult) {
			YCrashHeapResult hd = (YCrashHeapResult) value;
			return "Size " + h(hd.getTotalSize()) + ", " + h(hd.getObjectCount()) + " objects, " + h(hd.getClassCount()) + " classes, problems "
					+ h(hd.getProblems());
		}
		if (value instanceof NetstatAnalysisResult) {
			NetstatAnalysisResult ns = (NetstatAnalysisResult) value;
			return "TCP states " + h(ns.getTcpStates()) + ", hosts " + h(ns.getHosts());
		}
		if (value instanceof DFData) {
			DFData df = (DFData) value;
			return h(df.getFileSystem()) + " on " + h(df.getMountedOn()) + ": used " + df.getUsed() + "%, total " + h(df.getTotal());
		}
		if (value instanceof Map) {
			// kernel parameters by group
			StringBuilder b = new StringBuilder();
			for (Map.Entry<?, ?> group : ((Map<?, ?>) value).entrySet()) {
				for (Object pair : (List<?>) group.getValue()) {
					b.append(h(((Pair<?, ?>) pair).el0)).append(" = ").append(h(((Pair<?, ?>) pair).el1)).append("<br>");
				}
			}
			return b.toString();
		}
		return h(value);
	}

	/** One side of the Processes row: the incident's first processes by CPU, as yc-report-top.jsp shows them. */
	static String processes(Object top, YCrashResult incident) {
		return top == null ? "-" : "<table border=\"1\"><tr><th>PID</th><th>User</th><th>Command</th><th>CPU</th><th>Memory</th><th>CPU time</th><th>State</th><th>Alerts</th></tr>"
				+ ProcessHTMLBuilder.buildTOPTableRows(incident, TopTableSorter.Order.CPU_DESCENDING, 1, 10, null) + "</table>";
	}

	static String table(String title, CompareTable table) {
		StringBuilder b = new StringBuilder("<h2>").append(title).append("</h2><table border=\"1\"><tr><th>Baseline</th><th>Benchmark</th></tr>");
		if (table == null || table.getRows() == null) {
			return b.append("<tr><td colspan=\"2\">No Data Found</td></tr></table>").toString();
		}
		for (CompareRow row : table.getRows()) {
			b.append("<tr><td>").append(cell(row.getData().getBaseline()))
					.append("</td><td>").append(cell(row.getData().getBenchmark())).append("</td></tr>");
		}
		return b.append("</table>").toString();
	}
%>
<%
	String baseLine = request.getParameter("baseLine");
	String benchMark = request.getParameter("benchMark");
%>
<html>
<head><title>Compare incidents</title></head>
<body>
<h1>Compare incidents</h1>
<form method="get">
<p>Baseline incident: <input type="text" name="baseLine" value="<%= h(baseLine) %>" required></p>
<p>Benchmark incident: <input type="text" name="benchMark" value="<%= h(benchMark) %>" required></p>
<p><button type="submit">Compare</button></p>
</form>
<%
	if (StringUtil.isValid(baseLine) && StringUtil.isValid(benchMark)) {
		MockHttpServletRequest baseLineRequest = YCReceiverServlet.buildChildRequest(request);
		baseLineRequest.setParameter(StoreMan.PATH, baseLine);
		MockHttpServletRequest benchMarkRequest = YCReceiverServlet.buildChildRequest(request);
		benchMarkRequest.setParameter(StoreMan.PATH, benchMark);
		YCrashResult a = ReportBuilder.build(baseLineRequest);
		YCrashResult b = ReportBuilder.build(benchMarkRequest);

		CompareReport report = new CompareReport();
		report.setBaseLineParameters(ReportURL.getReportParameters(baseLineRequest));
		report.setBenchMarkParameters(ReportURL.getReportParameters(benchMarkRequest));
		report.setCompareReportGC(GCComparator.compare(a.getGcResult(), b.getGcResult()));
		report.setCompareReportThread(ThreadComparator.compare(a.getThreadResult(), b.getThreadResult()));
		report.setCompareReportHeap(HeapComparator.compare(a.getHeapResult(), b.getHeapResult()));
		report.setCompareReportProcess(ProcessesComparator.compare(a.getTopResult(), b.getTopResult()));
		report.setCompareReportNetwork(NetstatComparator.compare(a.getNetstatResult(), b.getNetstatResult()));
		report.setCompareReportStorage(StorageComparator.compare(a.getDfDatas(), b.getDfDatas()));
		report.setCompareReportKernel(KernelComparator.compare(a.getKernel(), b.getKernel()));
%>
<p><a href="<%= ReportURL.overview.getUrlPrefix() + h(report.getBaseLineParameters()) %>">Baseline report</a>,
<a href="<%= ReportURL.overview.getUrlPrefix() + h(report.getBenchMarkParameters()) %>">Benchmark report</a></p>
<%= table("GC", report.getCompareReportGC()) %>
<%= table("Threads", report.getCompareReportThread()) %>
<%= table("Heap", report.getCompareReportHeap()) %>
<h2>Processes</h2><table border="1"><tr><th>Baseline</th><th>Benchmark</th></tr>
<% if (report.getCompareReportProcess() == null) { %><tr><td colspan="2">No Data Found</td></tr><% } else {
	for (CompareRow row : report.getCompareReportProcess().getRows()) { %>
<tr><td><%= processes(row.getData().getBaseline(), a) %></td><td><%= processes(row.getData().getBenchmark(), b) %></td></tr>
<% } } %></table>
<%= table("Network", report.getCompareReportNetwork()) %>
<%= table("Disk", report.getCompareReportStorage()) %>
<%= table("Kernel", report.getCompareReportKernel()) %>
<% } %>
</body>
</html>
