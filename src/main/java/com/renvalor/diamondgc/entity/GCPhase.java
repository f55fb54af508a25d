/*
 * A collection phase that exposes its label and whether it stops the world.
 */
package com.renvalor.diamondgc.entity;

public interface GCPhase {
	
	String getDisplayText();
	
	boolean isSTWPhase();

}
