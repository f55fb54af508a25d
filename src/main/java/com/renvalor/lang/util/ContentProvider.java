/*
 * Loads the translation table once per instance, in the constructor, and then answers getContent
 * lookups from it. On the English site the table stays empty, so every lookup returns its input.
 */
package com.renvalor.lang.util;

import com.renvalor.util.ExceptionUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Gives the page text in the site's language. The English text is the key. On the Chinese site
 * the translations come from the classpath file content_zh.properties (UTF-8); a text without a
 * translation, or any text on the English site, is returned as it is.
 */
public class ContentProvider {

	private final static Logger s_logger = LogManager.getLogger(ContentProvider.class);

	private static final String CHINESE_CONTENT_FILE = "content_zh.properties";

	private final Properties translations = new Properties();

	public ContentProvider() {
		if (!ChinaUtil.isChinese()) {
			return;
		}
		try (InputStream in = ContentProvider.class.getClassLoader().getResourceAsStream(CHINESE_CONTENT_FILE)) {
			if (in == null) {
				s_logger.info(CHINESE_CONTENT_FILE + " not found, page text stays in English");
				return;
			}
			// Read through a UTF-8 reader because Properties.load on a raw stream would decode the
			// file as ISO-8859-1 and garble the Chinese text.
			translations.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (Exception e) {
			s_logger.error("Failed to load " + CHINESE_CONTENT_FILE + ": " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * @return the translation of englishText for this site, or englishText itself.
	 */
	public String getContent(String englishText) {
		if (englishText == null) {
			return null;
		}
		return translations.getProperty(englishText, englishText);
	}
}
