package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;

/**
 * The children of aggrParent still to be read, stored as object-table indices that are treated as
 * unsigned 32-bit values.
 */
abstract class FrontierEntry {
	final ObjTreeNode aggrParent;

	private FrontierEntry(ObjTreeNode aggrParent) {
		this.aggrParent = aggrParent;
	}

	abstract long firstIdxInObjTableAsLong(); // convert to long as idxInObjTable is treated as unsigned int

	abstract JLazyReadObject next(Heap heap);

	abstract boolean done();

	static FrontierEntry create(ObjTreeNode aggrParent, IntArrayList childrenObjOffsets) {
		// An empty list gives a MultiElement that is done() at once, but
		// firstIdxInObjTableAsLong() throws on it.
		if (childrenObjOffsets.size() == 1) {
			return new SingleElement(aggrParent, childrenObjOffsets.get(0));
		}
		return new MultiElement(aggrParent, childrenObjOffsets.toIntArray());
	}

	static FrontierEntry create(ObjTreeNode aggrParent, JLazyReadObject obj) {
		return new SingleElement(aggrParent, obj.idxInObjTable);
	}

	static class SingleElement extends FrontierEntry {
		private final int objIdxInObjTable;

		SingleElement(ObjTreeNode aggrParent, int objIdxInObjTable) {
			super(aggrParent);
			this.objIdxInObjTable = objIdxInObjTable;
		}

		@Override
		long firstIdxInObjTableAsLong() {
			// Example: index -2 becomes 4294967294.
			return (objIdxInObjTable&0x00000000_FFFFFFFFL); // convert to long as idxInObjTable is treated as unsigned int
		}

		@Override
		JLazyReadObject next(Heap heap) {
			return heap.getObjectForObjTableIdx(objIdxInObjTable);
		}

		@Override
		boolean done() {
			// This is true even before next() is called.
			return true;
		}

	}

	static class MultiElement extends FrontierEntry {
		private final int[] objOffsetsInObjTable;
		private int curElementIdx; // uninitialised (0) when created.

		MultiElement(ObjTreeNode aggrParent, int[] objOffsetsInObjTable) {
			super(aggrParent);
			this.objOffsetsInObjTable = objOffsetsInObjTable;
		}

		@Override
		long firstIdxInObjTableAsLong() {
			return(objOffsetsInObjTable[0]&0x00000000_FFFFFFFFL); // convert to long as objOffsetsInObjTable is treated as unsigned int 
		}

		@Override
		JLazyReadObject next(Heap heap) {
			try {
				// The index is incremented even when the call throws. Any failure, including
				// running past the end, returns null.
				return heap.getObjectForObjTableIdx(objOffsetsInObjTable[curElementIdx++]);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		boolean done() {
			return curElementIdx >= objOffsetsInObjTable.length;
		}

		/**
		 * Sort objOffsetsInObjTable considering that each element value is treated as unsigned int.
		 * 
		 * @param ascending If true, then order in ascending order, otherwise order them in descending order.
		 * 
		 * For example, Given the array [6, 1, 5, 7, -2, 2, -1], if ascending is true, sort it to [1, 2, 5, 6, 7, -2, -1]; otherwise, sort it
		 * to [-1, -2, 7, 6, 5, 2, 1].
		 */
		void sort(boolean ascending) {
			int arrLen = objOffsetsInObjTable.length;
			if (arrLen <= 1) {
				return;
			}

			//Order in ascending order. Negative values would appear before positive values.
			Arrays.sort(objOffsetsInObjTable);
			
			// Rotation is needed only when both signs occur. The loop below stops because the last
			// element is non-negative.
			if (objOffsetsInObjTable[0] < 0 && objOffsetsInObjTable[arrLen-1] >= 0) { //negative values and positive values both appear
				//move negative values towards the end
				int negLen;
				for (negLen = 0; objOffsetsInObjTable[negLen] < 0; negLen++) { }
				//negLen is the number of negative values
				int[] tmp = new int[negLen];
				System.arraycopy(objOffsetsInObjTable, 0, tmp, 0, negLen);
				// Overlapping copy is fine, as System.arraycopy behaves as if through a temporary
				// copy.
				System.arraycopy(objOffsetsInObjTable, negLen, objOffsetsInObjTable, 0, arrLen-negLen);
				//Insert negative numbers in the same order at the array's end 
				System.arraycopy(tmp, 0, objOffsetsInObjTable, arrLen-negLen, negLen);
			}
			
			//Reverse the array order for descending order
			if (!ascending) {
				// Reversing the unsigned ascending order gives unsigned descending order.
				for (int i = 0, j = arrLen - 1; i < arrLen/2; i++, j--) {
					int x = objOffsetsInObjTable[i]; 
					objOffsetsInObjTable[i] = objOffsetsInObjTable[j];
					objOffsetsInObjTable[j] = x;
				}
			}
		}
	}

}
