/*
 * Names which part of a thread a search match was found in, and checks whether a list of matches
 * holds a given kind.
 */
package com.renvalor.fastthread.entity;

import java.util.List;

public enum MatchType {
    STATE, STACKTRACE, PRIORITY, IDENTITY_ID, IDENTITY_NATIVEID, IDENTITY_NATIVEID_DECIMAL, IDENTITY_NAME, IDENTITY_ADDRESSSSPACE;

    /**
     * A null list gives false; otherwise the result is true if any match has exactly this kind.
     */
    public boolean isPresent(List<Match> matches) {
        if(matches == null) {
            return Boolean.FALSE;
        }

        for(Match currentMatch : matches) {
            if(currentMatch.getMatchType() == this) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Static form of isPresent, with the kind passed in.
     */
    public static boolean contains(MatchType matchType, List<Match> matches) {
        if(matches == null) {
            return Boolean.FALSE;
        }

        for(Match currentMatch : matches) {
            if(currentMatch.getMatchType() == matchType) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
