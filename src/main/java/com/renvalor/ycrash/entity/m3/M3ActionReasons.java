/*
 * Maps monitoring problem descriptions to fixed action reasons, each carrying a short display
 * text. getActionReason picks a constant by looking for known phrases in a description and falls
 * back to TOP. contains checks whether a given text appears inside any constant's reason.
 */
package com.renvalor.ycrash.entity.m3;

public enum M3ActionReasons {
    GC("Garbage Collection"),
    CPU_UTILIZATION("High CPU Consumption"),
    MEMORY_UTILIZATION("High Memory Consumption"),
    SYSTEM_TIME( "System time is very high"),
    WAITING_TIME( "Waiting time is very high"),
    STOLEN_CPU_TIME( "Stolen CPU time is high"),
    SOFTWARE_INTERRUPT( "Software Interrupt is high"),
    HARDWARE_INTERRUPT( "Hardware Interrupt is high"),
    NICE( "Nice value is high"),
    SYS_GREATERTHAN_USER_TIME( "System time is > user time"),
    MEMORY_WARNING( "Free memory is less than 10%"),
    MEMORY_DANGER( "Free memory is less than 5%"),
    SWAP_MEMORY( "Used SWAP more than 10%"),
    TOP("Top unknown reason"),
    ;

    /**
     * Not final and changeable through setReason; since enum constants are shared, a change
     * affects every later caller of getReason and contains.
     */
    private String reason;

    M3ActionReasons(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
    /**
     * Phrases are tested in the order written and the first match wins; most end in ". ", so the
     * period and following space must be present. For example, "System(sys) time is very high.
     * Check" gives SYSTEM_TIME, but text ending at "high." gives TOP. A null description throws
     * inside the try, is swallowed, and also gives TOP; GC is never returned.
     */
    public static M3ActionReasons getActionReason(String problemDescription){
        try {
            if(problemDescription.contains("CPU usage is greater than ")){
                return CPU_UTILIZATION;
            }else if(problemDescription.contains("Memory usage is greater than ")){
                return MEMORY_UTILIZATION;
            }else if(problemDescription.contains("System(sys) time is very high. ")) {
                return SYSTEM_TIME;
            }else if(problemDescription.contains("Waiting(wa) time is very high. ")){
                return WAITING_TIME;
            }else if(problemDescription.contains("Stolen (st) CPU time is very high. ")){
                return STOLEN_CPU_TIME;
            }else if(problemDescription.contains("Software Interrupts(si) time is very high. ")){
                return SOFTWARE_INTERRUPT;
            }else if(problemDescription.contains("Hardware Interrupts(hi) time is very high. ")){
                return HARDWARE_INTERRUPT;
            }else if(problemDescription.contains("Nice(ni) value is very high. ")){
                return NICE;
            }else if(problemDescription.contains("System(sys) time is greater than User(us) time. ")) {
                return SYS_GREATERTHAN_USER_TIME;
            }else if(problemDescription.contains("Free memory is less than 10% of total memory. ")){
                return MEMORY_WARNING;
            }else if(problemDescription.contains("Free memory is less than 5% of total memory. ")){
                return MEMORY_DANGER;
            }else if(problemDescription.contains("Used swap memory is more than 10% of total memory. ")){
                return SWAP_MEMORY;
            }
        }catch (Exception ignored){
        }
        return TOP;
    }
    /**
     * True when tags is a substring of any reason text, e.g. "CPU" matches "High CPU Consumption".
     * A null tags makes String.contains throw, which is caught and yields false.
     */
    public  static boolean contains(String tags) {
        try {
            for (M3ActionReasons command : M3ActionReasons.values()) {
                if (command.getReason().contains(tags)) {
                    return Boolean.TRUE;
                }
            }
        }catch (Exception ignored){}
        return Boolean.FALSE;
    }
}
