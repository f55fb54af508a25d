/*
 * Stores user-entered tags in the notes file of the RCA storage directory and renders tags as HTML
 * links. doProcess rejects input SecurityUtil deems insecure and requests failing the CSRF check.
 * It then either replaces the tags line and writes back rendered HTML, or, when isUploadsCall is
 * present, appends the new tags to the existing ones and writes nothing back. formatTags turns ;
 * and , separated input into comma separated text before either write, and buildHTMLTags escapes
 * each tag when rendering.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(TagServlet.class);

	private static final String TAGS = "tags";

	/**
	 * Seed lines written before the tags line when a notes file is first created; the embedded
	 * newlines put each counter on its own line within one list entry.
	 */
	public static final String DEFAULT_ERRORS = "gcError=0 \ntdError=0 \nheapError=0 \n";
	public static final String NO_TAGS = "<h3>none</h3>" + " <a href=\"#add-tags\" class=\"btn btn-green m-l-10\" "
			+ "rel=\"modal:open\">Add</a>";
	public static final String UPLOADS_CALL = "isUploadsCall";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		doProcess(request, response);

	}

	public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		try {

			String tags = request.getParameter(TAGS);
			StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));

			/* Check For Insecure Tags & CSRF Token */
			if (!isSecureParams(tags, response)) {
				// isSecureParams has already written the error message, so returning here sends
				// only that.
				return;
			}
			if (!isCSRFRequest(request)) {
				return;
			}

			/* Write Tags to Notes File */
			String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
			String notesFilePath = storeMan.buildFilePath(storagePath, YCrashDataType.NOTES.fileName());

			if (!StringUtil.isValid((request.getParameter(UPLOADS_CALL)))) {

				boolean isTagsStored = writeTagsToNotes(storeMan, tags, notesFilePath);

				response.setContentType("application/text");

				if (isTagsStored) {
					Notes notes = storeMan.readNotes(storagePath);
					response.getWriter().write(buildHTMLTags(notes.getTags(), true));
				} else {
					response.getWriter().write("Failed to store tags");
				}

			} else {
				writeUploadsTagsToNotes(storeMan, tags, notesFilePath);
			}

		} catch (Exception e) {
			s_logger.error("Failed to add the tags to MetaData.txt: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Replaces each line containing tags with tags= and the formatted value, or appends one if
	 * none matches, then rewrites the whole file; a missing file is created with DEFAULT_ERRORS
	 * first. It returns true whenever it finishes, and failures arrive as exceptions caught in
	 * doProcess.
	 */
	public static boolean writeTagsToNotes(StoreMan storeMan, String tags, String notesFilePath) {

		tags = formatTags(tags);

		if (storeMan.doesFileExist(notesFilePath)) {

			List<String> notesFileContent = storeMan.read(notesFilePath);
			ListIterator<String> iterator = notesFileContent.listIterator();

			if (!isNotesContainTags(notesFileContent)) {
				notesFileContent.add("tags=" + tags);
			} else {
				while (iterator.hasNext()) {
					if (iterator.next().contains("tags")) {
						// remove then add puts the new line where the old one was, and the cursor
						// moves past it so the loop does not see it again.
						iterator.remove();
						iterator.add("tags=" + tags);
					}
				}
			}
			storeMan.create(notesFilePath, notesFileContent);
		} else {
			storeMan.create(notesFilePath, Arrays.asList(DEFAULT_ERRORS + "tags=" + tags));
		}

		return true;
	}

	/**
	 * Like writeTagsToNotes, except a matching line keeps its old value with the new tags after a
	 * comma: tags=a,b plus c becomes tags=a,b,c.
	 */
	public static boolean writeUploadsTagsToNotes(StoreMan storeMan, String tags, String notesFilePath) {

		tags = formatTags(tags);

		if (storeMan.doesFileExist(notesFilePath)) {

			List<String> notesFileContent = storeMan.read(notesFilePath);
			ListIterator<String> iterator = notesFileContent.listIterator();

			if (!isNotesContainTags(notesFileContent)) {
				notesFileContent.add("tags=" + tags);
			} else {
				while (iterator.hasNext()) {
					String content = iterator.next();
					if (content.contains("tags")) {
						String existingTags = content.split("=")[1];
						iterator.remove();
						iterator.add("tags=" + existingTags + "," + tags);
					}
				}
			}
			storeMan.create(notesFilePath, notesFileContent);
		} else {
			storeMan.create(notesFilePath, Arrays.asList(DEFAULT_ERRORS + "tags=" + tags));
		}

		return true;
	}

	public static boolean isNotesContainTags(List<String> notesFileContent) {

		for (String notes : notesFileContent) {
			if (notes.contains("tags")) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Input with both ; and , is split on both and rejoined, so a;b,c becomes a,b,c; input with
	 * only ; is comma joined, so a;b gives a,b; other input is returned as is, and invalid input
	 * gives an empty string.
	 */
	public static String formatTags(String tags) {

		if (StringUtil.isValid(tags)) {
			String[] allTags = null;
			StringBuilder tagsBuilder = new StringBuilder();

			if (tags.contains(";") && tags.contains(",")) {
				allTags = tags.split(";");
				for (String tag : allTags) {
					if (tag.contains(",")) {
						String[] tagss = tag.split(",");
						for (String s : tagss) {
							tagsBuilder.append(s + ",");
						}
					} else {
						tagsBuilder.append(tag + ",");
					}
				}
				return tagsBuilder.toString().substring(0, tagsBuilder.length() - 1);
			} else if (tags.contains(";")) {
				allTags = tags.split(";");
			}

			if (tags.contains(",")) {
				return tags;
			}

			if (allTags != null) {
				for (String tag : allTags) {
					tagsBuilder.append(tag + ",");
				}

				return tagsBuilder.toString().substring(0, tagsBuilder.length() - 1);
			}

			return tags;
		}
		return "";
	}

	/**
	 * Emits up to three tags, then a +N more link carrying all tags; with a,b,c,d,e the loop emits
	 * a, b, c and then +2 more, while exactly three tags add no link. The report page also gets an
	 * Edit button, or NO_TAGS when empty; elsewhere empty gives "". Any exception gives "".
	 */
	public static String buildHTMLTags(String tags, boolean isReportPage) {

		try {

			if (!isReportPage && !StringUtil.isValid(tags)) {
				return "";
			}

			StringBuilder builder = new StringBuilder();
			int counter = 0;

			if (tags != null && !tags.equals("")) {

				String[] allTags = tags.split(",");

				for (String tag : allTags) {

					tag = SecurityUtil.forHtmlContent(tag);

					builder.append("<a class=\"tag\">" + tag + "</a> \n");

					if (counter > 1 && allTags.length - 3 != 0) {
						builder.append("<a href=\"#tags-list-modal\" id=\"tagLink\""
								+ " rel=\"modal:open\" onclick=\"createTags('" + forJsStringInAttribute(tags) + "')\">" + "+"
								+ (allTags.length - 3) + " more" + "</a>");
						break;
					}
					counter++;
				}
				if (isReportPage) {
					builder.append(
							"&nbsp&nbsp<a id=\"editTags\" class=\"btn btn-green\" href=\"#add-tags\"" + " rel=\"modal:open\""
									+ " data-report-id='" + forHtmlAttribute(tags) + "' onclick=\"setTags(\'editTags\');\">Edit</a> \n");
				}
			} else if (isReportPage) {
				builder.append(NO_TAGS);
			}

			return builder.toString();

		} catch (Exception e) {
		}

		return "";
	}

	private static String forJsStringInAttribute(String value) {

		StringBuilder builder = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ',' || c == ' '
					|| c == '-' || c == '_' || c == '.') {
				builder.append(c);
			} else {
				builder.append(String.format("\\u%04x", (int) c));
			}
		}
		return builder.toString();
	}

	/**
	 * & is replaced first so the entities added afterwards are not escaped again.
	 */
	private static String forHtmlAttribute(String value) {

		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	private static boolean isSecureParams(String tags, HttpServletResponse response) throws IOException {

		StringBuilder builder = new StringBuilder();

		if (StringUtil.isValid(tags) && !SecurityUtil.isSecureInput(tags)) {
			builder.append("Tag(s) are not valid");
		}

		if (builder.length() > 0) {
			response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i> " + builder.toString());
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	private static boolean isCSRFRequest(HttpServletRequest request) {

		if (SecurityUtil.isCSRFRequest(request, request.getParameter(("yc-csrf-token")))) {
			return true;
		}

		// Falls back to comparing the token parameter with a request attribute of the same name
		// when SecurityUtil's check fails.
		if (request.getAttribute("yc-csrf-token").equals(request.getParameter(("yc-csrf-token")))) {
			return true;
		}

		return false;

	}

}
