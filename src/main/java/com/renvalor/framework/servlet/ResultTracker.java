/*
 * Declares an empty class with no fields or methods.
 */
package com.renvalor.framework.servlet;

public class ResultTracker {
}
