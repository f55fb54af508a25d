<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.renvalor.diamondgc.entity.GCAnalysisResult, com.renvalor.diamondgc.reporter.HTMLGCReporter, com.renvalor.diamondgc.ui.DiamondGCUploadServlet" %>
<html>
<head><title>GC Report</title></head>
<body>
<%-- the GC servlets keep the analysis in the session; the report is HTML of the code's own making --%>
<%= new HTMLGCReporter().generate((GCAnalysisResult) session.getAttribute(DiamondGCUploadServlet.DIAMOND_GC_ANALYSIS_RESULT), request) %>
</body>
</html>
