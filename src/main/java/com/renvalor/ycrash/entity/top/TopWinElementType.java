package com.renvalor.ycrash.entity.top;

import org.apache.commons.lang3.StringUtils;

/**
 * isUnit is true only for the four memory columns npm, pm, ws and vm.
 */
public enum TopWinElementType {
	
	/* Column headers of the Windows process table output:
	 * handles, npm, pm, ws, vm, cpu, id, si, processName */
	
	handles(false),
	npm(true),
	pm(true),
	ws(true),
	vm(true),
	cpu(false),
	id(false),
	si(false),
	processName(false);
	
	private boolean isUnit;
	
	private TopWinElementType(boolean isUnit) {
		this.isUnit=isUnit;
	}
	
	public boolean isUnit() {
		return this.isUnit;
	}
	
	// first element whose name occurs in the token, ignoring case
	public static TopWinElementType findMatchingElement(String token) {
		// Substring match in declaration order, so order matters. "NPM(K)" contains both npm and
		// pm, and resolves to npm only because npm comes first. A null token matches nothing.
		for(TopWinElementType elementType : values()) {
			if(StringUtils.containsIgnoreCase(token, elementType.name())) {
				return elementType;
			}
		}
		return null;
	}
}
