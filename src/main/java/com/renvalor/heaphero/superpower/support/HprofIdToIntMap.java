/*
 * Maps HPROF object ids to int values with open-addressed hash tables and linear probing, where -1
 * in the values array marks an empty slot, so -1 cannot be stored and get returns -1 for an absent
 * id. The create factory picks a variant: with narrow pointers ids are folded to int keys in a
 * table whose size is odd and free of small prime factors; otherwise full long keys live in a
 * power-of-two table that, once it reaches 2^30 slots, is split into eight submaps chosen by three
 * hash bits. The abstract base owns size, capacity, threshold and values, and each variant's
 * insert ends in finishPut, which grows the table past 75% load. Putting an already present key
 * throws a RuntimeException.
 */
package com.renvalor.heaphero.superpower.support;

public abstract class HprofIdToIntMap {

    /**
     * size counts occupied slots, threshold is 75% of capacity, and lastPutId keeps the most
     * recent id put, which only getDebugInfo reads.
     */
    protected int size;
    protected int capacity;
    protected int threshold;
    protected int[] values;
    protected long lastPutId;

    public static HprofIdToIntMap create(int expectedMaxSize, boolean narrowPointers) {
        if (narrowPointers) {
            return new IntToIntMap(expectedMaxSize);
        }
        else {
            return new LongToIntMap(expectedMaxSize);
        }
    }

    protected HprofIdToIntMap(int expectedMaxSize) {
        // The floor of 11 and the 1.3 factor add headroom: expectedMaxSize 100 becomes 130, which
        // IntToIntMap keeps as 131 and LongToIntMap rounds to 256, while 0 becomes 14, giving 41
        // and 16. adjustCapacity runs here, inside the superclass constructor before subclass
        // fields are set, so overrides must not read instance fields.
        this.capacity = adjustCapacity((int)(Math.max(expectedMaxSize, 11) * 1.3));
    }

    public abstract void put(long hprofId, int value);
    public abstract int get(long hprofId);
    public String getDebugInfo() {
        return "cap=" + capacity + ", sz=" + size + ", thrs=" + threshold + ", lstId=" + Long.toHexString(lastPutId);
    }
    protected abstract int adjustCapacity(int v);
    protected abstract void rehash();

    /**
     * Called after each key is written; reinsertion during rehash also passes through here,
     * rebuilding size from the zero that initTable set.
     */
    protected void finishPut() {
        size++;
        if (size > threshold) {
            rehash();
        }
    }

    /**
     * Probe loops stop only at an empty slot or a matching key, so a table must keep at least one
     * empty slot for them to end.
     */
    protected int nextKeyIndex(int idx) {
        int nextIdx = idx + 1;
        return nextIdx < capacity ? nextIdx : 0;
    }

    /**
     * Keys are folded ints compared in full after folding, so two distinct ids that fold to the
     * same int count as a duplicate.
     */
    private static class IntToIntMap extends HprofIdToIntMap {

        private int[] keys;

        IntToIntMap(int expectedMaxSize) {
            super(expectedMaxSize);
            initTable();
        }

        @Override
        public void put(long hprofId, int value) {
            // The id is recorded before inserting, so if the insert throws, getDebugInfo names the
            // id that failed.
            lastPutId = hprofId;
            int intKey = longIdToIntKey(hprofId);
            doPut(intKey, value);
        }

        public int get(long hprofId) {
            int intKey = longIdToIntKey(hprofId);
            // Probing starts at the key's hash slot and stops at the first empty slot, giving -1
            // when the key is absent.
            for (int idx = hash(intKey); values[idx] != -1; idx = nextKeyIndex(idx)) {
                if (keys[idx] == intKey) {
                    return values[idx];
                }
            }
            return -1;
        }

        private void doPut(int intKey, int value) {
            int idx = hash(intKey);
            // An occupied slot holding the same key means the int key is already present, whether
            // from a repeated id or from two ids that fold together, and the put is rejected.
            while (values[idx] != -1) {
                if (keys[idx] == intKey) {
                    throwCollisionException(intKey);
                }
                idx = nextKeyIndex(idx);
            }
            keys[idx] = intKey;
            values[idx] = value;
            finishPut();
        }

