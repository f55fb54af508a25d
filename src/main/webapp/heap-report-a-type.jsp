<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.renvalor.heaphero.entity.ProblemType,com.renvalor.heaphero.entity.ReferenceChain,com.renvalor.heaphero.reporter.ResponseExtractor" %>
<%!
	static String text(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A chain: its problem, size and share, the path from its first node, the objects' values, and its sub-chains. */
	static String chain(ReferenceChain c) {
		// The type and problem are HTML of the engine's making; the tree's nodes are plain text.
		StringBuilder b = new StringBuilder("<p>").append(c.objectType == null ? "" : c.objectType);
		if (c.problemText != null) b.append(": ").append(c.problemText);
		String percentage = c.percentage == null || c.percentage.endsWith("%") ? text(c.percentage) : text(c.percentage) + "%";
		b.append("</p><p>Size: ").append(text(c.size)).append(" (").append(percentage).append(")</p><ul>");
		if (c.referenceTree != null) {
			for (String node : c.referenceTree) b.append("<li>").append(text(node)).append("</li>");
		}
		b.append("</ul>");
		if (c.actualData != null) {
			b.append("<table border=\"1\">");
			for (String[] row : c.actualData) {
				b.append("<tr>");
				for (String cell : row) b.append("<td>").append(cell).append("</td>");
				b.append("</tr>");
			}
			b.append("</table>");
		}
		if (c.childRefChains != null) {
			for (ReferenceChain child : c.childRefChains) b.append("<div style=\"margin-left:2em\">").append(chain(child)).append("</div>");
		}
		return b.toString();
	}
%>
<% String error = ResponseExtractor.isTypeRefRequestValid(request); %>
<html>
<head><title>Reference chain</title></head>
<body>
<% if (error != null) { %>
<p><%= error %></p>
<% } else {
	ProblemType type = ProblemType.fromText(request.getParameter(ResponseExtractor.TYPE));
	List<ReferenceChain> chains = ResponseExtractor.getWebResponse(request).summariesMap.get(type);
	ReferenceChain c = chains.get(ResponseExtractor.getRequestId(request)); %>
<h1><%= type.getDisplayText() %>: <%= text(c.referenceTreeFirstNode) %></h1>
<%= chain(c) %>
<% } %>
</body>
</html>
