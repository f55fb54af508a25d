<%@ page contentType="text/html; charset=UTF-8" %>
<%-- a report's share link (p = base64 of its path): MyGCReportServlet analyses it again and sends the browser to the report --%>
<jsp:forward page="/my-gc-report" />
