<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, com.renvalor.fastthread.entity.AnalysisResult, com.renvalor.fastthread.entity.FThread, com.renvalor.fastthread.entity.SameTypeThreads, com.renvalor.fastthread.reporter.Beautician, com.renvalor.fastthread.reporter.FastThreadHTMLReporter, com.renvalor.fastthread.reporter.LengthyHTMLBuilder, com.renvalor.fastthread.reporter.ThreadGroupHTMLBuilder, com.renvalor.util.CodecUtil" %>
<%-- The threads of one group of dump dumpId (of the report in the session): state=threadGroup with the group's place in the
     report's thread groups (threadGroup), or state=length with the stack-length bucket (length, base64). --%>
<%
	AnalysisResult result = (AnalysisResult) session.getAttribute(FastThreadHTMLReporter.ANALYSIS_RESULT + request.getParameter("dumpId"));
	String state = request.getParameter("state");
	SameTypeThreads group = null;
	if (result != null && ThreadGroupHTMLBuilder.THREAD_GROUP.equals(state)) {
		group = result.getThreadGroups().get(Integer.parseInt(request.getParameter(ThreadGroupHTMLBuilder.THREAD_GROUP)));
	} else if (result != null && LengthyHTMLBuilder.LENGTH.equals(state)) {
		String length = CodecUtil.base64Decode(request.getParameter(LengthyHTMLBuilder.LENGTH));
		for (SameTypeThreads lengthy : result.getLengthyThreads()) {
			if (lengthy.getType().equals(length)) {
				group = lengthy;
			}
		}
	}
%>
<html>
<head><title>Threads</title></head>
<body>
<% if (group == null) { %>
<p><%= FastThreadHTMLReporter.NO_REPORT %></p>
<% } else { %>
<h1><%= Beautician.escapeHtml(group.getType()) %></h1>
<% for (FThread thread : group.getThreads()) { %>
<h2><%= Beautician.escapeHtml(thread.getSmartName()) %></h2>
<pre><%= Beautician.escapeHtml(thread.getStackTrace() == null ? null : thread.getStackTrace().toString()) %></pre>
<% } } %>
</body>
</html>
