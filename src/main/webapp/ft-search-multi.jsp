<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.fastthread.entity.MultiDumpAnalysisResult, com.renvalor.fastthread.entity.SearchResult, com.renvalor.fastthread.reporter.SearchHTMLReporter, com.renvalor.fastthread.search.SearchStarter" %>
<%-- Thread search across the compared dumps. The form posts to ThreadSearchServlet (its answer is JSON); the last search it kept in the session is shown below. --%>
<%
	MultiDumpAnalysisResult mResult = (MultiDumpAnalysisResult) session.getAttribute("ComparativeAnalysisResult");
	SearchResult searchResult = (SearchResult) session.getAttribute("search-result");
	String search = (String) session.getAttribute("search");
%>
<html>
<head><title>Thread search</title></head>
<body>
<h1>Thread search</h1>
<form action="thread-search" method="post">
	<input type="text" name="search" value="<%= search == null ? "" : search.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") %>"/>
	<select name="threadStateSelectedValues"><%= SearchStarter.THREAD_STATE_FIRST_OPTION %><%= mResult == null ? "" : SearchStarter.threadStatesOptions(mResult, (String) session.getAttribute("threadStateSelectedValues")) %></select>
	<select name="threadDumpSelectedValues"><%= SearchStarter.THREAD_DUMPS_FIRST_OPTION %><%= mResult == null ? "" : SearchStarter.threadDumpsOptions(mResult, (String) session.getAttribute("threadDumpSelectedValues")) %></select>
	<select name="match"><option>NONE</option><option>CASE_SENSITIVE</option><option>REGEX</option><option>WHOLE_WORD</option></select>
	<select name="fields"><option>NONE</option><option>NAME</option><option>ID</option><option>STATE</option><option>PRIORITY</option><option>STACKTRACE</option></select>
	<input type="submit" value="Search"/>
</form>
<% if (searchResult != null) { %>
<%= SearchHTMLReporter.getAllThreadHeaderPanels(searchResult, true) %>
<%= SearchHTMLReporter.buildThreadStatesHTML(searchResult) %>
<%= SearchHTMLReporter.buildThreadPanel(SearchHTMLReporter.getAllThreadPanels(searchResult, true, request), searchResult.getResultCount()) %>
<% } %>
</body>
</html>
