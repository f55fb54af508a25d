/*
 * An immutable pairing of a header column type with its BytesFormatter unit, so the parser knows
 * what unit a value read under that column is in.
 */
package com.renvalor.ycrash.entity.top;

import com.renvalor.diamondgc.reporter.BytesFormatter;

/**
 * One column of the Windows process table header, with the unit its values are in (null for
 * columns without a unit).
 */
public class TopWinElement {

	private TopWinElementType elementType;
	private BytesFormatter.Format unit;

	public TopWinElement(TopWinElementType elementType, BytesFormatter.Format unit) {
		this.elementType = elementType;
		this.unit = unit;
	}

	public TopWinElementType getElementType() {
		return elementType;
	}

	public BytesFormatter.Format getUnit() {
		return unit;
	}
}
