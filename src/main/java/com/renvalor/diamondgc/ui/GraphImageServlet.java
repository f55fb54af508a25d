/*
 * Streams a stored graph image to the client. The "p" parameter names a file relative to the
 * graphs folder under the upload directory. The request must pass four checks in turn: p is
 * present, the file exists, its canonical path lies inside graphs, and its MIME type is an image.
 * Any failure stores a message in the session and forwards to an error page. Otherwise the
 * response is reset, typed, sized and filled with the file's bytes.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.util.FileUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GraphImageServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(GraphImageServlet.class);
	private static final String ERR_MSG = "Sorry! Graph image doesn't exist in";
	
	public GraphImageServlet() {}
	
	public void init() throws ServletException {}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String path = request.getParameter("p");
			
			if (path == null) {
				s_logger.error("Image path is null in the request object");
				UserErrorUtil.setErrorMsgInSession("Sorry! Graph image file path is wrong.", request);
				request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
				return;
			}
			
			// p is joined unchanged, so it may contain ".." segments. The canonical check below
			// resolves them, and p = "../x.png" therefore ends outside graphs and is rejected.
			String uploadDir = FileUtil.getUploadDir() + File.separator + "graphs" + File.separator + path;
			File imageFile = new File(uploadDir);
			
			// reject paths that escape the graphs folder
			String graphsDir = new File(FileUtil.getUploadDir() + File.separator + "graphs").getCanonicalPath() + File.separator;
			if (!imageFile.exists() || !imageFile.getCanonicalPath().startsWith(graphsDir)) {
				s_logger.error("Graph image doesn't exist in the following path: " + uploadDir);
				UserErrorUtil.setErrorMsgInSession(ERR_MSG, request);
				request.getRequestDispatcher("./error.jsp").forward(request, response);
				return;
			}
			
			// The type comes from the file name's extension through the container's mapping, not
			// from the file's contents. "a.png" normally maps to image/png and passes, while
			// "a.txt" or an unmapped extension is rejected.
			String contentType = getServletContext().getMimeType(imageFile.getName());
			if (contentType == null || !contentType.startsWith("image")) {
				s_logger.error("Graph image doesn't exist in the following path: " + uploadDir);
				UserErrorUtil.setErrorMsgInSession(ERR_MSG, request);
				request.getRequestDispatcher("./error.jsp").forward(request, response);
				return;
			}
			
			// reset() drops any buffered headers and body before the image headers are set.
			// Content-Length is the file's size in bytes.
			response.reset();
			response.setContentType(contentType);
			response.setHeader("Content-Length", String.valueOf(imageFile.length()));
			Files.copy(imageFile.toPath(), response.getOutputStream());
		} catch (Exception e) {
			s_logger.error("Failed to get graph image from filesystem:- " + e.getMessage());
			UserErrorUtil.setErrorMsgInSession(ERR_MSG, request);
			request.getRequestDispatcher("./gc-error.jsp").forward(request, response);
		}
	}
}
