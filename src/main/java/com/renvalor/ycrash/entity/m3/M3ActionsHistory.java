/*
 * Collects actions into a set created lazily on the first non-empty add. Null or empty input is
 * ignored, and duplicates collapse by M3Action equals and hashCode, as HashSet defines.
 */
package com.renvalor.ycrash.entity.m3;

import java.util.HashSet;
import java.util.Set;

public class M3ActionsHistory {
    private Set<M3Action> actions;



    public void addAction(M3Action m3Action){
        if(m3Action==null)
            return;
        if(actions==null){
            actions= new HashSet<>();
        }
        actions.add(m3Action);
    }

    public void addActions(Set<M3Action> m3Actions){
        if(m3Actions==null || m3Actions.size()==0)
            return;
        if(actions==null){
            actions= new HashSet<>();
        }
        actions.addAll(m3Actions);
    }

    /**
     * Returns null until something is added or set.
     */
    public Set<M3Action> getActions() {
        return actions;
    }

    public void setActions(Set<M3Action> actions) {
        this.actions = actions;
    }

}
