/*
 * Holds total, used and free amounts for one memory area, plus optional buffer, cache and
 * available figures, and compares instances field by field.
 */
package com.renvalor.ycrash.entity.top;

public class TotalUsedFree{
	
	private double total;
	private double used;
	private double free;
	private double buffCache;
	private double buffers;
	private double availableMem;
	
	/**
	 * The three-value form leaves buffCache, buffers and availableMem at 0.0.
	 */
	public TotalUsedFree(double total, double used, double free) {
		this.total = total;
		this.used = used;
		this.free = free;
	}
	
	public TotalUsedFree(double total, double used, double free, double buffCache, double buffers) {
		// Delegates first so the three shared fields are set in one place; availableMem is still
		// 0.0 and only its setter changes it.
		this(total, used, free);
		this.buffCache = buffCache;
		this.buffers = buffers;
	}	

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public double getUsed() {
		return used;
	}

	public void setUsed(double used) {
		this.used = used;
	}

	public double getFree() {
		return free;
	}

	public void setFree(double free) {
		this.free = free;
	}

	public double getBuffCache() {
		return buffCache;
	}

	public void setBuffCache(double buffCache) {
		this.buffCache = buffCache;
	}

	public double getBuffers() {
		return buffers;
	}

	public void setBuffers(double buffers) {
		this.buffers = buffers;
	}

	public double getAvailableMem() {
		return availableMem;
	}

	public void setAvailableMem(double availableMem) {
		this.availableMem = availableMem;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(availableMem);
		// Folds each 64-bit pattern into 32 bits by xoring its halves, the same scheme
		// Double.hashCode uses, over the same six fields that equals checks.
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(buffCache);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(buffers);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(free);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(total);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(used);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TotalUsedFree other = (TotalUsedFree) obj;
		// Bit-pattern comparison makes NaN equal to NaN and 0.0 unequal to -0.0, so equals agrees
		// with hashCode; two instances built as (8.0, 3.0, 5.0) are equal, while setting only
		// availableMem to 1.0 on one makes them differ.
		if (Double.doubleToLongBits(availableMem) != Double.doubleToLongBits(other.availableMem))
			return false;
		if (Double.doubleToLongBits(buffCache) != Double.doubleToLongBits(other.buffCache))
			return false;
		if (Double.doubleToLongBits(buffers) != Double.doubleToLongBits(other.buffers))
			return false;
		if (Double.doubleToLongBits(free) != Double.doubleToLongBits(other.free))
			return false;
		if (Double.doubleToLongBits(total) != Double.doubleToLongBits(other.total))
			return false;
		if (Double.doubleToLongBits(used) != Double.doubleToLongBits(other.used))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists every field, including those still at their 0.0 default.
		return "TotalUsedFree [total=" + total + ", used=" + used + ", free=" + free + ", buffCache=" + buffCache
				+ ", buffers=" + buffers + ", availableMem=" + availableMem + "]";
	}

}
