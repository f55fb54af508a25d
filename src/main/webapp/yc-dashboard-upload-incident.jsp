<%@ page contentType="text/html; charset=UTF-8" import="com.renvalor.common.home.EEHomePageBuilder,com.renvalor.framework.api.APIServlet,com.renvalor.util.SecurityUtil,com.renvalor.ycrash.api.BundleUploadServlet" %>
<%-- Upload an incident: a zip of the agent's files, posted to /bundle-upload with the fields BundleUploadServlet reads
     (the session's id as the CSRF token, the signed-in user's API key); it answers the incident's report URL. --%>
<html>
<head><title>Upload an incident</title></head>
<body>
<h1>Upload an incident</h1>
<form method="post" action="bundle-upload" enctype="multipart/form-data">
<input type="hidden" name="<%= BundleUploadServlet.YC_CSRF_TOKEN %>" value="<%= session.getId() %>">
<input type="hidden" name="<%= APIServlet.API_KEY %>" value="<%= SecurityUtil.forHtmlContent(EEHomePageBuilder.getApiKey(request)) %>">
<p>Zip of the agent's files: <input type="file" name="<%= BundleUploadServlet.BUNDLE_FILE %>" required></p>
<p>Tags (comma separated): <input type="text" name="<%= BundleUploadServlet.TAGS %>"></p>
<p><button type="submit">Upload</button></p>
</form>
</body>
</html>
