<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.renvalor.diamondgc.ui.DiamondGCUploadServlet, com.renvalor.hserrpid.entity.CrashReason, com.renvalor.hserrpid.entity.HsErrPidAnalysisResult, com.renvalor.hserrpid.util.YCrashUtil, org.apache.commons.lang3.StringEscapeUtils" %>
<html>
<head><title>Crash Report</title></head>
<body>
<%-- the GC upload servlet keeps the analysis of an hs_err file in the session --%>
<% HsErrPidAnalysisResult result = (HsErrPidAnalysisResult) session.getAttribute(DiamondGCUploadServlet.HS_ERR_ANALYSIS_RESULT); %>
<% if (result != null) { %>
<h1>Crash Report</h1>
<p>File: <%= StringEscapeUtils.escapeHtml4(String.valueOf(result.getOrignalFileName())) %></p>
<p>JRE: <%= StringEscapeUtils.escapeHtml4(String.valueOf(result.getJreVersion())) %></p>
<p>Problematic frame: <%= StringEscapeUtils.escapeHtml4(String.valueOf(result.getParsedData().getProblematicFrame())) %></p>
<h2>Crash reasons</h2>
<ul>
<% if (result.isCrashReasonDetected()) for (CrashReason reason : result.getCrashReasons()) { %><li><%= reason.getText() == null ? reason.getReasonType() : StringEscapeUtils.escapeHtml4(YCrashUtil.buildCrashReason(reason.getReasonType(), reason.getText(), result.getParsedData(), result).getText()) %></li><% } %>
</ul>
<% } %>
</body>
</html>
