<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,java.util.List,java.util.Map,org.json.JSONObject,com.renvalor.diamondgc.entity.DateFormat,com.renvalor.entity.Org,com.renvalor.util.CloudUtil,com.renvalor.util.SecurityUtil,com.renvalor.ycrash.api.BundleUploadServlet,com.renvalor.ycrash.api.m3.M3MetricsReader,com.renvalor.ycrash.entity.m3.M3ReportResponse,com.renvalor.ycrash.report.M3LandingPageHTMLBuilder,com.renvalor.ycrash.storage.StoreMan" %>
<%-- One M3 application (app) of the OU: its JVMs with today's GC throughput, pause time and object creation rate, as
     M3MetricsReader reads them from the OU's files and M3LandingPageHTMLBuilder tables them, a page (page) at a time;
     each JVM's points as the builder gives them for the table's charts. The table's page links call loadTable,
     loadPrevPage and loadNextPage, which open this page for the same app at that page. --%>
<%
	String app = request.getParameter("app");
	String pageParam = request.getParameter("page");
	int pageNo = pageParam != null && pageParam.matches("[1-9][0-9]{0,8}") ? Integer.parseInt(pageParam) : 1;
	int limit = 10;
	Org org = CloudUtil.getOrg(request);
	StoreMan storeMan = new StoreMan(org);
	String now = BundleUploadServlet.getTimeStamp();
	String today = now.split("T")[0];
	String startTime = today + "T00-00-00";
	List<String> monthDirs = storeMan.filterFiles(storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), today, today);
	Map<String, List<String>> allFiles = M3MetricsReader.getAllFilePaths(storeMan, monthDirs, "-" + app + "-", startTime, now);
	Map<String, M3ReportResponse> responses = M3MetricsReader.build(storeMan, allFiles, startTime, now, null, pageNo, limit);
%>
<html>
<head><title>M3: <%= SecurityUtil.forHtmlContent(app) %></title>
<script>
var m3AppPage = "yc-dashboard-m3-app.jsp?app=<%= URLEncoder.encode(app == null ? "" : app, "UTF-8") %>&page=";
function loadTable(page) { location.href = m3AppPage + page; }
function loadPrevPage() { loadTable(<%= pageNo - 1 %>); }
function loadNextPage() { loadTable(<%= pageNo + 1 %>); }
</script>
</head>
<body>
<h1>M3: <%= SecurityUtil.forHtmlContent(app) %></h1>
<%= M3LandingPageHTMLBuilder.buildAppMetricsTable(responses, new JSONObject(), DateFormat.hh_mm_ss, pageNo, allFiles.size(), limit) %>
<% for (Map.Entry<String, M3ReportResponse> jvm : responses.entrySet()) { %>
<p><%= SecurityUtil.forHtmlContent(jvm.getKey()) %>: GC throughput <%= SecurityUtil.forHtmlContent(jvm.getValue().getGCThroughputJSON()) %>
GC pause time <%= SecurityUtil.forHtmlContent(jvm.getValue().getGCPauseTimeJSON()) %>
object creation rate <%= SecurityUtil.forHtmlContent(jvm.getValue().getGCCreationRateJSON()) %></p>
<% } %>
</body>
</html>
