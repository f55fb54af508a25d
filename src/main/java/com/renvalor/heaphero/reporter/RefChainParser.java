/*
 * Turns heap-analysis summary text, plus an optional HTML object tree, into ReferenceChain
 * objects. parseRefChain is the entry point. It parses the tree once with Jsoup and asks
 * ObjectTreeUnreachableParser whether the root or a child is unreachable. It then builds a parent
 * chain through parseVanillaRefChain and adds one child chain per unreachable subtree.
 * parseDuplicateSummaryText reads a separate duplicate-strings summary format, and
 * buildProblemText renders the problem part of a summary as HTML; parse failures are logged and
 * give null.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class RefChainParser {

	protected static final Logger s_logger =  LogManager.getLogger(LargeClassesHTMLBuilder.class);
	
	public static final String SPACE_BRACE 			= " (";
	public static final String PERCENTAGE_BRACE_QUOTE = "%), ";
	public static final int BRACE_QUOTE_LEN 		= PERCENTAGE_BRACE_QUOTE.length();
	public static final int SPACE_BRACE_LEN = SPACE_BRACE.length();
	public static final String SPACE_SLASH_SPACE = " / ";
	public static final String DUP_STRINGS_BRACE = " dup strings (";
	public static final int DUP_STRINGS_BRACE_LEN = DUP_STRINGS_BRACE.length();
	public static final String UNIQUE = " unique),";
	
	public static final String UNREACHABLE_OBJECT = "Unreachable (garbage) objects";

	/**
	 * Fields are cut between fixed delimiters found with indexOf. For example, text shaped like
	 * "12MB (5.1%), 300 / x dup strings (40 unique)," gives size "12MB", percentage "5.1", 300
	 * duplicates and 40 unique. A missing delimiter makes indexOf return -1 and substring throw,
	 * and the catch turns that into null.
	 */
	public static ReferenceChain parseDuplicateSummaryText(String summaryText, String objTree, List<String []> actualData) {
		try {
			int sizeEndIndex 		= summaryText.indexOf(SPACE_BRACE);
			String size 	 			= summaryText.substring(0, sizeEndIndex);

			int percentageEndIndex 	= summaryText.indexOf(PERCENTAGE_BRACE_QUOTE);
			String percentage 		= summaryText.substring(sizeEndIndex + SPACE_BRACE_LEN, percentageEndIndex);

			int duplicateStringEndIndex 	= summaryText.indexOf(SPACE_SLASH_SPACE);
			String duplicateStrings 	 	= summaryText.substring(percentageEndIndex+ BRACE_QUOTE_LEN, duplicateStringEndIndex);
			int duplicateStringsCount 		= Integer.valueOf(duplicateStrings);

			int uniqueStringsStartIndex 	= summaryText.indexOf(DUP_STRINGS_BRACE);
			int uniqueStringsEndIndex 		= summaryText.indexOf(UNIQUE);
			String uniqueStrings 	 	= summaryText.substring(uniqueStringsStartIndex + DUP_STRINGS_BRACE_LEN, uniqueStringsEndIndex);
			int uniqueStringsCount 		= Integer.valueOf(uniqueStrings);
			// Equal counts mean every string is unique, so there is no duplication to report and
			// no chain is built.
			if (uniqueStringsCount == duplicateStringsCount) {
				return null;
			}

			ObjectTreeParser objectTreeParser = new ObjectTreeParser(objTree);
			// The summary element fills both the first slot, which parseVanillaRefChain fills with
			// the type, and the third slot; the problem text is null.
			ReferenceChain referenceChain = new ReferenceChain(objectTreeParser.getSummaryElement(), null, 
					objectTreeParser.getSummaryElement(), objectTreeParser.getObjectTree(), size, percentage, actualData);
			return referenceChain;
		} catch (Exception e) {
			s_logger.error("Faile to duplicateSummaryparseText: " + summaryText + ", because of: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * A null objectTree skips the unreachable checks and gives a vanilla chain with no tree. Root
	 * unreachability is tested first, so a tree that reports both cases is handled as
	 * root-unreachable.
	 */
	public static ReferenceChain parseRefChain(String text, String objectTree, List<String []> actualData) {
		Document doc = null;
		if (objectTree != null) {
			long start = System.currentTimeMillis();
			doc = Jsoup.parse(objectTree);
			s_logger.error("Jsoup parsing took: " + (System.currentTimeMillis() - start));
		
			ObjectTreeUnreachableParser unreachableParser = new ObjectTreeUnreachableParser(doc);
			if (unreachableParser.isRootUnreachable()) {
				return parseUnreachableRefChain(text, unreachableParser, actualData);
				
			} else if (unreachableParser.isChildUnreachable()) {
				return parseReachableUnreachableRefChain(text, objectTree, unreachableParser, actualData);
				
			}
		}
		return parseVanillaRefChain(text, doc, actualData);
	}

	/**
	 * Expects at least three parts separated by ": ". For "12MB (5.1%): T: d" the first part gives
	 * size "12MB" and, dropping its last character, percentage "5.1%"; T becomes the type and d
	 * goes to buildProblemText. Fewer parts throw inside the try and give null.
	 */
	public static ReferenceChain parseVanillaRefChain(String text, Element objectTree, List<String []> actualData) {
		try {
			String elements[] = text.split(": ");
			int sizeEndIndex = text.indexOf(SPACE_BRACE);
			String size 		= elements[0].substring(0, sizeEndIndex);
			String percentage = elements[0].substring(sizeEndIndex + SPACE_BRACE_LEN, elements[0].length()-1);
			String type = elements[1];

			String problemText = buildProblemText(type, elements[2]);

			ObjectTreeParser parser = new ObjectTreeParser(objectTree);

			ReferenceChain referenceChain = new ReferenceChain(type, problemText, 
					parser.getSummaryElement(), parser.getObjectTree(), size, percentage, actualData);
			return referenceChain;

		} catch (Exception e) {
			s_logger.error("Failed to parse Summary : " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	private static ReferenceChain parseUnreachableRefChain(String text, ObjectTreeUnreachableParser unreachableParser, List<String []> actualData) {
		// The parent gets no tree and no actual data, and only the child chains receive
		// actualData. A parent that fails to parse aborts the whole chain.
		ReferenceChain parentRefChain = parseVanillaRefChain(text, null, null);
		if (parentRefChain == null) {
			return null;
		}
		parentRefChain.referenceTreeFirstNode = UNREACHABLE_OBJECT;
		parentRefChain.isRootUnreachable = Boolean.TRUE;

		List<String> summaries = unreachableParser.summaries(); 
		List<Element> objectTrees = unreachableParser.objectTrees();
		// Summaries and trees are paired by position, so summaries needs at least as many entries
		// as there are trees. The counter advances before the null check, so a child that fails to
		// parse does not shift the pairing.
		int counter = 0;
		for (Element element : objectTrees) {
			ReferenceChain childRefChain = parseVanillaRefChain(summaries.get(counter), element, actualData);
			counter++;
			if (childRefChain != null)
			parentRefChain.addChildRefChain(childRefChain);
		}

		return parentRefChain;
	}

	private static ReferenceChain parseReachableUnreachableRefChain(String text, String objectTree, 
			ObjectTreeUnreachableParser unreachableParser, List<String []> actualData) {

		String topTree = null;
		// The parent's own tree is the raw markup before the first "<div>", parsed again on its
		// own. Without a "<div>", the parent gets no tree.
		int endIndex = objectTree.indexOf("<div>");
		if (endIndex != -1) {
			topTree = objectTree.substring(0, endIndex);

		} 
		ReferenceChain parentRefChain = parseVanillaRefChain(text, topTree != null ? org.jsoup.Jsoup.parse(topTree) : null, null);
		if (parentRefChain == null) {
			return null;
		}
		parentRefChain.isChildUnreachable = Boolean.TRUE;

		List<String> summaries = unreachableParser.summaries(); 
		List<Element> objectTrees = unreachableParser.objectTrees();
		int counter = 0;
		for (Element element : objectTrees) {
			ReferenceChain childRefChain = parseVanillaRefChain(summaries.get(counter), element, actualData);
			counter++;
			if (childRefChain != null)
			parentRefChain.addChildRefChain(childRefChain);
		}

		return parentRefChain;
	}

	/**
	 * Splits on ", " and reads the space-separated tokens at positions 2 and 4 of each part.
	 * Several parts give a type heading plus one list item per part, and a single part gives one
	 * sentence. Any exception, such as a part with too few tokens in the list case, gives null.
	 */
	public static String buildProblemText(String type, String problemDesc) {
		try {
			String problemTexts[] = problemDesc.split(", ");
			StringBuilder builder = new StringBuilder();
			if (problemTexts.length > 1) {
				builder.append(type + ": <br/><ul>");
				for (String problemText: problemTexts) {
					String arrTokens[] = problemText.split(" ");
					builder.append("<li>").append(arrTokens[2]).append(" are ").
					append(OnewayReferenceChainHTMLBuilder.toDetailedSummaryString(arrTokens[4]))
					.append("</li>");
				}
				builder.append("</ul>");
				return builder.toString();
			} else {
				// only one problemText
				String problemElements[] = problemTexts[0].split(" ");
				if (!problemElements[2].equals("100%")) {
					// a 100% share is left out of the text
					builder.append(problemElements[2]).append(" of ");
				}
				// This returns null even when the share prefix has already been added to the
				// builder.
				if (problemElements.length < 5) {
					return null;
				}
				return builder.append(type).append(" contains ").append(OnewayReferenceChainHTMLBuilder.toDetailedSummaryString(problemElements[4])).toString();
			}
		} catch (Exception e) {
			s_logger.error("Failed to buildProblemText: " + ExceptionUtil.getDetails(e));
			return null;
		} 
	}
}
