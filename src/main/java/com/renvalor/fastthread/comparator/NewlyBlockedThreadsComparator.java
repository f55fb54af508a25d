package com.renvalor.fastthread.comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds only a logger and no analysis of its own.
 */
public abstract class NewlyBlockedThreadsComparator extends BaseFastThreadComparator {

    protected static final Logger s_logger = LogManager.getLogger(NewlyBlockedThreadsComparator.class);

}
