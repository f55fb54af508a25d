package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JPrimitiveArray;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
import com.renvalor.heaphero.superpower.stats.DupStringStats;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Finds String objects with equal values. A value's first instance is kept only as hash to
 * object-table index in candidateStrings; it moves to dupAndSuspiciousStrings, keyed by value,
 * once another string with the same hash shows up. Each distinct value lives in exactly one of the
 * two maps.
 */
class DupStringFinder {
	private final Heap heap;
	private final int stringInstShallowSize;
	private final StringReader stringReader;
	private final Map<String, UniqueString> dupAndSuspiciousStrings;
	private final Int2IntOpenHashMap candidateStrings;

	private int nTotalStrings; //may be incorrect for multi-threading - it is used only for display and diagnostic purposes
	private int nBackingCharArrays; //may be incorrect for multi-threading - it is used only for display and diagnostic purposes
	private int currentId = 1; //may be incorrect for multi-threading but ensure it is > 0

	DupStringFinder(Heap heap) {
		this.heap = heap;
		this.stringInstShallowSize = heap.javaLangStringClass.instanceSize;
		this.stringReader = heap.stringReader;
		this.dupAndSuspiciousStrings = new Object2ObjectOpenHashMap<>((int)(heap.totalNumObjects/128L));
		this.candidateStrings = new Int2IntOpenHashMap((int)(heap.totalNumObjects/128L)); // Initial capacity assumes roughly 1/128th of all heap objects are strings
		// 0 is the "no candidate for this hash" result tested in add(), which is why internal ids
		// start at 1.
		this.candidateStrings.defaultReturnValue(0); //to be safe
	}

	void add(JObject strObj) {
		nTotalStrings++;
		StringReader.JString jString = stringReader.readJString(strObj);
		if (jString == null || jString.value == null) {
			return;
		}
		JPrimitiveArray backingArr = jString.backingArr;
		// Must be read before recordBackingArr marks it. The flag lets a backing array shared by
		// several strings be counted only once.
		boolean backingArrNotSeenBefore = !backingArr.isVisitedAsImpl();
		String strVal = jString.value;
		int hash = strVal.hashCode();
		int idxInObjTable = candidateStrings.get(hash);
		if (idxInObjTable == 0) {
			//not seen earlier
			UniqueString uniqStr = dupAndSuspiciousStrings.get(strVal);
			if (uniqStr == null) {
				// A later equal string copies this id, so all instances of a value share one
				// internal id.
				strObj.setInternalId(currentId++);
				candidateStrings.put(hash, strObj.idxInObjTable);
			} else {
				//already in the dup list
				uniqStr.nInstances++;
				strObj.setInternalId(uniqStr.uniqueId);
			}
			if (backingArrNotSeenBefore) {
				// On a first occurrence the array is only marked and counted. Its size is
				// attributed when the duplicate arrives.
				recordBackingArr(backingArr, uniqStr, strVal); //uniqStr is null if this is the first occurrence of the string
			}
		} else {
			//saw earlier
			candidateStrings.remove(hash);
			JObject oldStrObj = (JObject)heap.getObjectForObjTableIdx(idxInObjTable);
			StringReader.JString oldJString = stringReader.readJString(oldStrObj);
			if (strVal.equals(oldJString.value)) {
				//duplicate
				int internalId = oldStrObj.getInternalId();
				strObj.setInternalId(internalId);
				UniqueString uniqStr = new UniqueString(internalId, idxInObjTable);
				uniqStr.nInstances = 2;
				dupAndSuspiciousStrings.put(strVal, uniqStr);
				JPrimitiveArray prevBackingArr = oldJString.backingArr;
				// The earlier string's array was not attributed while it was only a candidate, so
				// it is added here.
				uniqStr.nBackingArrs++;	//count the previous string's backing array
				// Example: a 10-element char array behind a 4-char string with element size 2
				// counts 8. If the lengths are equal, the array's whole getSize() counts.
				long lenToCount = (prevBackingArr.length==strVal.length()) ? prevBackingArr.getSize()
						: prevBackingArr.elementSize()*strVal.length(); //count the whole backing array only if the string uses all of it
				uniqStr.totalBackingArrSize += lenToCount;
				if (backingArrNotSeenBefore) {
					recordBackingArr(backingArr, uniqStr, strVal);
				}
			} else {
				//different strings with the same hash code
				UniqueString uniqStrOld = new UniqueString(oldStrObj.getInternalId(), oldStrObj.idxInObjTable);
				// Same hash but a different value, so both values go to the value map. The old one
				// starts at one instance.
				uniqStrOld.nInstances++;
				dupAndSuspiciousStrings.put(oldJString.value, uniqStrOld);
				JPrimitiveArray prevBackingArr = oldJString.backingArr;
				if (prevBackingArr.isVisitedAsImpl()) { //marked when the old string arrived; it was not attributed while a candidate
					uniqStrOld.nBackingArrs++;
					long lenToCount = (prevBackingArr.length==oldJString.value.length()) ? prevBackingArr.getSize()
							: prevBackingArr.elementSize()*oldJString.value.length(); //count the whole backing array only if the string uses all of it
					uniqStrOld.totalBackingArrSize += lenToCount;
				} 

				//now lets see if new string is already in the dup list
				UniqueString uniqStrNew = dupAndSuspiciousStrings.get(strVal);
				if (uniqStrNew == null) {
					int internalId = currentId++;
					strObj.setInternalId(internalId);
					uniqStrNew = new UniqueString(internalId, strObj.idxInObjTable);
					dupAndSuspiciousStrings.put(strVal, uniqStrNew);
				}
				// A new entry goes from 0 to 1. An existing one gains this instance.
				uniqStrNew.nInstances++;
				if (backingArrNotSeenBefore) {
					recordBackingArr(backingArr, uniqStrNew, strVal);
				}
			}
		}
	}

