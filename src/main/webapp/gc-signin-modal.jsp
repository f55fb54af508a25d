<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.renvalor.dao.UserDAO, com.renvalor.entity.User, com.renvalor.servlet.SignInServletInternal, com.renvalor.servlet.SignupServlet, com.renvalor.util.SecurityUtil, java.util.UUID" %>
<%--
  Stand-in for the sign-in service, which is not part of this program: it signs a user in by e-mail
  alone (no password), adding the user row when there is none, as a sign-up would. It puts the user
  into the session and sets the REMEMBER_ME cookie, as RememberSessionFilter and RememberMeFilter
  read them. web.xml serves it under every app's sign-in page name.
--%>
<html>
<head><title>Sign in</title></head>
<body>
<%
String email = request.getParameter("email");
if ("POST".equals(request.getMethod()) && SignupServlet.validateEmail(email)) {
	email = email.trim();
	UserDAO userDAO = new UserDAO();
	User user = userDAO.selectByEmail(email);
	if (user == null) {
		userDAO.insert(email, email, UUID.randomUUID().toString());
		user = userDAO.selectByEmail(email);
	} else if (user.getCookieId() == null) {
		user.setCookieId(UUID.randomUUID().toString());
		userDAO.updateCookieId(user.getUserId(), user.getCookieId());
	}
	session.setAttribute("user", user);
	SignInServletInternal.addCookie(response, "REMEMBER_ME", user.getCookieId(), 60 * 60 * 24 * 30);
%>
<p>Signed in as <%= SecurityUtil.forHtmlContent(email) %>.</p>
<% } else { %>
<form method="post">
<input type="email" name="email" required> <button type="submit">Sign in</button>
</form>
<% } %>
</body>
</html>
