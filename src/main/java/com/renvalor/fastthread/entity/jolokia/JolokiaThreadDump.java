/*
 * Gson's entry type for a Jolokia dump; threads stays null when the key is missing.
 */
package com.renvalor.fastthread.entity.jolokia;

/**
 * Gson root of a Jolokia thread dump: {"threads" : [ ... ]}.
 */
public class JolokiaThreadDump {

    private JolokiaThread[] threads;

    public JolokiaThread[] getThreads() {
        return threads;
    }

    public void setThreads(JolokiaThread[] threads) {
        this.threads = threads;
    }
}
