<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.fastthread.entity.AnalysisResult, com.renvalor.fastthread.entity.SearchResult, com.renvalor.fastthread.reporter.SearchHTMLReporter, com.renvalor.fastthread.search.SearchStarter" %>
<%-- Thread search in one dump. The form posts to ThreadSearchServlet (its answer is JSON); the last search it kept in the session is shown below. --%>
<%
	AnalysisResult aResult = (AnalysisResult) session.getAttribute("fastThreadAnalysisResult1");
	SearchResult searchResult = (SearchResult) session.getAttribute("search-result");
	String search = (String) session.getAttribute("search");
%>
<html>
<head><title>Thread search</title></head>
<body>
<h1>Thread search</h1>
<form action="thread-search" method="post">
	<input type="text" name="search" value="<%= search == null ? "" : search.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") %>"/>
	<select name="threadStateSelectedValues"><%= SearchStarter.THREAD_STATE_FIRST_OPTION %><%= aResult == null ? "" : SearchStarter.threadStatesOptions(aResult, (String) session.getAttribute("threadStateSelectedValues")) %></select>
	<select name="match"><option>NONE</option><option>CASE_SENSITIVE</option><option>REGEX</option><option>WHOLE_WORD</option></select>
	<select name="fields"><option>NONE</option><option>NAME</option><option>ID</option><option>STATE</option><option>PRIORITY</option><option>STACKTRACE</option></select>
	<input type="submit" value="Search"/>
</form>
<% if (searchResult != null) { %>
<%= SearchHTMLReporter.getAllThreadHeaderPanels(searchResult, false) %>
<%= SearchHTMLReporter.buildThreadStatesHTML(searchResult) %>
<%= SearchHTMLReporter.buildStackLengthHTML(searchResult) %>
<%= SearchHTMLReporter.buildThreadPanel(SearchHTMLReporter.getAllThreadPanels(searchResult, false, request), searchResult.getResultCount()) %>
<% } %>
</body>
</html>
