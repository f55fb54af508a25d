/*
 * Collects command-line text from a log as one or more raw strings, along with parsed heap-size
 * settings and extra key-value properties. Static helpers search the raw strings: contains says
 * whether an argument appears anywhere, and extractFlag pulls out the single flag that mentions
 * it. extractFlagValue then takes the part after "=" or ":" from such a flag, so the usual order
 * of calls is extractFlag, then extractFlagValue. The list and the map are created lazily on the
 * first add.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandLineFlags 
{
	private static final Logger s_logger = LogManager.getLogger(CommandLineFlags.class);
	
	private Long configuredYoungGenSize;
	private Long configuredOldGenSize;
	private Long configuredPermGenSize;
	private Long configuredMetaSpaceSize;
	private Long configuredOverallSize;
	private Long configuredInitialHeapSize;
	
	/**
	 * Null until the first raw string arrives through the one-argument constructor, addRawString
	 * or setRawString.
	 */
	private List<String> rawStrings;
	private String newRatioString;
	
	private Map<String, String> miscProperties;
	
	public CommandLineFlags() { }
	
	public CommandLineFlags(String rawString) {
		this.rawStrings = new ArrayList<String>();
		this.rawStrings.add(rawString);
	}
	
	public void addRawString(String rawString) {
		if (this.rawStrings == null) {
			this.rawStrings = new ArrayList<String>();
		}
		this.rawStrings.add(rawString);
	}
	
	public void addMiscProperty(String key, String value) {
		if (this.miscProperties == null) {
			// LinkedHashMap keeps insertion order; putting an existing key replaces its value but
			// keeps the key's original position.
			this.miscProperties = new LinkedHashMap<String, String>();
		}
		this.miscProperties.put(key, value);
	}
	
	/**
	 * Runs a case-insensitive substring test over every raw string. Null or empty flags give
	 * false, and a null expectedArgument throws inside the try and also gives false.
	 */
	public static boolean contains(CommandLineFlags flags, String expectedArgument) {
		try {
			if (flags == null || flags.getRawStrings() == null || flags.getRawStrings().size() == 0) {
				return Boolean.FALSE;
			}
			
			List<String> rawStrings = flags.getRawStrings();
			expectedArgument = expectedArgument.toLowerCase();
			
			for (String rawString : rawStrings) {
				rawString = rawString.toLowerCase();
				if (rawString.contains(expectedArgument)) {
					return Boolean.TRUE;
				}
			}
			
		} catch (Exception e) {
			return Boolean.FALSE;
		}
		return Boolean.FALSE;
	}
	
	public static final String SPACE_DASH = " -";
	
	public static String extractFlag(CommandLineFlags flags, String argument) {
		try {
			if (flags == null || flags.getRawStrings() == null || flags.getRawStrings().size() == 0) {
				return null;
			}
			
			List<String> rawStrings = flags.getRawStrings();
			argument = argument.toLowerCase();
			
			for (String rawString : rawStrings) {
				// Splitting on " -" strips the dash from every flag except the first, so "-Xms1g
				// -Xmx2g" yields "-Xms1g" and "Xmx2g". The match is case-insensitive, but the
				// token comes back in its original case, and any exception yields null.
				String[] properties = rawString.split(SPACE_DASH);
				for (String property : properties) {
					if (property.toLowerCase().contains(argument)) {
						return property;
					}
				}
			}
		} catch (Exception e) {
		}
		
		return null;
	}
	
	private static final String EQUALS = "=";
	private static final String COLON = ":";
	private static final int COLON_LEN = COLON.length();
	
	public static String extractFlagValue(String flag) {
		try {
			if (!StringUtil.isValid(flag)) {
				return null;
			}
			// String.split drops trailing empty tokens, so "NewRatio=" gives one token and falls
			// through to the colon split, while "-XX:NewRatio=2" gives two tokens and returns "2".
			String tokens[] = flag.split(EQUALS);
			if (tokens.length == 2) {
				return tokens[1];
			} else {
				// split by colon
				tokens = flag.split(COLON);
				
				if (tokens.length == 2) {
					return tokens[1];
				}
				
				if (tokens.length <= 2) {
					return null;
				} else {
					return ParserUtil.plough(flag, COLON, COLON_LEN);
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to extractFlagValue: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	public Long getConfiguredYoungGenSize() {
		return configuredYoungGenSize;
	}

	public void setConfiguredYoungGenSize(Long configuredYoungGenSize) {
		this.configuredYoungGenSize = configuredYoungGenSize;
	}
	
	public Long getConfiguredOldGenSize() {
		return configuredOldGenSize;
	}
	
	public void setConfiguredOldGenSize(Long configuredOldGenSize) {
		this.configuredOldGenSize = configuredOldGenSize;
	}
	
	public Long getConfiguredPermGenSize() {
		return configuredPermGenSize;
	}
	
	public void setConfiguredPermGenSize(Long configuredPermGenSize) {
		this.configuredPermGenSize = configuredPermGenSize;
	}
	
	public Long getConfiguredMetaSpaceSize() {
		return configuredMetaSpaceSize;
	}
	
	public void setConfiguredMetaSpaceSize(Long configuredMetaSpaceSize) {
		this.configuredMetaSpaceSize = configuredMetaSpaceSize;
	}
	
	public Long getConfiguredOverallSize() {
		return configuredOverallSize;
	}
	
	public void setConfiguredOverallSize(Long configuredOverallSize) {
		this.configuredOverallSize = configuredOverallSize;
	}
	
	public Long getConfiguredInitialHeapSize() {
		return configuredInitialHeapSize;
	}
	
	public void setConfiguredInitialHeapSize(Long configuredInitialHeapSize) {
		this.configuredInitialHeapSize = configuredInitialHeapSize;
	}
	
	// returns the first raw string, if any
	public String getRawString() {
		if (this.rawStrings == null || this.rawStrings.size() == 0) {
			return null;
		}
		
		return this.rawStrings.get(0);
	}
	
	/**
	 * Appends rather than replaces, so calling it twice leaves two raw strings and getRawString
	 * still returns the first.
	 */
	public void setRawString(String rawString) {
		this.addRawString(rawString);
	}
	
	public String getNewRatioString() {
		return newRatioString;
	}

	public void setNewRatioString(String newRatioString) {
		this.newRatioString = newRatioString;
	}

	public List<String> getRawStrings() {
		return rawStrings;
	}

	public Map<String, String> getMiscProperties() {
		return miscProperties;
	}

	public void setMiscProperties(Map<String, String> properties) {
		miscProperties = properties;
	}
}
