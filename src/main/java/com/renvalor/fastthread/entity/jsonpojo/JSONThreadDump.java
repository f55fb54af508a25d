/*
 * Top-level object Gson fills from a JSON thread dump; threads holds one JSONThread per entry and
 * stays null if the key is missing.
 */
package com.renvalor.fastthread.entity.jsonpojo;

public class JSONThreadDump {

    private JSONThread[] threads;

    public JSONThread[] getThreads() {
        return threads;
    }

    public void setThreads(JSONThread[] threads) {
        this.threads = threads;
    }

    @Override
    public String toString() {
        return "ClassPojo [threads = " + threads + "]";
    }
}
