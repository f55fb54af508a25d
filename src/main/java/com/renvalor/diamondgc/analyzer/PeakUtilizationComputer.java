/*
 * Analyzer whose doAnalyze returns null for any log and request, and which holds no state.
 */
package com.renvalor.diamondgc.analyzer;

import com.renvalor.diamondgc.entity.GCLog;

import javax.servlet.http.HttpServletRequest;

public class PeakUtilizationComputer  extends BaseDiamondGCAnalyzer {

	public PeakUtilizationComputer() {
		
	}
	
	@Override
	public Object doAnalyze(GCLog gcLog4j, HttpServletRequest request) {
		return null;
	}
}
