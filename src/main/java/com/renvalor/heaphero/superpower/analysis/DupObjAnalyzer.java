package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

/**
 * Charges each copy of a duplicate value to the bad-object records. It reads from the
 * primitive-array stats or the other-object stats, chosen once in the constructor.
 */
class DupObjAnalyzer {

    private final HeapStats heapStats;
    private final Int2ObjectOpenHashMap<DupObject> internalIdToDupObj;
    private final boolean primitiveArrs;

    DupObjAnalyzer(HeapStats heapStats, boolean isPrimitiveArrs) {
        this.heapStats = heapStats;
        this.primitiveArrs = isPrimitiveArrs;

        DupObjStats dupObjs = isPrimitiveArrs ? heapStats.dupPrimitiveArrays : heapStats.dupOtherObjects;

        // Keyed by the internal id that the finders gave to every instance sharing one value.
        internalIdToDupObj = new Int2ObjectOpenHashMap<>(dupObjs.nUniqObjs);
        for (DupObject dupObj : dupObjs.dupObjs) {
            internalIdToDupObj.put(dupObj.internalId, dupObj);
        }
    }

    /**
     * Objects whose internal id matches no recorded duplicate value are ignored. Returns the
     * duplicate value the object is a copy of, or null.
     */
    DupObject analyze(JLazyReadObject jObj, ObjTreeNode objAggrParent) {
        DupObject dupObj = internalIdToDupObj.get(jObj.getInternalId());
        if (dupObj == null) {
            // not a potential dup obj
            return null;
        }
        long ovhd;
        synchronized (dupObj) {
            // some other thread might be trying to update the overhead of this object
            ovhd = dupObj.getOvhdForNextCopy();
        }
        // The overhead is taken under the lock but recorded outside it.
        if (primitiveArrs) {
            heapStats.badObjs.recordDupPrimitiveArray(dupObj.objIdxInObjTable, ovhd, objAggrParent);
        }
        else {
            heapStats.badObjs.recordDupOtherObject(dupObj.objIdxInObjTable, ovhd, objAggrParent);
        }
        return dupObj;
    }

}
