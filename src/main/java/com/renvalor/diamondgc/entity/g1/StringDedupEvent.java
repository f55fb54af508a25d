/*
 * Wraps one StringDedupDetail holding totals. The constructor creates it, so the getter returns
 * non-null unless the setter later replaces it.
 */
package com.renvalor.diamondgc.entity.g1;

public class StringDedupEvent {
	
	private StringDedupDetail totalExecDetail;

	public StringDedupEvent() {
		super();
		this.totalExecDetail = new StringDedupDetail();
	}

	public StringDedupDetail getTotalExecDetail() {
		return totalExecDetail;
	}

	public void setTotalExecDetail(StringDedupDetail totalExecDetail) {
		this.totalExecDetail = totalExecDetail;
	}
	
	

}
