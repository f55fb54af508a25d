/*
 * Declares an empty parser class with no fields or methods.
 */
package com.renvalor.diamondgc.parser;

public class CMSFullGCEventParser {
}