        private int longIdToIntKey(long key) {
            // Keeps the low 32 bits and ORs bits 32 to 34 into the lowest three: 0x1_00000008
            // gives 0x9, and so does the id 0x9 itself, so that pair collides.
            return (int)key | ((int)(key >> 32) & 0x07);
        }

        private int hash(int key) {
            // Clearing the sign bit keeps the remainder non-negative; key 0xFFFFFFFF in a 41-slot
            // table becomes 0x7FFFFFFF % 41 = 38.
            return (key & 0x7fffffff) % capacity;
        }

        @Override
        protected void rehash() {
            int[] oldKeys = this.keys;
            int[] oldValues = this.values;
            // A 41-slot table rehashes when its 31st entry passes the threshold of 30; it grows to
            // 61 slots with threshold 45, so reinserting 31 entries does not trigger a second
            // rehash.
            capacity = adjustCapacity((int)(capacity * 1.5));
            initTable();
            for (int i = 0; i < oldKeys.length; i++) {
                if (oldValues[i] != -1) {
                    doPut(oldKeys[i], oldValues[i]);
                }
            }
        }

        private void initTable() {
            threshold = (int)(capacity * 0.75);
            size = 0;
            keys = new int[capacity];
            values = new int[capacity];
            // Every slot starts at -1 so it reads as empty; keys stay 0 because only values decide
            // occupancy.
            for (int i = 0; i < capacity; i++) {
                values[i] = -1;
            }
        }

        @Override
        protected int adjustCapacity(int v) {
            // Forces an odd value and steps by 2 until no prime from 3 to 37 divides it, so the
            // result has no prime factor below 41: 14 becomes 15 and climbs to 41, while 130
            // becomes 131 at once.
            v |= 1;
            while (v % 3 == 0 || v % 5 == 0 || v % 7 == 0 || v % 11 == 0 ||
                    v % 13 == 0 || v % 17 == 0 || v % 19 == 0 || v % 23 == 0 ||
                    v % 29 == 0 || v % 31 == 0 || v % 37 == 0) {
                v += 2;
            }
            return v;
        }

        private void throwCollisionException(int intKey) {
            throw new RuntimeException("Collision for intKey = " + Integer.toHexString(intKey) + "." +
                    "\nProbably this heap dump has been generated by the JVM that used true 64-bit" +
                    "\n(wide) pointers, whereas our heuristics assumed that it used 32-bit (narrow)" +
                    "\npointers. Please re-run HeapHero with -hprof_pointer_size 8 command line flag.");
        }

    }

    /**
     * Keys are full 64-bit ids, so only an exact repeat of an id counts as a collision.
     */
    private static class LongToIntMap extends HprofIdToIntMap {

        // 2^30; beyond this the primary map is split into submaps
        private static final int MAX_CAPACITY = 1073741824;

        private long[] keys;
        private boolean isPrimary; // whether this is a primary instance of LongToIntMap or a secondary instance used as submap
        /**
         * Set only on the primary once it outgrows MAX_CAPACITY; from then on its keys and values
         * are null and every put and get is routed to one of these eight maps.
         */
        private LongToIntMap[] submaps;


        LongToIntMap(int expectedMaxSize) {
            this(expectedMaxSize, true);
        }

        private LongToIntMap(int expectedMaxSize, boolean isPrimary) {
            super(expectedMaxSize);
            this.isPrimary = isPrimary;
            initTable();
        }

        @Override
        public void put(long hprofId, int value) {
            int h = hash(hprofId);
            if (submaps != null) {
                // The low three bits of the hash pick the submap, and h is passed along so the
                // submap reuses it instead of hashing again.
                int submapIdx = h & 0x07;
                submaps[submapIdx].put(hprofId, value, h);
            }
            else {
                put(hprofId, value, h);
            }
        }

        private void put(long hprofId, int value, int h) {
            // Masking with capacity - 1 acts as a modulo only because capacity is always a power
            // of two.
            int idx = h & (capacity - 1);
            while (values[idx] != -1) {
                if (keys[idx] == hprofId) {
                    throwCollisionException(hprofId);
                }
                idx = nextKeyIndex(idx);
            }
            keys[idx] = hprofId;
            values[idx] = value;
            lastPutId = hprofId;
            finishPut();
        }

