/*
 * One node of a reference tree shown in the report. It carries the object type, problem text, the
 * first node and the rest of the chain, preformatted size and percentage text, and raw rows. Child
 * nodes nest through childRefChains, and the two flags record whether the root or a child is
 * unreachable.
 */
package com.renvalor.heaphero.entity;

import java.util.ArrayList;
import java.util.List;

public class ReferenceChain {
	public String 					objectType;
	public String 					problemText;
	public String 					referenceTreeFirstNode;
	public List<String> 			referenceTree;
	public String 					size;
	public String 					percentage;
	public List<String[]> 			actualData;
	/**
	 * Null until the first addChildRefChain call, so readers must handle null as meaning no
	 * children.
	 */
	public List<ReferenceChain>		childRefChains;
	public boolean					isRootUnreachable;
	public boolean					isChildUnreachable;
	
	public ReferenceChain(final String objectType, final String problemText, final String referenceTreeFirstNode, final List<String> referenceTree, final String size,
			final String percentage, final List<String[]> actualData) {
		this.objectType 			= objectType;
		this.problemText			= problemText;
		this.referenceTreeFirstNode = referenceTreeFirstNode;
		this.referenceTree 			= referenceTree;
		this.size					= size;
		this.percentage				= percentage;
		this.actualData 			= actualData;
	}
	
	public void addChildRefChain(final ReferenceChain childRefChain) {
		// Creates the list lazily, on the first child only.
		if(this.childRefChains == null) {
			this.childRefChains = new ArrayList<ReferenceChain>();
		}
		
		this.childRefChains.add(childRefChain);
	}
}
