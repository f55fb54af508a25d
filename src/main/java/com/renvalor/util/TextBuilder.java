package com.renvalor.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Fills the @{key} placeholders of a text from a map.
 */
public class TextBuilder {

	private final static Logger s_logger = LogManager.getLogger(TextBuilder.class);

	private static final Pattern PLACEHOLDER = Pattern.compile("@\\{([^}]+)\\}");
	private static final Object MISSING = new Object();

	/**
	 * Replaces each @{key} with the map's value for the key. A dotted key such as
	 * "gcCauseDisplayData.totalTime" that is not itself in the map reads the first part from the
	 * map and the rest through getters (or map keys). A null value gives ""; a key that cannot
	 * be resolved leaves its placeholder as it is.
	 */
	public static String buildText(String template, Map<String, Object> inputMap) {
		if (template == null || inputMap == null) {
			return template;
		}
		Matcher matcher = PLACEHOLDER.matcher(template);
		StringBuilder text = new StringBuilder();
		while (matcher.find()) {
			Object value = resolve(matcher.group(1).trim(), inputMap);
			String replacement = value == MISSING ? matcher.group() : (value == null ? "" : value.toString());
			matcher.appendReplacement(text, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(text);
		return text.toString();
	}

	private static Object resolve(String key, Map<String, Object> inputMap) {
		if (inputMap.containsKey(key)) {
			return inputMap.get(key);
		}
		String[] path = key.split("\\.");
		if (!inputMap.containsKey(path[0])) {
			s_logger.warn("No value for placeholder: " + key);
			return MISSING;
		}
		Object value = inputMap.get(path[0]);
		for (int i = 1; i < path.length && value != null && value != MISSING; i++) {
			value = property(value, path[i]);
		}
		return value;
	}

	private static Object property(Object bean, String name) {
		if (bean instanceof Map) {
			return ((Map<?, ?>) bean).get(name);
		}
		if (name.isEmpty()) {
			return MISSING;
		}
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method getter = bean.getClass().getMethod(prefix + suffix);
				return getter.invoke(bean);
			} catch (NoSuchMethodException e) {
				// try the next prefix
			} catch (Exception e) {
				s_logger.error("Failed to read " + name + " of " + bean.getClass().getName() + ": " + ExceptionUtil.getDetails(e));
				return MISSING;
			}
		}
		s_logger.warn("No getter for " + name + " in " + bean.getClass().getName());
		return MISSING;
	}
}
