/*
 * Holds kernel parameters grouped by KernelParser.KernelParameterType, each mapped to a list of
 * Pair entries. The map starts empty and setMap replaces it.
 */
package com.renvalor.ycrash.entity;

import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.ycrash.parser.KernelParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KernelData {
	private Map<KernelParser.KernelParameterType, List<Pair>> map = new HashMap<>();

	public Map<KernelParser.KernelParameterType, List<Pair>> getMap() {
		return map;
	}

	public void setMap(Map<KernelParser.KernelParameterType, List<Pair>> map) {
		this.map = map;
	}

}
