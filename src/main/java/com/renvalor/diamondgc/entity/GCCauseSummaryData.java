/*
 * Pairs a list of GCCauseDisplayData rows with one separate GCCauseDisplayData stored as the total
 * row. Both start null and are only stored and returned as given; nothing links the total to the
 * list.
 */
package com.renvalor.diamondgc.entity;

import java.util.List;

public class GCCauseSummaryData {
	private List<GCCauseDisplayData> gcCauseDisplayDatas;
	private GCCauseDisplayData gcCauseDisplayTotalData;

	public List<GCCauseDisplayData> getGcCauseDisplayDatas() {
		return gcCauseDisplayDatas;
	}

	public void setGcCauseDisplayDatas(
			List<GCCauseDisplayData> gcCauseDisplayDatas) {
		this.gcCauseDisplayDatas = gcCauseDisplayDatas;
	}

	public GCCauseDisplayData getGcCauseDisplayTotalData() {
		return gcCauseDisplayTotalData;
	}

	public void setGcCauseDisplayTotalData(
			GCCauseDisplayData gcCauseDisplayTotalData) {
		this.gcCauseDisplayTotalData = gcCauseDisplayTotalData;
	}
	
	
	
}
