/*
 * Holds one thread parsed from a thread dump: its identity fields, state, stack trace, the locks
 * it holds and waits on, search matches, and CPU and memory samples. The lists and the stack trace
 * start as null and are created on the first add, so their getters may return null. Several
 * derived values are computed on first request and cached in fields: the unique id, the external
 * id, the exclusive held locks and the current method names. They are not refreshed when the
 * fields they came from change later. equals and hashCode use only the identity fields and state.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.util.MathUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.DataPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FThread {
    /**
     * Starts as NOT_SET, so getSmartName returns that text rather than an id; only an explicit
     * setName(null) lets it fall through to threadId or nativeId.
     */
    private String name = "NOT_SET";
    private String priority;
    private String threadId;
    private String nativeId;
    /**
     * Cache filled by uniqueId(); once set it is returned as is, even if the ids change
     * afterwards.
     */
    private String uniqueId;
    /**
     * Cache filled by getExternalThreadId() on its first call.
     */
    private String externalThreadId;
    /**
     * Kept paired with nativeId by setNativeId, but setNativeIdDecimal can overwrite it on its
     * own.
     */
    private String nativeIdDecimal;
    private String addressSpace;
    private ThreadState state;
    private StackTrace stackTrace;
    private List<Lock> heldLocks;
    /**
     * Null until the first getExclusiveHeldLocks call derives it.
     */
    private List<Lock> exclusiveHeldLocks;
    private List<Lock> waitingLocks;
    private String currentMethodName;
    private String uiCurrentMethodName;
    private boolean isForcedFormatted;
    private Boolean isDaemon;
    private Float avgCpu;
    private List<DataPoint<Float>> cpuStats;
    private Float avgMemory;
    private List<DataPoint<Float>> memoryStats;
    /**
     * Null until addMatch; clearMatches drops the list instead of emptying it.
     */
    private List<Match> matches;

    public FThread() {
    }

    public void clearMatches() {
        this.matches = null;
    }

    /**
     * Creates the list lazily, so after clearMatches the next add starts a fresh list; duplicate
     * matches are kept.
     */
    public void addMatch(Match match) {
        if(this.matches == null) {
            this.matches = new ArrayList<>();
        }

        this.matches.add(match);
    }

    /**
     * Stores the raw id together with what MathUtil.convertHexToDecimal gives for it. The cached
     * uniqueId and externalThreadId are not reset here.
     */
    public void setNativeId(String nativeId) {
        this.nativeId = nativeId;
        this.nativeIdDecimal = MathUtil.convertHexToDecimal(nativeId);
    }

    /**
     * Lines go into a StackTrace created on the first call, kept in the order they are added.
     */
    public void addStackTraceLine(String line) {
        if(stackTrace == null) {
            stackTrace = new StackTrace();
        }

        stackTrace.addLine(line);
    }

    public void addheldLock(Lock lockId) {
        if(heldLocks == null) {
            heldLocks = new ArrayList<>();
        }

        heldLocks.add(lockId);
    }

    /**
     * A null argument is ignored; otherwise every given lock is appended, and heldLocks is created
     * if needed.
     */
    public void addHeldLocks(List<Lock> locks) {
        if(locks == null) {
            return;
        }
        if(heldLocks == null) {
            heldLocks = new ArrayList<Lock>();
        }
        heldLocks.addAll(locks);
    }

    public void addWaitingLock(Lock lockId) {
        if(waitingLocks == null) {
            waitingLocks = new ArrayList<>();
        }

        waitingLocks.add(lockId);

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder()
                .append(getSmartName());
        return sb.toString();
    }

    /**
     * Joins the identity fields as " - "-separated key:value pairs, where null fields print as
     * "null". The stack trace is appended on its own lines only when present.
     */
    public String toVerboseString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name)
                .append(DELIMITER)
                .append("priority")
                .append(COLON)
                .append(priority)
                .append(DELIMITER)
                .append("threadId")
                .append(COLON)
                .append(threadId)
                .append(DELIMITER)
                .append("nativeId")
                .append(COLON)
                .append(nativeId)
                .append(DELIMITER)
                .append("addressSpace")
                .append(COLON)
                .append(addressSpace)
                .append(DELIMITER)
                .append("state")
                .append(COLON)
                .append(state);

        if(stackTrace != null) {
            sb.append("\nstackTrace:\n")
                    .append(stackTrace);
        }
        return sb.toString();
    }

    /**
     * Picks and caches the first usable id: nativeId unless it is null, "0x0" or "0"; else
     * threadId unless it is null or "0x0"; else name. Example: nativeId "0x0" and threadId "0x1a"
     * give "0x1a". The result is null if name was set to null.
     */
    public String uniqueId() {
        if(this.uniqueId!=null) {
            return uniqueId;
        }

        if(nativeId != null && !nativeId.equals(HEX_0) && !nativeId.equals(DEC_0)) {
            this.uniqueId = nativeId;
        }else if(threadId != null && !threadId.equals(HEX_0)) {
            this.uniqueId = threadId;
        } else {
            this.uniqueId = name;
        }
        return uniqueId;
    }

    /**
     * Short identity string with name, threadId and nativeId, in the same layout as
     * toVerboseString.
     */
    public String basicId() {
        StringBuilder sb = new StringBuilder().append(name)
                .append(DELIMITER)
                .append("threadId")
                .append(COLON).append(threadId)
                .append(DELIMITER)
                .append("nativeId")
                .append(COLON).append(nativeId);
        return sb.toString();
    }

    /**
     * Builds threadId + "-$-" + nativeId once and caches it, so a null part appears as the text
     * "null". Example: threadId "0x1a" and nativeId "0x2b" give "0x1a-$-0x2b".
     */
    public String getExternalThreadId() {
        if(this.externalThreadId != null) {
            return this.externalThreadId;
        }

        this.externalThreadId = this.threadId + SPECIAL_DELIMITER + this.nativeId;
        return this.externalThreadId;
    }

    /**
     * A null argument never matches; otherwise the argument is compared with the cached external
     * id by exact string equality.
     */
    public boolean isExternalIdMatch(String eThreadId) {
        if(eThreadId == null) {
            return Boolean.FALSE;
        }

        return getExternalThreadId().equals(eThreadId);
    }

    /**
     * Falls back from name to threadId to nativeId, prefixing the kind of id so its source is
     * visible, e.g. "threadId-0x1a".
     */
    public String getSmartName() {
        if(this.name!=null) {
            return name;
        }
        if(this.threadId!=null) {
            return("threadId-" + threadId);
        }
        if(this.nativeId!=null) {
            return ("nativeId-" + nativeId);
        }
        return "unable to determine";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * Returns threadId; equals reads the other thread's id through this getter.
     */
    public String getTId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getNativeId() {
        return nativeId;
    }

    public String getAddressSpace() {
        return addressSpace;
    }

    public void setAddressSpace(String addressSpace) {
        this.addressSpace = addressSpace;
    }

    public ThreadState getState() {
        return state;
    }

    public void setState(ThreadState state) {
        this.state = state;
    }

    public StackTrace getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(StackTrace stackTrace) {
        this.stackTrace = stackTrace;
    }

    /**
     * If heldLocks is null the field stays null, so the computation reruns on every call until
     * locks exist.
     */
    public List<Lock> getExclusiveHeldLocks() {
        if(exclusiveHeldLocks==null) {
            computeExclusiveHeldLocks();
        }
        return exclusiveHeldLocks;
    }

    /**
     * Keeps the held locks that do not also appear in waitingLocks. Comparison uses Lock.equals,
     * which also counts two locks as the same when their derived ids are equal.
     */
    private void computeExclusiveHeldLocks() {
        if(heldLocks == null) {
            return;
        }

        if(waitingLocks == null) {
            //Hold all locks.
            exclusiveHeldLocks = heldLocks;
            return;
        }

        // A separate list, so when waiting locks exist, locks added to heldLocks later are not
        // reflected.
        exclusiveHeldLocks = new ArrayList<>();

        for(Lock currentHeldLock : heldLocks) {
            // Example: held [A, B] and waiting [B] give [A].
            if(!waitingLocks.contains(currentHeldLock)) {
                this.exclusiveHeldLocks.add(currentHeldLock);
            }
        }
    }

    public List<Lock> getHeldLocks() {
        return heldLocks;
    }

    public void setHeldLocks(List<Lock> heldLocks) {
        this.heldLocks = heldLocks;
    }

    public List<Lock> getWaitingLocks() {
        return waitingLocks;
    }

    public void setWaitingLocks(List<Lock> waitingLocks) {
        this.waitingLocks = waitingLocks;
    }

    /**
     * Derived by ThreadUtil from this thread and cached; a null result is not cached, so it is
     * computed again on the next call.
     */
    public String getCurrentMethodName() {
        if(currentMethodName != null) {
            return currentMethodName;
        }

        currentMethodName = ThreadUtil.getCurrentMethodName(this);
        return currentMethodName;
    }

    /**
     * Same lazy scheme as getCurrentMethodName, cached in a separate field.
     */
    public String getUICurrentMethodName() {
        if(uiCurrentMethodName != null) {
            return uiCurrentMethodName;
        }

        uiCurrentMethodName = ThreadUtil.getUICurrentMethodName(this);
        return uiCurrentMethodName;
    }

    public void setUICurrentMethodName(String uiCurrentMethodName) {
        this.uiCurrentMethodName = uiCurrentMethodName;
    }

    public void setCurrentMethodName(String currentMethodName) {
        this.currentMethodName = currentMethodName;
    }

    /**
     * Compares only name, priority, threadId, nativeId and state. Stack trace, locks, matches and
     * metrics are ignored; hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return Boolean.TRUE;
        }

        if(!(obj instanceof FThread)) {
            return Boolean.FALSE;
        }
        FThread anotherThread = (FThread) obj;

        if(!StringUtil.isEquals(this.name, anotherThread.getName())) {
            return Boolean.FALSE;
        }

        if(!StringUtil.isEquals(this.priority, anotherThread.getPriority())) {
            return Boolean.FALSE;
        }

        if(!StringUtil.isEquals(this.threadId, anotherThread.getTId())) {
            return Boolean.FALSE;
        }

        if(!StringUtil.isEquals(this.nativeId, anotherThread.getNativeId())) {
            return Boolean.FALSE;
        }

        if(this.state != anotherThread.getState()) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal threads get equal hashes.
        return Objects.hash(name, priority, threadId, nativeId, state);
    }

    public boolean isForcedFormatted() {
        return isForcedFormatted;
    }

    public void setForcedFormatted(boolean isForcedFormatted) {
        this.isForcedFormatted = isForcedFormatted;
    }

    public Boolean isDaemon() {
        return isDaemon;
    }

    public void setDaemon(Boolean daemon) {
        isDaemon = daemon;
    }

    public List<Match> getMatches() {
        return matches;
    }

    public void setMatches(List<Match> matches) {
        this.matches = matches;
    }

    public String getNativeIdDecimal() {
        return nativeIdDecimal;
    }

    public void setNativeIdDecimal(String nativeIdDecimal) {
        this.nativeIdDecimal = nativeIdDecimal;
    }

    public Float getAvgCPU() {
        return avgCpu;
    }

    public void setAvgCPU(Float cpu) {
        this.avgCpu = cpu;
    }

    public Float getAvgMemory() {
        return avgMemory;
    }

    public void setAvgMemory(Float memory) {
        this.avgMemory = memory;
    }

    public List<DataPoint<Float>> getCpuStats() {
        return cpuStats;
    }

    public void setCpuStats(List<DataPoint<Float>> cpuStats) {
        this.cpuStats = cpuStats;
    }

    public List<DataPoint<Float>> getMemoryStats() {
        return memoryStats;
    }

    public void setMemoryStats(List<DataPoint<Float>> memoryStats) {
        this.memoryStats = memoryStats;
    }

    /**
     * Separators used by the string builders above; HEX_0 and DEC_0 mark ids that uniqueId treats
     * as unset.
     */
    public static final String DELIMITER = " - ";
    public static final String COLON = ":";
    public static final String HEX_0 = "0x0";
    public static final String DEC_0 = "0";
    /**
     * Joins threadId and nativeId in the external id.
     */
    public static final String SPECIAL_DELIMITER = "-$-";
    public static final String SINGLE_QUOTE = "'";
    public static final String NO_QUOTE = "";
}
