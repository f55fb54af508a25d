/*
 * Carries five heap areas (young, old, perm, metaspace and total), each as a peak and a plain
 * figure, and keeps every figure twice: as preformatted text and as a float. It also stores the
 * BytesFormatter.Format passed in with them. The class only stores values, through its 21-argument
 * constructor or its setters. It never formats, converts or derives anything, so nothing here
 * keeps a String in step with its float partner, and callers must supply pairs that match.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.reporter.BytesFormatter;

public class FormattedJVMHeapStats {
	/**
	 * Text form of the young peak; its numeric partner is peakYoungGensizeFloat, and the same
	 * naming pairs every String field below with a Float field.
	 */
	private String peakYoungGensize;
	private String youngGensize;
	private String peakOldGensize;
	private String oldGensize;
	private String peakPermGensize;
	private String permGensize;
	private String peakMetaSpacesize;
	private String metaSpacesize;
	private String peakTotalGensize;
	private String totalGensize;
	/**
	 * Kept only as given; no method in this class applies it to the strings or the floats.
	 */
	private BytesFormatter.Format bytesFormat;
	
	/**
	 * Numeric partners of the ten String fields above, in the same order. Being primitives they
	 * can never be null, unlike the text fields, which may be null if a caller passes null.
	 */
	private float peakYoungGensizeFloat;
	private float youngGensizeFloat;
	private float peakOldGensizeFloat;
	private float oldGensizeFloat;
	private float peakPermGensizeFloat;
	private float permGensizeFloat;
	private float peakMetaSpacesizeFloat;
	private float metaSpacesizeFloat;
	private float peakTotalGensizeFloat;
	private float totalGensizeFloat;
	
	/**
	 * All ten strings come first, then the format, then the ten floats in the same sequence.
	 * Swapping two arguments of the same type still compiles, and the figures end up under the
	 * wrong areas. For example, passing oldGensize where peakOldGensize is expected silently
	 * exchanges the old peak and the old plain figure.
	 */
	public FormattedJVMHeapStats(String peakYoungGensize, String youngGensize,
			String peakOldGensize, String oldGensize, String peakPermGensize,
			String permGensize, String peakMetaSpacesize,
			String metaSpacesize, String peakTotalGensize,
			String totalGensize, BytesFormatter.Format bytesFormat, float peakYoungGensizeFloat, float youngGensizeFloat,
			float peakOldGensizeFloat, float oldGensizeFloat,
			float peakPermGensizeFloat, float permGensizeFloat,
			float peakMetaSpacesizeFloat, float metaSpacesizeFloat,
			float peakTotalGensizeFloat, float totalGensizeFloat) {
		super();
		this.peakYoungGensize = peakYoungGensize;
		this.youngGensize = youngGensize;
		this.peakOldGensize = peakOldGensize;
		this.oldGensize = oldGensize;
		this.peakPermGensize = peakPermGensize;
		this.permGensize = permGensize;
		this.peakMetaSpacesize = peakMetaSpacesize;
		this.metaSpacesize = metaSpacesize;
		this.peakTotalGensize = peakTotalGensize;
		this.totalGensize = totalGensize;
		this.bytesFormat = bytesFormat;
		this.peakYoungGensizeFloat = peakYoungGensizeFloat;
		this.youngGensizeFloat = youngGensizeFloat;
		this.peakOldGensizeFloat = peakOldGensizeFloat;
		this.oldGensizeFloat = oldGensizeFloat;
		this.peakPermGensizeFloat = peakPermGensizeFloat;
		this.permGensizeFloat = permGensizeFloat;
		this.peakMetaSpacesizeFloat = peakMetaSpacesizeFloat;
		this.metaSpacesizeFloat = metaSpacesizeFloat;
		this.peakTotalGensizeFloat = peakTotalGensizeFloat;
		this.totalGensizeFloat = totalGensizeFloat;
		
	}
	/**
	 * The String setters below change only the text field; the matching float keeps its old value
	 * until its own setter is called.
	 */
	public String getPeakYoungGensize() {
		return peakYoungGensize;
	}
	public void setPeakYoungGensize(String peakYoungGensize) {
		this.peakYoungGensize = peakYoungGensize;
	}
	public String getYoungGensize() {
		return youngGensize;
	}
	public void setYoungGensize(String youngGensize) {
		this.youngGensize = youngGensize;
	}
	public String getPeakOldGensize() {
		return peakOldGensize;
	}
	public void setPeakOldGensize(String peakOldGensize) {
		this.peakOldGensize = peakOldGensize;
	}
	public String getOldGensize() {
		return oldGensize;
	}
	public void setOldGensize(String oldGensize) {
		this.oldGensize = oldGensize;
	}
	public String getPeakPermGensize() {
		return peakPermGensize;
	}
	public void setPeakPermGensize(String peakPermGensize) {
		this.peakPermGensize = peakPermGensize;
	}
	public String getPermGensize() {
		return permGensize;
	}
	public void setPermGensize(String permGensize) {
		this.permGensize = permGensize;
	}
	public String getPeakMetaSpacesize() {
		return peakMetaSpacesize;
	}
	public void setPeakMetaSpacesize(String peakMetaSpacesize) {
		this.peakMetaSpacesize = peakMetaSpacesize;
	}
	public String getMetaSpacesize() {
		return metaSpacesize;
	}
	public void setMetaSpacesize(String metaSpacesize) {
		this.metaSpacesize = metaSpacesize;
	}
	public String getPeakTotalGensize() {
		return peakTotalGensize;
	}
	public void setPeakTotalGensize(String peakTotalGensize) {
		this.peakTotalGensize = peakTotalGensize;
	}
	public String getTotalGensize() {
		return totalGensize;
	}
	public void setTotalGensize(String totalGensize) {
		this.totalGensize = totalGensize;
	}

	/**
	 * The float accessors work the same way and never touch the String fields.
	 */
	public float getPeakYoungGensizeFloat() {
		return peakYoungGensizeFloat;
	}

	public void setPeakYoungGensizeFloat(float peakYoungGensizeFloat) {
		this.peakYoungGensizeFloat = peakYoungGensizeFloat;
	}

	public float getYoungGensizeFloat() {
		return youngGensizeFloat;
	}

	public void setYoungGensizeFloat(float youngGensizeFloat) {
		this.youngGensizeFloat = youngGensizeFloat;
	}

	public float getPeakOldGensizeFloat() {
		return peakOldGensizeFloat;
	}

	public void setPeakOldGensizeFloat(float peakOldGensizeFloat) {
		this.peakOldGensizeFloat = peakOldGensizeFloat;
	}

	public float getOldGensizeFloat() {
		return oldGensizeFloat;
	}

	public void setOldGensizeFloat(float oldGensizeFloat) {
		this.oldGensizeFloat = oldGensizeFloat;
	}

	public float getPeakPermGensizeFloat() {
		return peakPermGensizeFloat;
	}

	public void setPeakPermGensizeFloat(float peakPermGensizeFloat) {
		this.peakPermGensizeFloat = peakPermGensizeFloat;
	}

	public float getPermGensizeFloat() {
		return permGensizeFloat;
	}

	public void setPermGensizeFloat(float permGensizeFloat) {
		this.permGensizeFloat = permGensizeFloat;
	}

	public float getPeakMetaSpacesizeFloat() {
		return peakMetaSpacesizeFloat;
	}

	public void setPeakMetaSpacesizeFloat(float peakMetaSpacesizeFloat) {
		this.peakMetaSpacesizeFloat = peakMetaSpacesizeFloat;
	}

	public float getMetaSpacesizeFloat() {
		return metaSpacesizeFloat;
	}

	public void setMetaSpacesizeFloat(float metaSpacesizeFloat) {
		this.metaSpacesizeFloat = metaSpacesizeFloat;
	}

	public float getPeakTotalGensizeFloat() {
		return peakTotalGensizeFloat;
	}

	public void setPeakTotalGensizeFloat(float peakTotalGensizeFloat) {
		this.peakTotalGensizeFloat = peakTotalGensizeFloat;
	}

	public float getTotalGensizeFloat() {
		return totalGensizeFloat;
	}

	public void setTotalGensizeFloat(float totalGensizeFloat) {
		this.totalGensizeFloat = totalGensizeFloat;
	}

	/**
	 * Returns whatever the constructor or the last setBytesFormat stored, including null if null
	 * was passed.
	 */
	public BytesFormatter.Format getBytesFormat() {
		return bytesFormat;
	}

	public void setBytesFormat(BytesFormatter.Format bytesFormat) {
		this.bytesFormat = bytesFormat;
	}

}
