/*
 * Totals instance counts, bad-object counts and overhead across every Container stats entry of one
 * container Type. It also builds one record per matching class and per BadContainer kind, kept in
 * order of falling overhead. topBadContainers then cuts that list at a caller-given overhead
 * floor.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.stats.ClassStats.Container;
import com.renvalor.heaphero.superpower.stats.ClassStats.Container.Type;
import com.renvalor.heaphero.superpower.stats.ProblemKind.BadContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class BadContainerStats {
    public static class BadContainerRec {
        public final long ovhd;
        public final BadContainer kind;
        public final int numObjs;
        public final JClass clazz;
        BadContainerRec(long ovhd, BadContainer kind, int numObjs, JClass clazz) {
            this.ovhd = ovhd;
            this.kind = kind;
            this.numObjs = numObjs;
            this.clazz = clazz;
        }
        @Override
        public String toString() {
            return "Kind = " + kind + ",  className = " + clazz.humanFriendlyName + ", ovhd = " + ovhd  +
                    ", nObjs = " + numObjs;
        }
    }

    public final int nObjs;
    public final int nBadObjs;
    public final long ovhd;
    public final BadContainerRec[] badContainerRecs;

    BadContainerStats(ClassStats[] classStatsList, Type type) {
        int numObjs = 0;
        int numBadObjs = 0;
        long totalOvhd = 0;
        // The capacity is only a starting size; the list grows as records are added.
        ArrayList<BadContainerRec> badContainerRecs = new ArrayList<>(classStatsList.length / 100);

        for (ClassStats classStats : classStatsList) {
            if (!(classStats instanceof Container)) {
                continue;
            }
            Container collStats = (Container) classStats;
            if (collStats.type != type) {
                continue;
            }
            numObjs += collStats.numInstances;
            numBadObjs += collStats.numBadObjs;

            // Index i lines up ovhdBadObjsByKind, numBadObjsByKind and BadContainer.values() by
            // ordinal. A record is added for every kind, even when its overhead is zero, so each
            // matching class contributes exactly values().length records.
            for (int i = 0; i < BadContainer.values().length; ++i) {
                long ovhd = collStats.ovhdBadObjsByKind[i];
                totalOvhd += ovhd;
                BadContainerRec badContainerRec = new BadContainerRec(ovhd, BadContainer.values()[i],
                                                                      collStats.numBadObjsByKind[i],
                                                                      classStats.clazz);
                badContainerRecs.add(badContainerRec);
            }
        }
        // The comparator puts rec2 before rec1, so records come out with the largest overhead
        // first.
        Collections.sort(badContainerRecs, (rec1, rec2) -> Long.signum(rec2.ovhd - rec1.ovhd));

        this.nObjs = numObjs;
        this.nBadObjs = numBadObjs;
        this.ovhd = totalOvhd;
        this.badContainerRecs = badContainerRecs.toArray(new BadContainerRec[badContainerRecs.size()]);
    }

    /**
     * The filter keeps the descending order of badContainerRecs. The floor is inclusive: with
     * minOvhdToReport 1000, a record whose ovhd is exactly 1000 is returned. A floor of zero or
     * less also returns the zero-overhead records.
     */
    public BadContainerRec[] topBadContainers(long minOvhdToReport) {
        return Arrays.stream(badContainerRecs)
                .filter(rec -> rec.ovhd >= minOvhdToReport)
                .toArray(BadContainerRec[]::new);
    }
}
