/*
 * Bundles four pool objects, each wrapping a single MemoryStats usage, so a caller reaches a
 * pool's figures through two getters, for example getPsOldGen().getUsage(). Each field stays null
 * until its setter runs.
 */
package com.renvalor.framework.entity;

public class MemoryPool {
	private MetaSpace metaSpace;

	private PSEdenSpace psEdenSpace;

	private PSOldGen psOldGen;

	private PSSurvivorSpace psSurvivorSpace;

	public MetaSpace getMetaSpace() {
		return this.metaSpace;
	}

	public void setMetaSpace(MetaSpace metaSpace) {
		this.metaSpace = metaSpace;
	}

	public PSEdenSpace getPsEdenSpace() {
		return this.psEdenSpace;
	}

	public void setPsEdenSpace(PSEdenSpace psEdenSpace) {
		this.psEdenSpace = psEdenSpace;
	}

	public PSOldGen getPsOldGen() {
		return this.psOldGen;
	}

	public void setPsOldGen(PSOldGen psOldGen) {
		this.psOldGen = psOldGen;
	}

	public PSSurvivorSpace getPsSurvivorSpace() {
		return this.psSurvivorSpace;
	}

	public void setPsSurvivorSpace(PSSurvivorSpace psSurvivorSpace) {
		this.psSurvivorSpace = psSurvivorSpace;
	}
}
