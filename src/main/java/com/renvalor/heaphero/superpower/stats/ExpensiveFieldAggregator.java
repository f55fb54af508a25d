/*
 * Groups clusters by the field that reaches them, either directly or through one intermediate
 * node, and merges clusters that share the same one- or two-node chain. A group is kept only if it
 * has at least two clusters, its total passes memNums.minReportedSize, and no single cluster
 * dominates it. Survivors are returned as FinalObjCluster objects, highest rank first.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.stats.objclusters.AccumulatingCluster;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ExpensiveFieldAggregator {
    private final List<AccumulatingCluster> clusters;
    private final MemNumbers memNums;
    private final HeapStats hs;
    private final JFormatter f;

    ExpensiveFieldAggregator(List<AccumulatingCluster> clusters, MemNumbers memNums, HeapStats hs, JFormatter f) {
        this.clusters = clusters;
        this.memNums = memNums;
        this.hs = hs;
        this.f = f;
    }

    List<FinalObjCluster> detectExpensiveFields() {
        Map<ParentRec, FieldClusterRec> refToCluster = new HashMap<>();

        for (AccumulatingCluster cluster : clusters) {
            // Clusters with no Field within two levels above them get no key and are left out
            // entirely.
            ParentRec pr = ParentRec.create(cluster.aggrParent);
            if (pr == null) {
                continue;
            }
            FieldClusterRec fcr = refToCluster.get(pr);
            if (fcr == null) {
                // The first cluster for a key is stored as is; it is cloned only when a second one
                // arrives.
                refToCluster.put(pr, new FieldClusterRec(cluster, pr));
            } else {
                fcr.addCluster(cluster);
            }
        }
        // Every group is checked against the size rules, ordered by descending rank, and converted
        // with null as toFinalCluster's second argument.
        return refToCluster.values().stream()
                           .filter(ecr -> ecr.meetsSizeCriteria(memNums))
                           .sorted((c1,c2) -> Long.signum(c2.cluster.rank() - c1.cluster.rank()))
                           .map(ecr -> ecr.cluster.toFinalCluster(memNums, null, hs, f))
                           .collect(Collectors.toList());
    }

    private static class ParentRec {
        // GC roots are not handled here
        final ObjTreeNode directParent;
        final int depth;

        static ParentRec create(ObjTreeNode directParent) {
            if (directParent instanceof ObjTreeNode.Field) {
                return new ParentRec(directParent, 1);
            }
            // A GC root never gets depth 2. A non-root node whose own parent is a Field makes a
            // depth-2 key that covers both nodes.
            if (!(directParent instanceof ObjTreeNode.GCRoot) && (directParent.getParent() instanceof ObjTreeNode.Field)) {
                return new ParentRec(directParent, 2);
            }
            return null;
        }

        private ParentRec(ObjTreeNode directParent, int depth) {
            this.directParent = directParent;
            this.depth = depth;
        }

        @Override
        public int hashCode() {
            // Hashes the same depth nodes that equals compares, combining them with factor 31 so
            // the two stay consistent.
            int hash = 0;
            ObjTreeNode rcl = directParent;
            for (int i = 0; i < depth; ++i) {
                hash = hash * 31 + rcl.hashCode();
                rcl = rcl.getParent();
            }
            return hash;
        }

        @Override
        public boolean equals(Object otherObj) {
            if (otherObj == null) {
                return false;
            }
            // Only ParentRec instances are ever compared here, so the cast is safe.
            ParentRec other = (ParentRec)otherObj;
            // Keys of different depth never match, even when their direct parents are equal.
            if (this.depth != other.depth) {
                return false;
            }
            ObjTreeNode rcl = this.directParent;
            ObjTreeNode otherRcl = other.directParent;
            for (int i = 0; i < depth; ++i) {
                if (!rcl.equals(otherRcl)) {
                    return false;
                }
                rcl = rcl.getParent();
                otherRcl = otherRcl.getParent();
            }
            return true;
        }

        public ObjTreeNode cloneAsObjTreeNode() {
            // Clones only the key's one or two nodes. The top clone gets a null parent, so the new
            // chain is cut off from the original tree.
            ObjTreeNode grandParent = (depth == 2) ? directParent.getParent().cloneAndSetNewParent(null) : null;
            return directParent.cloneAndSetNewParent(grandParent);
        }
    }

    private static class FieldClusterRec {
        AccumulatingCluster cluster;
        final ParentRec pr;
        int numOccurrences;
        /**
         * The largest overhead of any single merged cluster, used to require that overhead is
         * spread over several clusters.
         */
        long maxSingleClusterOvhd;

        FieldClusterRec(AccumulatingCluster cluster, ParentRec pr) {
            this.cluster = cluster;
            this.pr = pr;
            this.numOccurrences = 1;
            this.maxSingleClusterOvhd = cluster.getTotalSizeOrOvhd();
        }

        void addCluster(AccumulatingCluster other) {
            // The post-increment sees 1 only on the first merge, so cloning happens once. The
            // stored original cluster is left unchanged, and the clone's parent chain is trimmed
            // to the key nodes.
            if (numOccurrences++ == 1) {
                // first merge: clone the original cluster so it is left unchanged, and update the clone
                cluster = cluster.clone();
                cluster.aggrParent = pr.cloneAsObjTreeNode();
            }
            cluster.mergeWith(other);
            long otherOvhd = other.getTotalSizeOrOvhd();
            if (otherOvhd > maxSingleClusterOvhd) {
                maxSingleClusterOvhd = otherOvhd;
            }
        }

        boolean meetsSizeCriteria(MemNumbers memNums) {
            // A field seen under only one cluster is never reported.
            if (numOccurrences <= 1) {
                return false;
            }
            long totalOvhd = cluster.getTotalSizeOrOvhd();
            // At least 10% of the total must come from clusters other than the largest. With a
            // total of 1000, a largest cluster of 950 gives 0.05 and fails, while 900 gives 0.1
            // and passes.
            return (totalOvhd > memNums.minReportedSize) &&
                    ((totalOvhd - maxSingleClusterOvhd) / (double)totalOvhd >= 0.1);
        }
    }
}