        @Override
        public int get(long hprofId) {
            int h = hash(hprofId);
            if (submaps != null) {
                int submapIdx = h & 0x07;
                return submaps[submapIdx].get(hprofId, h);
            }
            else {
                return get(hprofId, h);
            }
        }

        private int get(long hprofId, int h) {
            for (int idx = h & (capacity - 1); values[idx] != -1; idx = nextKeyIndex(idx)) {
                if (keys[idx] == hprofId) {
                    return values[idx];
                }
            }
            return -1;
        }

        private int hash(long key) {
            // Ids whose low three bits are all zero are shifted right by 3 first, then mixed with
            // themselves shifted left 20 and with their upper half, and truncated to int; 0x1008
            // becomes 0x201, then 0x201 ^ 0x20100000 = 0x20100201, which selects slot 1 in a
            // 256-slot table.
            if ((key & 0x07) == 0) {
                key = key >> 3;
            }
            return (int)(key ^ (key << 20) ^ (key >>> 32));
        }

        @Override
        protected void rehash() {
            long[] oldKeys = keys;
            int[] oldValues = values;
            // At 2^30 slots the table cannot double, so the primary splits into eight submaps,
            // each built with expectedMaxSize 2^27, which the constructor turns into 2^28 slots.
            if (capacity >= MAX_CAPACITY) {
                threshold = capacity; // 'size' will reach threshold, but won't exceed capacity
                if (isPrimary && submaps == null) {
                    keys = null;
                    values = null;
                    submaps = new LongToIntMap[8];
                    for (int i = 0; i < 8; i++) {
                        submaps[i] = new LongToIntMap(capacity / 8, false);
                    }
                    // submaps must be assigned before this call, because the public put it uses
                    // routes each entry by checking submaps != null.
                    repopulateTable(oldKeys, oldValues);
                }
                else {
                    System.err.println("Warning: cannot increase capacity of the secondary hprof map");
                }
            }
            else {
                // Doubling keeps capacity a power of two: 256 slots become 512 with threshold 384.
                capacity = capacity << 1;
                initTable();
                repopulateTable(oldKeys, oldValues);
            }
        }

        private void initTable() {
            threshold = (int)(capacity * 0.75);
            size = 0;
            keys = new long[capacity];
            values = new int[capacity];
            for (int i = 0; i < capacity; i++) {
                values[i] = -1;
            }
        }

        private void repopulateTable(long[] oldKeys, int[] oldValues) {
            for (int i = 0; i < oldKeys.length; i++) {
                if (oldValues[i] != -1) {
                    put(oldKeys[i], oldValues[i]);
                }
            }
        }

        @Override
        protected int adjustCapacity(int v) {
            // Rounds up to the next power of two, capped at MAX_CAPACITY
            int n = v - 1;
            n |= n >>> 1;
            n |= n >>> 2;
            n |= n >>> 4;
            n |= n >>> 8;
            n |= n >>> 16;
            // Subtracting 1 first keeps exact powers: 1024 stays 1024 while 1000 becomes 1024, and
            // any value at or below zero yields 1.
            return (n < 0) ? 1 : (n >= MAX_CAPACITY) ? MAX_CAPACITY : n + 1;
        }

        public String getDebugInfo() {
            // After the split, reports each of the eight submaps on its own line instead of the
            // primary's counters.
            if (submaps == null) {
                return super.getDebugInfo();
            }
            StringBuilder sb = new StringBuilder(800);
            sb.append("Submaps:\n");
            for (int i = 0; i < 8; i++) {
                sb.append("submap ").append(i).append(": ");
                sb.append(submaps[i].getDebugInfo()).append('\n');
            }
            return sb.toString();
        }

        private void throwCollisionException(long key) {
            throw new RuntimeException("Collision for hprofId = " + Long.toHexString(key) + ". " +
                    "You are trying to add the same hprofId for the second time.");
        }

    }

}
