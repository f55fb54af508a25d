package com.renvalor.diamondgc.solution;

import com.renvalor.diamondgc.entity.GCLog;

/**
 * Provide solution based on the parsed output.
 *
 */
public interface DiamondSolutionProvider {

    public enum Solution {
        INC_OLD_GEN,
        INC_PERM_GEN,
        HEAP_DUMP_ANALYSIS,        
    }

    /**
     * The return type is left open. FrequentFullGCSolutionProvider returns a List of Solution or
     * null.
     */
    public Object solution(GCLog gcLog);

}
