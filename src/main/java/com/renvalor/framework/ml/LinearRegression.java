package com.renvalor.framework.ml;

/**
 * The fitted line of an acute memory leak check (held by AcuteMemoryLeakStats). Nothing in the
 * program fits or reads one yet, so it has no members.
 */
public class LinearRegression {
}
