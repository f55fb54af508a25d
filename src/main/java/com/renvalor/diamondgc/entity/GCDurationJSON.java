/*
 * Holds two strings for GC duration output, table contents and graph contents; the empty
 * constructor and setters allow filling it field by field.
 */
package com.renvalor.diamondgc.entity;

public class GCDurationJSON {

    private String tableContents;
    private String graphContents;

    public GCDurationJSON() {
    }

    public GCDurationJSON(String tableContents, String graphContents) {
	this.tableContents = tableContents;
	this.graphContents = graphContents;
    }

    public String getTableContents() {
	return tableContents;
    }

    public void setTableContents(String tableContents) {
	this.tableContents = tableContents;
    }

    public String getGraphContents() {
	return graphContents;
    }

    public void setGraphContents(String graphContents) {
	this.graphContents = graphContents;
    }
}
