/*
 * A plain bean whose fields make up the body of a successful analysis answer. APIResponseBuilder
 * fills it, and either Gson serialises the fields or org.json reads the getters for XML, so these
 * names become the JSON keys and XML elements.
 */
package com.renvalor.diamondgc.api.pojo;

import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.framework.api.pojo.Problem;

import java.util.List;

/**
 * The GC API's answer to an analysed log: the KPIs, the heap sizes, the totals, the problems found
 * and the graph images, next to the report links of BaseJSONResponse.
 */
public class GCEasyJSONResponse extends BaseJSONResponse {

	private KPI gcKPI;
	private JVMHeapSize jvmHeapSize;
	private GCStatistics gcStatistics;
	private Graphs graphs;
	/**
	 * Left null when no problem was found, so the element is omitted.
	 */
	private List<Problem> problem;

	public KPI getGcKPI() {
		return gcKPI;
	}

	public void setGcKPI(KPI gcKPI) {
		this.gcKPI = gcKPI;
	}

	public JVMHeapSize getJvmHeapSize() {
		return jvmHeapSize;
	}

	public void setJvmHeapSize(JVMHeapSize jvmHeapSize) {
		this.jvmHeapSize = jvmHeapSize;
	}

	public GCStatistics getGcStatistics() {
		return gcStatistics;
	}

	public void setGcStatistics(GCStatistics gcStatistics) {
		this.gcStatistics = gcStatistics;
	}

	public Graphs getGraphs() {
		return graphs;
	}

	public void setGraphs(Graphs graphs) {
		this.graphs = graphs;
	}

	public List<Problem> getProblem() {
		return problem;
	}

	public void setProblem(List<Problem> problem) {
		this.problem = problem;
	}
}
