/*
 * Stores the class, object and GC-root units parsed from a heap dump, with a map from class id to
 * class name. add merges another HeapDump into this one by appending that dump's unit lists to
 * this dump's lists. getClassName resolves ids only through this instance's own map.
 */
package com.renvalor.heaphero.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @category
 * This Class Contains all objects of the Heap Dump
 * 
 * @topic
 * This class is used for storing the Objects and classes parsed from Heap Dump
 */

public class HeapDump {

	/**
	 * Id-to-name map. It starts with one entry, Integer.MAX_VALUE mapped to "more elements", so
	 * looking up that id returns this label instead of null.
	 */
	private Map<Integer, String> 			classDictionaryInverse;
	private List<ClassUnit>					classUnits;
	private List<ObjectUnit>				objectUnits;
	private List<RootUnit>					rootUnits;
	
	public HeapDump() {
		// ConcurrentHashMap accepts no null keys, so getClassName(null) throws
		// NullPointerException rather than returning null.
		this.classDictionaryInverse = new ConcurrentHashMap<Integer, String>();
		this.classDictionaryInverse.put(Integer.MAX_VALUE, "more elements");
		this.classUnits				= new ArrayList<ClassUnit>();
		this.objectUnits			= new ArrayList<ObjectUnit>();
		this.rootUnits				= new ArrayList<RootUnit>();
	}
	
	/**
	 * Returns null for any id that is not in the map.
	 */
	public String getClassName(final Integer classId) {
		return this.classDictionaryInverse.get(classId);
	}
	
	/**
	 * Only the three unit lists are merged; the other dump's class-name map is not copied, so its
	 * ids resolve here only if this map already holds them.
	 */
	public void add(final HeapDump jobHeapDump) {
		// add to the common unit lists
		this.classUnits.addAll(jobHeapDump.getClassUnits());
		this.objectUnits.addAll(jobHeapDump.getObjectUnits());
		this.rootUnits.addAll(jobHeapDump.getRootUnits());
	}
	
	public void addClassUnit(final ClassUnit classUnit) {
		// A null unit is silently dropped, so the list never gains a null element through this
		// method.
		if(classUnit == null) {
			return;
		}
		this.classUnits.add(classUnit);
	}
	
	public void addObjectUnit(final ObjectUnit objectUnit) {
		if(objectUnit == null) {
			return;
		}

		this.objectUnits.add(objectUnit);
	}
	
	public void addRootUnit(final RootUnit rootUnit) {
		if(rootUnit == null) {
			return;
		}

		this.rootUnits.add(rootUnit);
	}
	
	@Override
	public String toString() {
		return "HeapDump [classUnits=" + this.classUnits.size() + ", objectUnits=" + this.objectUnits.size() + ", rootUnits=" + this.rootUnits.size() + "]";
	}

	public List<ObjectUnit> getObjectUnits() {
		return this.objectUnits;
	}

	public void setObjectUnits(final List<ObjectUnit> objectUnits) {
		this.objectUnits = objectUnits;
	}

	public List<RootUnit> getRootUnits() {
		return this.rootUnits;
	}

	public void setRootUnits(final List<RootUnit> rootUnits) {
		this.rootUnits = rootUnits;
	}

	public Map<Integer, String> getClassDictionaryInverse() {
		return this.classDictionaryInverse;
	}

	public void setClassDictionaryInverse(final Map<Integer, String> classDictionaryInverse) {
		this.classDictionaryInverse = classDictionaryInverse;
	}

	public List<ClassUnit> getClassUnits() {
		return this.classUnits;
	}

	public void setClassUnits(final List<ClassUnit> classUnits) {
		this.classUnits = classUnits;
	}
}
