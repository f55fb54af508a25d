<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.renvalor.diamondgc.ui.GCUploadWidgetBuilder, com.renvalor.lang.util.ContentProvider, com.renvalor.util.ErrorCode" %>
<html>
<head><title>GC log analysis</title></head>
<body>
<%-- the upload servlet comes back here with err=NO_GC when no file was sent --%>
<% if (ErrorCode.NO_GC.name().equals(request.getParameter("err"))) { %><p><%= ErrorCode.NO_GC.getAction() %></p><% } %>
<%= GCUploadWidgetBuilder.buildUploadPanel(request, new ContentProvider()) %>
<%-- the S3 form's onSubmit: the browser posts the form to the bucket, then goes on to the success URL with the stored key --%>
<script>
function s3Upload() {
	var form = document.getElementById('upload_form');
	form.key.value = form.key.value.replace('$' + '{filename}', form.file.files[0].name);
	fetch('<%= GCUploadWidgetBuilder.getS3UploadURL(request) %>', { method: 'POST', mode: 'no-cors', body: new FormData(form) })
		.then(function () { location.href = form.success_action_redirect.value + '?key=' + encodeURIComponent(form.key.value); });
	return false;
}
</script>
</body>
</html>
