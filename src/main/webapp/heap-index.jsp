<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.renvalor.common.dao.APIAccessDAO, com.renvalor.common.entity.APIAccessData, com.renvalor.entity.User, com.renvalor.util.SecurityUtil" %>
<%-- /hd-upload-web analyses the dump under the API key it is sent, and answers with the report only with waitFor=true --%>
<%
User user = (User) session.getAttribute("user");
APIAccessData access = (user == null) ? null : new APIAccessDAO().selectAPIAccessByUserId(user.getUserId());
%>
<html>
<head><title>Heap dump analysis</title></head>
<body>
<form method="post" action="hd-upload-web" enctype="multipart/form-data">
<input type="hidden" name="waitFor" value="true">
<p>API key (<a href="apikey">yours</a>): <input type="text" name="apiKey" value="<%= access == null ? "" : SecurityUtil.forHtmlContent(access.getApiKey()) %>" required></p>
<p>Heap dump: <input type="file" name="file" required></p>
<button type="submit">Analyze</button>
</form>
</body>
</html>