	private void recordBackingArr(JPrimitiveArray backingArr, UniqueString uniqStr, String strVal) {
		backingArr.setVisitedAsImpl();
		nBackingCharArrays++;
		if (uniqStr != null) { //basically a dup string
			uniqStr.nBackingArrs++;
			//count the whole backing array only if the string uses all of it
			long lenToCount = (backingArr.length==strVal.length()) ? backingArr.getSize() : backingArr.elementSize()*strVal.length();
			uniqStr.totalBackingArrSize += lenToCount;
		}
	}

	static class UniqueString {
		final int uniqueId;
		final int idxInObjTable;
		int nInstances;
		int nBackingArrs;
		long totalBackingArrSize;

		UniqueString(int uniqueId, int idxInObjTable) {
			this.uniqueId = uniqueId;
			this.idxInObjTable = idxInObjTable;
		}

		@Override
		public String toString() {
			return "uniqueId = " + uniqueId + ", nInstances = " + nInstances + ", nBackingArrs = " + nBackingArrs;
		}
	}

	synchronized DupStringStats dupStrings() {
		ArrayList<DupStringStats.DupString> dupStringList = new ArrayList<>(dupAndSuspiciousStrings.size()/20);
		long totalOvhd = 0;
		for (UniqueString uniqStr : dupAndSuspiciousStrings.values()) {
			// Entries with one instance come only from hash collisions and are not duplicates.
			if (uniqStr.nInstances > 1) {
				// Example: 3 instances of a 24-byte String give 48. Three arrays totalling 120
				// bytes average 40 and add 80, for 128.
				long ovhd = (uniqStr.nInstances-1) * stringInstShallowSize;
				if (uniqStr.nBackingArrs > 1) {
					int nBackingArrs = uniqStr.nBackingArrs;
					long backingArrAvgSize = uniqStr.totalBackingArrSize/nBackingArrs;
					ovhd += backingArrAvgSize * (nBackingArrs-1);
				}
				totalOvhd += ovhd;

				dupStringList.add(new DupStringStats.DupString(uniqStr.idxInObjTable, uniqStr.nInstances,
						uniqStr.nBackingArrs, ovhd, uniqStr.uniqueId));
			}
		}
		// Highest overhead first.
		Collections.sort(dupStringList, (ds1, ds2) -> Long.signum(ds2.ovhd - ds1.ovhd)); //use stable sort - so that the order of entries with the same overhead is maintained.
		// Distinct values are the sum of both maps, because a value is never in both.
		return new DupStringStats(nTotalStrings, dupAndSuspiciousStrings.size() + candidateStrings.size(),
				nBackingCharArrays, totalOvhd, dupStringList);
	}

}
