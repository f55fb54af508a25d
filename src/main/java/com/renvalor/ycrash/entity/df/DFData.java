/*
 * Describes one disk usage entry for a file system. It holds used and available amounts, a total
 * kept both as text and as a raw float, the mount point, and a list of report item numbers tied to
 * the entry. Equality and hashing cover all seven fields, so two entries match only when every
 * field matches.
 */
package com.renvalor.ycrash.entity.df;

import java.util.ArrayList;
import java.util.List;

public class DFData {

	private String fileSystem;
	private float used;
	private float available;
	/**
	 * total is kept as text and rawTotal as a number; they are set separately, and nothing here
	 * keeps them in step.
	 */
	private String total;
	private float rawTotal;
	private String mountedOn;
	
	/**
	 * Stays null until addRCAReportItem or setRcaReportItems runs.
	 */
	private List<Integer> rcaReportItems;
	
	public DFData() {
		
	}
	/**
	 * Leaves rawTotal at 0.0f, so an entry built this way is not equal to an otherwise identical
	 * entry that has a nonzero raw total.
	 */
	public DFData(String fileSystem, float used, float available, String total, String mountedOn) {
		this.fileSystem = fileSystem;
		this.used = used;
		this.available = available;
		this.total = total;
		this.mountedOn = mountedOn;
	}
	public DFData(String fileSystem, float used, float available, float rawTotal, String total, String mountedOn) {
		this.fileSystem = fileSystem;
		this.used = used;
		this.available = available;
		this.rawTotal = rawTotal;
		this.total = total;
		this.mountedOn = mountedOn;
	}
	/**
	 * Sets only the file system; the numbers stay 0.0f and the other strings stay null.
	 */
	public DFData(String fileSystem) {
		this.fileSystem = fileSystem;
	}
	/**
	 * Leaves fileSystem null.
	 */
	public DFData(float used, float available, String total, String mountedOn) {
		this.used = used;
		this.available = available;
		this.total = total;
		this.mountedOn = mountedOn;
	}
	
	/**
	 * Appends in call order and keeps duplicates: adding 3 twice gives [3, 3].
	 */
	public void addRCAReportItem(Integer itemNumber) {
		if(rcaReportItems == null) {
			rcaReportItems = new ArrayList<Integer>();
		}
		rcaReportItems.add(itemNumber);
	}

	@Override
	public String toString() {
		return "DFData [fileSystem=" + fileSystem + ", used=" + used + ", available=" + available + ", total="
				+ total + ", rawTotal=" + rawTotal + ", mountedOn=" + mountedOn + ", rcaReportItems=" + rcaReportItems
				+ "]";
	}
	
	/**
	 * Combines the fields in a fixed order with multiplier 31, counting null as 0, and int
	 * overflow simply wraps. Every field is mutable, so changing one while the object sits in a
	 * hash-based collection makes it unfindable there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(available);
		result = prime * result + ((fileSystem == null) ? 0 : fileSystem.hashCode());
		result = prime * result + ((mountedOn == null) ? 0 : mountedOn.hashCode());
		result = prime * result + Float.floatToIntBits(rawTotal);
		result = prime * result + ((rcaReportItems == null) ? 0 : rcaReportItems.hashCode());
		result = prime * result + ((total == null) ? 0 : total.hashCode());
		result = prime * result + Float.floatToIntBits(used);
		return result;
	}
	
	/**
	 * Requires exactly the same class, so a subclass instance never equals a DFData. Floats are
	 * compared by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ. A null item list
	 * never equals an empty one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DFData other = (DFData) obj;
		if (Float.floatToIntBits(available) != Float.floatToIntBits(other.available))
			return false;
		if (fileSystem == null) {
			if (other.fileSystem != null)
				return false;
		} else if (!fileSystem.equals(other.fileSystem))
			return false;
		if (mountedOn == null) {
			if (other.mountedOn != null)
				return false;
		} else if (!mountedOn.equals(other.mountedOn))
			return false;
		if (Float.floatToIntBits(rawTotal) != Float.floatToIntBits(other.rawTotal))
			return false;
		if (rcaReportItems == null) {
			if (other.rcaReportItems != null)
				return false;
		} else if (!rcaReportItems.equals(other.rcaReportItems))
			return false;
		if (total == null) {
			if (other.total != null)
				return false;
		} else if (!total.equals(other.total))
			return false;
		if (Float.floatToIntBits(used) != Float.floatToIntBits(other.used))
			return false;
		return true;
	}
	
	public String getFileSystem() {
		return fileSystem;
	}
	public void setFileSystem(String fileSystem) {
		this.fileSystem = fileSystem;
	}
	public float getUsed() {
		return used;
	}
	public void setUsed(float used) {
		this.used = used;
	}
	public float getAvailable() {
		return available;
	}
	public void setAvailable(float available) {
		this.available = available;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
	public String getMountedOn() {
		return mountedOn;
	}
	public void setMountedOn(String mountedOn) {
		this.mountedOn = mountedOn;
	}
	public float getRawTotal() {
		return rawTotal;
	}
	public void setRawTotal(float rawTotal) {
		this.rawTotal = rawTotal;
	}
	public List<Integer> getRcaReportItems() {
		return rcaReportItems;
	}
	public void setRcaReportItems(List<Integer> rcaReportItems) {
		this.rcaReportItems = rcaReportItems;
	}
	
}
