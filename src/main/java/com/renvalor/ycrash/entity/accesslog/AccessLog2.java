/*
 * Collects AccessLogLine2 records in a list that starts empty; the getter returns that same list,
 * so callers' changes show up here.
 */
package com.renvalor.ycrash.entity.accesslog;

import java.util.ArrayList;
import java.util.List;

public class AccessLog2 {
    private List<AccessLogLine2> logLines = new ArrayList<>();

    public List<AccessLogLine2> getLogLines() {
        return logLines;
    }

    public void setLogLines(List<AccessLogLine2> accessData) {
        this.logLines = accessData;
    }

    public void addLogLine(AccessLogLine2 line) {
        logLines.add(line);
    }
}
