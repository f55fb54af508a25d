/*
 * Contract for turning raw top-style output lines into TopData snapshots.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

public interface TopParser {
    List<TopData> parse(List<String> content);
}
