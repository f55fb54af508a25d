/*
 * Holds the parsed lines of one access log in a list that starts empty; addLogLine appends to it,
 * and setAccessData replaces it.
 */
package com.renvalor.ycrash.entity.accesslog;

import java.util.ArrayList;
import java.util.List;

public class AccessLog {
    private List<AccessLogLine> logLines = new ArrayList<>();

    public List<AccessLogLine> getAccessData() {
        return logLines;
    }

    public void setAccessData(List<AccessLogLine> accessData) {
        this.logLines = accessData;
    }

    public void addLogLine(AccessLogLine line) {
        logLines.add(line);
    }
}
