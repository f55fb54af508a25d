/*
 * Holds duplicate-object totals together with per-class (DupObjType) and per-value (DupObject)
 * lists. Both lists are kept sorted by falling overhead. add joins two results into a new instance
 * whose lists are re-sorted the same way.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DupObjStats {
    public final int nObjs;
    public final int nUniqObjs;
    public final long dupObjsOvhd;
    public final List<DupObjType> dupObjTypes;
    public final List<DupObject> dupObjs;

    public DupObjStats(int nObjs, int nUniqObjs, long dupObjsOvhd, List<DupObjType> dupObjTypes,
               List<DupObject> dupObjs) {
        this.nObjs = nObjs;
        this.nUniqObjs = nUniqObjs;
        this.dupObjsOvhd = dupObjsOvhd;
        this.dupObjTypes = dupObjTypes;
        this.dupObjs = dupObjs;
        // Sorts the caller's lists in place, so they must be mutable and the caller sees them
        // reordered.
        Collections.sort(this.dupObjTypes,(do1, do2) -> Long.signum(do2.ovhd - do1.ovhd));
        Collections.sort(this.dupObjs, (do1, do2) -> Long.signum(do2.ovhd - do1.ovhd));
    }

    public int nUniqueDupObjValues() {
        // Counts one entry per duplicated value, unlike nUniqObjs, which is passed in.
        return dupObjs.size();
    }

    /**
     * Neither input is changed. Lists are concatenated, so two DupObjType entries for the same
     * class both stay, and the new constructor sorts the merged lists again.
     */
    public DupObjStats add(DupObjStats other) {
        List<DupObjType> combinedDupObjTypes = new ArrayList<>(dupObjTypes.size() + other.dupObjTypes.size());
        combinedDupObjTypes.addAll(this.dupObjTypes);
        combinedDupObjTypes.addAll(other.dupObjTypes);

        List<DupObject> combinedDupObjs = new ArrayList<>(dupObjs.size() + other.dupObjs.size());
        combinedDupObjs.addAll(this.dupObjs);
        combinedDupObjs.addAll(other.dupObjs);

        return new DupObjStats(nObjs + other.nObjs, nUniqObjs + other.nUniqObjs,
                               dupObjsOvhd + other.dupObjsOvhd, combinedDupObjTypes, combinedDupObjs);
    }

    public static class DupObjType {
        public final JClass objClazz;
        public int nObjs;
        public int nUniqObjs;
        public long ovhd;
        public DupObjType(JClass objClazz, int nObjs, int nUniqObjs, long ovhd) {
            this.objClazz = objClazz;
            this.nObjs = nObjs;
            this.nUniqObjs = nUniqObjs;
            this.ovhd = ovhd;
        }
    }
}
