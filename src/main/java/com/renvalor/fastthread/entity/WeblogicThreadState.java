/*
 * Classifies a thread line by bracketed pool-state tokens into five states. It gives
 * UNABLE_DETERMINE when no token appears and null for input that StringUtil.isValid rejects.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.util.StringUtil;

public enum WeblogicThreadState {

    ACTIVE, STANDBY, STUCK, HOGGER, IDLE, UNABLE_DETERMINE;

    public static boolean isValidThreadState(String input) {
        WeblogicThreadState threadState = fromString(input);
        if (threadState == ACTIVE
                || threadState == STANDBY
                || threadState == STUCK
                || threadState == HOGGER
                || threadState == IDLE) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    public static WeblogicThreadState fromString(String input) {
        // Tokens are tested in this order and the first hit wins, so a line holding both
        // "[ACTIVE]" and "[STUCK]" gives ACTIVE; matching is case-sensitive.
        if (StringUtil.isValid(input)) {
            if(input.contains("[STANDBY]")) return STANDBY;
            if(input.contains("[ACTIVE]")) return ACTIVE;
            if(input.contains("[STUCK]")) return STUCK;
            if(input.contains("[HOGGER]")) return HOGGER;
            if(input.contains("[IDLE]")) return IDLE;
            return UNABLE_DETERMINE;
        }
        return null;
    }
}
