package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.support.ObjTreeNode;

import java.util.List;

/**
 * Class that gets returned to the caller containing results for a cluster. The Clusters are turned into "FinalObjCluster"
 * instances after all aggregation is done
 */
public class FinalObjCluster {
    public final long totalSizeOrOvhd;
    public final long nObjects;
    public final String summary;         // 1 line for overall report
    public final List<String[]> table;   // 2D string table for details
    public final ObjTreeNode aggrParent; // aggregated parent of the cluster, used for the details on the ref chain
    public final List<FinalObjCluster> matchingClusters;
    /**
     * Opaque payload, stored as given.
     */
    public final Object extra;

    public FinalObjCluster(long totalSizeOrOvhd, long nObjects, String summary, List<String[]> table,
                           ObjTreeNode aggrParent, List<FinalObjCluster> matchingClusters, Object extra) {
        this.totalSizeOrOvhd = totalSizeOrOvhd;
        this.nObjects = nObjects;
        this.summary = summary;
        this.table = table;
        this.aggrParent = aggrParent;
        this.matchingClusters = matchingClusters;
        this.extra = extra;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(500);
        // aggrParent must be non-null here; a null table is appended as "null".
        sb.append(summary).append(table).append("\n    ").append(aggrParent.getReverseChainAsSingleStringDebug(null));
        // matchingClusters may be null, meaning no matches.
        if (matchingClusters != null) {
            for (FinalObjCluster cluster : matchingClusters) {
                // Nested clusters print recursively, each with its own matches.
                sb.append("\n  -- Matching cluster --\n    ").append(cluster.toString());
            }
        }
        return sb.toString();
    }
}
