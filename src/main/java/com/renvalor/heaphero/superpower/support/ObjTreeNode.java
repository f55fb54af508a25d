/*
 * Builds a tree of reference chains that starts at GC roots, where each node stands for a class
 * reached through a field, an array, a list, a map's keys or values, or as a leaf object, and
 * keeps per-generation retained memory and object counts. Callers walk down from a GCRoot with the
 * get*Child methods, which find or create a child using a lock-free scan and then a second scan
 * under the parent's lock, and then add to the counters on the node they reach. Nodes compare by
 * kind and class name, so repeated paths share one branch. calculateChainHashCode hashes the path
 * above a node and caches the result on each node it passes. The clone methods copy a chain onto
 * another root, which may be an aggregate of several heap roots, and mergeMemAndObjCount adds the
 * counters of one chain into a parallel chain. GCRootUnreachable finds its children through a map
 * keyed by class index and kind instead of a scan.
 */
package com.renvalor.heaphero.superpower.support;

import com.renvalor.heaphero.superpower.dump.objects.FinalizerHandler;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JField;
import com.renvalor.heaphero.superpower.util.JFormatter;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.function.Supplier;

/**
 * Subclasses define equals and hashCode by node kind, class name and, where present, field index
 * or keys flag, and never by parent, so nodes on different chains can be equal; hashCode is the
 * per-node input to calculateChainHashCode.
 */
public abstract class ObjTreeNode implements Cloneable {

    /**
     * The lookup helpers read child.clazz.name, so any node added as a child needs a non-null
     * class.
     */
    public final JClass clazz;
    /**
     * Null only for GCRoot nodes, which stop every upward walk; it is not final because the clone
     * methods point copies at new parents.
     */
    protected ObjTreeNode parent;
    /**
     * Null until the first addChild. After that, slots fill from index 0 and unused slots at the
     * end stay null, so every scan stops at the first null.
     */
    protected ObjTreeNode[] children;

    /** Cumulative memory for each generation */
    private long[] retainedMemByGen;

    /** Cumulative num objects for each generation */
    private int[] numDirectRefObjsByGen;

    /**
     * Cached hash of the chain from the GC root down to this node.
     * 0 means not computed yet; chains starting at the unreachable root get negative values.
     */
    private int hashCodeFromRoot;

    /** Max number of GC roots to print in the name of an aggregated root. The rest are described by "... and N more" */
    public static final int MAX_ROOTS_TO_PRINT_IN_AGGR_ROOT = 4;
    /**
     * Shared zero-length array that getChildren returns for a node with no children, so callers
     * never get null.
     */
    private static ObjTreeNode[] EMPTY_CHILDREN = new ObjTreeNode[0];

    /**
     * Both counter arrays have one slot per generation from 0 to maxGenWithObjs. For example,
     * maxGenWithObjs 2 gives 3 slots, which is the fewest that the fixed index 2 used by the
     * old-gen getters can read.
     */
    protected ObjTreeNode(JClass clazz, ObjTreeNode parent) {
        this.clazz = clazz;
        this.parent = parent;

        // Nodes without a class (e.g. the unreachable root) get a default number of generations.
        int numGens = clazz != null? clazz.heap.maxGenWithObjs + 1 : 4;
        // Both arrays always have the same length; clone and mergeMemAndObjCount loop over both
        // using retainedMemByGen.length.
        retainedMemByGen = new long[numGens];
        numDirectRefObjsByGen = new int[numGens];
    }

    /**
     * Returns the node for objects of objClazz reached through field fieldIdx. When this node is
     * already that same field, it returns itself so a self-referencing chain stays one node;
     * otherwise it returns the matching child, or creates one.
     */
    public ObjTreeNode getFieldChild(JClass objClazz, int fieldIdx) {

        // A reference of the same class through the same field (or through either of the finalizer's
        // "next" fields) is collapsed into this node instead of growing the chain.
        if (this instanceof ObjTreeNode.Field) {
            ObjTreeNode.Field thisField = (ObjTreeNode.Field)this;
            // Compares the JClass objects by reference, while findExistingFieldChild compares
            // class names.
            if (thisField.clazz == objClazz) {
                // For example, a node whose "next" field points to another node of the same class
                // folds into this node and is marked collapsed, instead of adding one node per
                // hop.
                if (thisField.fieldIdx == fieldIdx) {
                    thisField.convertToCollapsedIfNeeded();
                    return this;
                } else {
                    // Either of the finalizer's two "next" indexes counts as a match for the
                    // other, so a walk that alternates between the two fields also folds into one
                    // node.
                    FinalizerHandler fh = objClazz.finalizerHandler;
                    if (fh != null &&
                            (fieldIdx == fh.next1Idx || fieldIdx == fh.next2Idx) &&
                            (thisField.fieldIdx == fh.next1Idx || thisField.fieldIdx == fh.next2Idx)) {
                        thisField.convertToCollapsedIfNeeded();
                        return this;
                    }
                }
            }
        }

        // The first scan takes no lock, so finding an existing child, the most common result, does
        // not need to synchronize.
        ObjTreeNode existingChild = findExistingFieldChild(objClazz, fieldIdx);
        if (existingChild != null) {
            return existingChild;
        }

        // Double-checked: search again under the lock before adding a new child.
        synchronized (this) {
            // Scans again under the lock because another thread may have added the same child
            // after the first scan; without this the parent could hold two equal children and
            // split their counters.
            existingChild = findExistingFieldChild(objClazz, fieldIdx);
            if (existingChild != null) {
                return existingChild;
            }

            // addChild is also synchronized on this node, and the monitor is re-entrant, so
            // nesting the call here is allowed.
            return addChild(new ObjTreeNode.Field(objClazz, this, fieldIdx));
        }
    }

    public ObjTreeNode getArrayChild(JClass arrayClazz) {
        // findExistingChild compares the exact runtime class, so an Array child never matches a
        // List or Leaf child of the same JClass.
        ObjTreeNode existingChild = findExistingChild(ObjTreeNode.Array.class, arrayClazz);
        if (existingChild != null)
            return existingChild;

        synchronized (this) {
            existingChild = findExistingChild(ObjTreeNode.Array.class, arrayClazz);
            if (existingChild != null)
                return existingChild;

            return addChild(new ObjTreeNode.Array(arrayClazz, this));
        }
    }

    /**
     * Uses the same two-step lookup as getArrayChild, keyed by the List node kind and the class
     * name.
     */
    public ObjTreeNode getListChild(JClass listClazz) {
        ObjTreeNode existingChild = findExistingChild(ObjTreeNode.List.class, listClazz);
        if (existingChild != null) {
            return existingChild;
        }

        synchronized (this) {
            existingChild = findExistingChild(ObjTreeNode.List.class, listClazz);
            if (existingChild != null)
                return existingChild;

            return addChild(new ObjTreeNode.List(listClazz, this));
        }
    }

    /**
     * Keys and values of the same map class are separate children because the isKeys flag is part
     * of the match.
     */
    public ObjTreeNode getMapChild(JClass mapClazz, boolean isKeys) {
        ObjTreeNode existingChild = findExistingMapChild(mapClazz, isKeys);
        if (existingChild != null)
            return existingChild;

        synchronized (this) {
            existingChild = findExistingMapChild(mapClazz, isKeys);
            if (existingChild != null)
                return existingChild;

            return addChild(new ObjTreeNode.Map(mapClazz, this, isKeys));
        }
    }

    /**
     * Uses the same two-step lookup as getArrayChild, keyed by the Leaf node kind and the class
     * name.
     */
    public ObjTreeNode getLeafChild(JClass childClazz) {
        ObjTreeNode existingChild = findExistingChild(ObjTreeNode.Leaf.class, childClazz);
        if (existingChild != null) {
            return existingChild;
        }

        synchronized (this) {
            existingChild = findExistingChild(ObjTreeNode.Leaf.class, childClazz);
            if (existingChild != null)
                return existingChild;

            return addChild(new ObjTreeNode.Leaf(childClazz, this));
        }
    }

    public ObjTreeNode[] getChildren() {
        // The array returned may end in null slots; callers must stop at the first null.
        return children != null? children : EMPTY_CHILDREN;
    }

    public boolean hasNoChildren() {
        // True only before the first child is added, because addChild never sets children back to
        // null.
        return children == null;
    }

    public ObjTreeNode getParent() {
        return parent;
    }

    /**
     * Counts one object and adds its memory to generation gen. gen must be less than the number of
     * generations, or the array access throws.
     */
    public void incrementMemAndDirectObjCount(long incr, int gen) {
        // The counters array itself serves as the lock
        synchronized (retainedMemByGen) {
            retainedMemByGen[gen] += incr;
            numDirectRefObjsByGen[gen]++;
        }
    }

    /**
     * Adds memory but no object, so one object's memory can be added to a node without counting
     * the object there again.
     */
    public void incrementMemOnly(long incr, int gen) {
        // The counters array itself serves as the lock
        synchronized (retainedMemByGen) {
            retainedMemByGen[gen] += incr;
        }
    }

    public long getRetainedMemForAllGens() {
        // Sums the generations without taking the counters lock.
        return Arrays.stream(retainedMemByGen).sum();
    }

    public long getRetainedMemInOldGen() {
        // Index 2 is used as the old generation here and in getNumObjsInOldGen and the old-gen
        // name methods.
        return retainedMemByGen[2];
    }

    public long getRetainedMemInGen(int gen) {
        return retainedMemByGen[gen];
    }

    public int getNumObjsForAllGens() {
        return Arrays.stream(numDirectRefObjsByGen).sum();
    }

    public int getNumObjsInOldGen() {
        return numDirectRefObjsByGen[2];
    }

    public int getNumObjsInGen(int gen) {
        return numDirectRefObjsByGen[gen];
    }

    /**
     * Follows parent links up to the nearest GCRoot; the node itself is returned when it is a
     * root.
     */
    public GCRoot getGCRoot() {

        ObjTreeNode curParent = this;
        while (true) {
            if (curParent instanceof GCRoot) {
                return (GCRoot)curParent;
            }
            curParent = curParent.parent;
        }
    }

    /**
     * Computes (and caches on every node on the way) the hash of the chain from the GC root down to this node.
     */
    public int calculateChainHashCode() {

        // A non-zero value is a cached result, either the value computed on an earlier call or a
        // value written while hashing a node below this one.
        if (hashCodeFromRoot != 0) {
            return hashCodeFromRoot;
        }

        // Holds the uncached nodes from this one upward, so they can then be hashed from the top
        // down.
        ArrayList<ObjTreeNode> stack = new ArrayList<>(40);
        ObjTreeNode cur = this;
        while (true) {

            // The GCRoot itself is never pushed, so its identity adds nothing to the hash: two
            // roots with the same path below them give the same values, differing only in sign
            // when one root is the unreachable one.
            if (cur.hashCodeFromRoot != 0 || cur instanceof GCRoot) {
                break;
            }
            stack.add(cur);
            cur = cur.getParent();
        }

        // We either reached GCRoot or a known hashCode value
        int hash = cur instanceof GCRoot? 0 : cur.hashCodeFromRoot;

        // It's considered alive unless reached GCRootUnreachable or continuing a non-live chain
        boolean live = hash == 0? !(cur instanceof GCRootUnreachable) : hash > 0;

        // Works downward so each node's value builds on its parent's. Example: a live parent
        // cached at 5 and a child whose hashCode is 7 give 5*31+7 = 162. Under a parent cached at
        // -162, a child with hashCode 3 gives -162*31+3 = -5019, then 5019 after abs, then -5019
        // after negation.
        for (int i=stack.size() - 1; i>=0; i--) {
            cur = stack.get(i);

            hash = hash * 31 + cur.hashCode();
            // Math.abs clears the sign so that the sign can record liveness on the next step.
            hash = Math.abs(hash);
            if (hash == 0) {
                // 0 is reserved for "not computed yet"
                hash = 1;
            }

            // The live flag is set once from where the walk stopped and applies to every node
            // written in this loop.
            if (!live) {
                // Chains from the unreachable root are marked with negative values
                hash = -hash;
            }
            // Caches the value on each node in the walk, so a later call from a lower node stops
            // here.
            cur.hashCodeFromRoot = hash;
        }

        // Returns the value for this node, the last one written. For a GCRoot the stack is empty
        // and 0 is returned without caching anything.
        return hash;
    }

    public String getName(Heap heap, JFormatter f) {
        // Default name is the formatted class name; Field, List, Map and the roots override it.
        return f.clsName(clazz.humanFriendlyName);
    }

    public String getNameAndNums(Heap heap, JFormatter f) {
        // Non-leaf nodes use the formatter's arrow and "reference(s)"; Leaf overrides this with
        // "self" and "object(s)".
        return getNameAndNums(heap, f, f.seArrow(), "reference(s)");
    }

    protected String getNameAndNums(Heap heap, JFormatter f, String prefix, String suffix) {
        long mem = getRetainedMemForAllGens();
        int numRefs = getNumObjsForAllGens();
        // The count uses "%,d", which adds digit grouping for the default locale; in an English
        // locale 1234 prints as "1,234".
        return getName(heap, f) + ' ' + prefix + ' ' + f.k(mem) + ", " + String.format("%,d", numRefs) + ' ' + suffix;
    }

    public String getNameAndNumsOldGen(Heap heap, JFormatter f) {
        return getNameAndNumsOldGen(heap, f, f.seArrow(), "reference(s)");
    }

    protected String getNameAndNumsOldGen(Heap heap, JFormatter f, String prefix, String suffix) {
        // The same text as getNameAndNums, but only generation 2's memory and count are shown.
        long mem = getRetainedMemInGen(2);
        int numRefs = getNumObjsInGen(2);
        return getName(heap, f) + ' ' + prefix + ' ' + f.k(mem) + ", " + String.format("%,d", numRefs) + ' ' + suffix;
    }

    @Override
    public String toString() {
        // Uses the plain formatter and passes no heap, so the text is the node's name with no
        // formatting.
        return getName(null, JFormatter.noFormat());
    }

    /**
     * The list starts with this node and ends with the top of the chain, the node whose parent is
     * null.
     */
    public ArrayList<String> getReverseChain(Heap heap, JFormatter f) {
        ArrayList<String> chain = new ArrayList<>();
        ObjTreeNode elem = this;
        do {
            chain.add(elem.getName(heap, f));
            elem = elem.parent;
        } while (elem != null);

        return chain;
    }

    /**
     * Builds a one-line debug path from up to 8 names at each end. For example, a chain of 20
     * prints elements 0 to 7, then "... (4 elements) ...", then elements 12 to 19. A chain of 8 or
     * fewer prints every element once.
     */
    public String getReverseChainAsSingleStringDebug(Heap heap) {

        ArrayList<String> chain = getReverseChain(heap, JFormatter.noFormat());
        int chainLen = chain.size();
        StringBuilder result = new StringBuilder(20 * chainLen);
        int interestingElemNum = 8;
        for (int i=0; i<Math.min(interestingElemNum, chainLen); i++) {
            result.append(" <-- ").append(chain.get(i));
        }
        if (chainLen > interestingElemNum) {
            if (chainLen > interestingElemNum*2) {
                result.append(" <-- ... (").append(chainLen - interestingElemNum * 2).append(" elements) ...");
            }
            for (int i=chainLen - interestingElemNum; i<chainLen; i++) {
                result.append(" <-- ").append(chain.get(i));
            }
        }

        return result.toString();
    }

    /**
     * Subclasses compare kind and class name only, never the parent, so equal nodes can sit under
     * different parents.
     */
    public abstract boolean equals(Object other);

    @Override
    public abstract int hashCode();

    @Override
    public ObjTreeNode clone() {
        try {
            ObjTreeNode result = (ObjTreeNode)super.clone();
            result.retainedMemByGen = new long[this.retainedMemByGen.length];
            result.numDirectRefObjsByGen = new int[this.numDirectRefObjsByGen.length];
            for (int i=0; i<retainedMemByGen.length; i++) {
                result.retainedMemByGen[i] = this.retainedMemByGen[i];
                result.numDirectRefObjsByGen[i] = this.numDirectRefObjsByGen[i];
            }

            return result;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    /**
     * Clones the reverse chain (from this node to GC root),
     * replacing the actual GC root with newRoot - which can be a GCRootAggregated.
     * Returns the cloned element at the bottom of the cloned chain.
     */
    public ObjTreeNode cloneReverseChainWithNewRoot(GCRoot newRoot) {

        // A root stands in for itself, so cloning a root just returns the new root.
        if (this instanceof GCRoot) {
            return newRoot;
        }

        // Clones this node and each ancestor below the root, linking each copy to the next. For a
        // chain Root <- A <- B, calling this on B gives B' -> A' -> newRoot and leaves the
        // original chain unchanged.
        ObjTreeNode first = this.clone();
        ObjTreeNode cur = first;
        while (!(cur.getParent() instanceof GCRoot)) {
            ObjTreeNode newParent = cur.getParent().clone();
            cur.parent = newParent;
            cur = newParent;
        }
        cur.parent = newRoot;

        return first;
    }

    /**
     * Copies only this node, counters included, and attaches the copy to newParent; the original's
     * parent is not changed.
     */
    public ObjTreeNode cloneAndSetNewParent(ObjTreeNode newParent) {
        ObjTreeNode result = this.clone();
        result.parent = newParent;
        return result;
    }

    /**
     * Adds the other node's counters to this node and, recursively, the other's ancestors' counters to this node's ancestors.
     */
    public void mergeMemAndObjCount(ObjTreeNode other) {

        // Takes no lock. The other node's arrays must be at least as long as this node's.
        for (int i=0; i<retainedMemByGen.length; i++) {
            retainedMemByGen[i] += other.retainedMemByGen[i];
            numDirectRefObjsByGen[i] += other.numDirectRefObjsByGen[i];
        }

        // Recurses in step up both chains, adding other's parent into this node's parent and so on
        // up to and including this chain's root. Example: for A <- B merged with A' <- B', B gets
        // B' and A gets A'. The other chain must be at least as long.
        ObjTreeNode parent = getParent();
        if (parent != null) {
            parent.mergeMemAndObjCount(other.getParent());
        }
    }

    /**
     * Matches on class name, not JClass identity, and on field index. The loop can stop at the
     * first null because addChild fills slots from the start.
     */
    private ObjTreeNode findExistingFieldChild(JClass objClazz, int fieldIdx) {
        ObjTreeNode[] children = getChildren();
        for (int i=0; i<children.length; i++) {
            if (children[i] == null) {
                break;
            }

            if (children[i] instanceof ObjTreeNode.Field) {
                ObjTreeNode.Field child = (ObjTreeNode.Field)children[i];
                if (child.clazz.name.equals(objClazz.name) && child.fieldIdx == fieldIdx) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Compares getClass() exactly, so a node of a subclass of kind does not match.
     */
    protected ObjTreeNode findExistingChild(Class kind, JClass clazz) {
        ObjTreeNode[] children = getChildren();
        for (int i=0; i<children.length; i++) {
            if (children[i] == null) {
                break;
            }

            if (children[i].getClass() == kind) {
                ObjTreeNode child = children[i];
                if (child.clazz.name.equals(clazz.name)) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * A match needs both the map class name and the same keys/values flag.
     */
    private ObjTreeNode findExistingMapChild(JClass mapClazz, boolean isKeys) {
        ObjTreeNode[] children = getChildren();
        for (int i=0; i<children.length; i++) {
            if (children[i] == null) {
                break;
            }

            if (children[i] instanceof ObjTreeNode.Map) {
                ObjTreeNode.Map child = (ObjTreeNode.Map)children[i];
                if (child.clazz.name.equals(mapClazz.name) && child.isKeys == isKeys) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Appends without checking for an equal child; the get*Child methods check before calling
     * this.
     */
    protected synchronized ObjTreeNode addChild(ObjTreeNode child) {
        if (children == null) {
            // Starts with two slots; most nodes have few children.
            children = new ObjTreeNode[2];
        }

        final int curArraySize = children.length;

        // The array is full when its last slot is used, because slots are filled from the left
        // with no gaps.
        if (children[curArraySize - 1] != null) {
            ObjTreeNode[] oldChildren = children;

            // Grow by 1.5 times
            children = new ObjTreeNode[curArraySize * 3 / 2];

            System.arraycopy(oldChildren, 0, children, 0, curArraySize);

            // After the copy, index curArraySize is the first free slot.
            children[curArraySize] = child;
        } else {
            // Find the first free slot after the last occupied one
            int idx = curArraySize - 1;
            // Walks back from the end to the last used slot and writes just after it. With [X,
            // null, null], idx moves 2 -> 1 -> 0, stops on X, and the child goes to index 1; with
            // an all-null array idx reaches -1 and the child goes to index 0.
            while (true) {
                if (idx < 0 || children[idx] != null)
                    break;
                idx--;
            }

            children[idx + 1] = child;
        }

        return child;
    }

    /**
     * Used to describe an object's field in a chain.
     */
    public static class Field extends ObjTreeNode {

        /**
         * Index passed to clazz.getDefinedInstanceField to resolve the field's name and JField.
         */
        public final int fieldIdx;

        /**
         * Set when repeated references through the same field (or the finalizer's "next" fields)
         * have been collapsed into this node.
         */
        public boolean isCollapsed;

        protected Field(JClass clazz, ObjTreeNode parent, int fieldIdx) {
            super(clazz, parent);
            this.fieldIdx = fieldIdx;
        }

        @Override
        public String getName(Heap heap, JFormatter f) {
            // A collapsed node prints braces around the field, such as "Node.{next}" instead of
            // "Node.next".
            String sep1 = isCollapsed ? ".{" : ".";
            String sep2 = isCollapsed ? "}" : "";
            return f.clsName(clazz.humanFriendlyName) + f.fieldName(sep1 + clazz.getDefinedInstanceField(fieldIdx).name + sep2);
        }

        public JField getField() {
            return clazz.getDefinedInstanceField(fieldIdx);
        }

        @Override
        public boolean equals(Object other) {
            if (! (other instanceof Field)) {
                return false;
            }

            ObjTreeNode.Field otherField = (Field)other;
            // Ignores parent and isCollapsed, so a collapsed node equals a non-collapsed node for
            // the same field.
            return clazz.name.equals(otherField.clazz.name) && fieldIdx == otherField.fieldIdx;
        }

        @Override
        public int hashCode() {
            // Mixes the field index into the class name hash, so different fields of one class
            // hash differently.
            return clazz.name.hashCode() * 31 + fieldIdx;
        }

        /**
         * Only ever sets the flag to true; no code here clears it.
         */
        protected synchronized void convertToCollapsedIfNeeded() {
            isCollapsed = true;
        }
    }

    /**
     * Used to describe an object's array in a chain.
     */
    public static class Array extends ObjTreeNode {

        protected Array(JClass clazz, ObjTreeNode parent) {
            super(clazz, parent);
        }

        @Override
        public boolean equals(Object other) {
            if (! (other instanceof ObjTreeNode.Array)) {
                return false;
            }

            ObjTreeNode.Array otherArr = (ObjTreeNode.Array)other;
            // Arrays of the same class name are equal whatever their parent.
            return clazz.name.equals(otherArr.clazz.name);
        }

        @Override
        public int hashCode() {
            // Each node kind adds a different constant (100_000 for Array, 100_001 List, 100_003
            // or 100_004 Map, 100_011 Leaf), so different kinds of the same class hash
            // differently.
            return clazz.name.hashCode() * 31 + 100_000;
        }
    }

    /**
     * Used to describe an object's list in a chain.
     */
    public static class List extends ObjTreeNode {

        protected List(JClass clazz, ObjTreeNode parent) {
            super(clazz, parent);
        }

        @Override
        public String getName(Heap heap, JFormatter f) {
            // Braces mark the node as the list's contents rather than a field, such as
            // "{ArrayList}".
            return f.clsName("{" + clazz.humanFriendlyName + "}");
        }

        @Override
        public boolean equals(Object other) {
            if (! (other instanceof ObjTreeNode.List)) {
                return false;
            }

            ObjTreeNode.List otherList = (ObjTreeNode.List)other;
            // Lists of the same class name are equal whatever their parent.
            return clazz.name.equals(otherList.clazz.name);
        }

        @Override
        public int hashCode() {
            // See the per-kind constants noted on Array.hashCode.
            return clazz.name.hashCode() * 31 + 100_001;
        }
    }

    /**
     * Used to describe an object's map in a chain, e.g. {SomeMap}.keys
     */
    public static class Map extends ObjTreeNode {

        /** Whether this node stands for the map's keys (true) or its values (false). */
        protected final boolean isKeys;

        protected Map(JClass clazz, ObjTreeNode parent, boolean isKeys) {
            super(clazz, parent);
            // Fixed at construction, so keys and values of one map stay separate children.
            this.isKeys = isKeys;
        }

        @Override
        public String getName(Heap heap, JFormatter f) {
            // Appends ".keys" or ".values" after the braced class name.
            return f.clsName("{" + clazz.humanFriendlyName + "}") + f.fieldName("." + (isKeys? "keys" : "values"));
        }

        @Override
        public boolean equals(Object other) {
            if (! (other instanceof ObjTreeNode.Map)) {
                return false;
            }

            ObjTreeNode.Map otherMap = (ObjTreeNode.Map)other;
            // Keys and values nodes of the same map class are not equal.
            return clazz.name.equals(otherMap.clazz.name) && isKeys == otherMap.isKeys;
        }

        @Override
        public int hashCode() {
            // Keys add 100_003 and values add 100_004, so the two sides hash differently.
            return clazz.name.hashCode() * 31 + 100_002 + (isKeys? 1 : 2);
        }
    }

    /**
     * Used to describe a leaf object in a chain.
     */
    public static class Leaf extends ObjTreeNode {

        protected Leaf(JClass clazz, ObjTreeNode parent) {
            // A Leaf is where a chain ends, in the object whose memory it counts.
            super(clazz, parent);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ObjTreeNode.Leaf)) {
                return false;
            }

            ObjTreeNode.Leaf otherCh = (ObjTreeNode.Leaf)other;
            // Leaves of the same class name are equal whatever their parent.
            return clazz.name.equals(otherCh.clazz.name);
        }

        @Override
        public int hashCode() {
            // See the per-kind constants noted on Array.hashCode.
            return clazz.name.hashCode() * 31 + 100_011;
        }

        @Override
        public String getNameAndNums(Heap heap, JFormatter f) {
            // A leaf counts its own objects, so it uses "self" and "object(s)" instead of the
            // arrow and "reference(s)".
            return getNameAndNums(heap, f, "self", "object(s)");
        }

        @Override
        public String getNameAndNumsOldGen(Heap heap, JFormatter f) {
            // Same wording as getNameAndNums, limited to generation 2.
            return getNameAndNumsOldGen(heap, f, "self", "object(s)");
        }
    }

    /**
     * Root of a reference chain, standing for one or more heap GC roots.
     */
    public abstract static class GCRoot extends ObjTreeNode {

        /**
         * Creates a GCRootSingle for a single heap root, a GCRootAggregated otherwise.
         */
        public static GCRoot create(ArrayList<HeapGCRoot> roots, Heap heap) {

            // One heap root gives a GCRootSingle.
            if (roots.size() == 1) {
                return new GCRootSingle(roots.get(0), heap);
            }

            // Any other list size goes to GCRootAggregated, which sorts the list in place and
            // keeps it.
            return new GCRootAggregated(roots, heap);
        }

        public boolean isLive() {
            // Only GCRootUnreachable, or a subclass of it, counts as not live;
            // calculateChainHashCode applies the same test.
            return !(this instanceof GCRootUnreachable);
        }

        protected GCRoot(JClass clazz) {
            // A null parent makes this node the top of every chain; getGCRoot, getReverseChain and
            // mergeMemAndObjCount stop here.
            super(clazz, null);
        }

        public abstract HeapGCRoot getFirstHeapGCRoot();

        public abstract java.util.List<HeapGCRoot> getHeapGCRoots();

        public abstract void addHeapRootsToList(ArrayList<HeapGCRoot> result);

        /**
         * Returns true if this root equals the other one, or if its heap roots are contained in the other
         * (aggregated) root. This is not a symmetric check.
         */
        public abstract boolean equalsOrSubsetOf(GCRoot other);

        @Override
        public int hashCode() {
            // Each concrete root subclass shown overrides this with a real hash.
            throw new RuntimeException("hashCode() not implemented for this GCRoot subclass");
        }
    }

    public static class GCRootSingle extends GCRoot {

        public final HeapGCRoot root;

        protected GCRootSingle(HeapGCRoot root, Heap heap) {
            // The node's class comes from the root object's class as HeapGCRoot reports it for
            // this heap.
            super(root.getRootObjClazz(heap));
            this.root = root;
        }

        @Override
        public HeapGCRoot getFirstHeapGCRoot() {
            return root;
        }

        @Override
        public java.util.List<HeapGCRoot> getHeapGCRoots() {
            // Wraps the single root in a one-element immutable list.
            return Collections.singletonList(root);
        }

        @Override
        public void addHeapRootsToList(ArrayList<HeapGCRoot> result) {
            result.add(root);
        }

        @Override
        public String getName(Heap heap, JFormatter f) {
            return root.asString(heap, f);
        }

        @Override
        public boolean equals(Object other) {
            // Compares exact runtime classes, so a GCRootSingle never equals a GCRootUnreachable,
            // which extends it.
            if (this.getClass() != other.getClass()) {
                return false;
            }

            return root.equals(((GCRootSingle)other).root);
        }

        @Override
        public int hashCode() {
            return root.hashCode();
        }

        @Override
        public boolean equalsOrSubsetOf(GCRoot other) {

            // Equal single roots count as a subset.
            if (this.equals(other)) {
                return true;
            }

            if (! (other instanceof GCRootAggregated)) {
                return false;
            }

            // Check GCRootAggregated if it contains such root
            ArrayList<HeapGCRoot> otherRoots = ((GCRootAggregated)other).roots;
            // contains uses HeapGCRoot.equals to find this root among the aggregate's roots.
            return otherRoots.contains(root);
        }
    }

    public static class GCRootAggregated extends GCRoot {

        public final ArrayList<HeapGCRoot> roots;

        /** Use 'create()' unless you need GCRootAggregated specifically */
        protected GCRootAggregated(ArrayList<HeapGCRoot> roots, Heap heap) {
            // Sorts the caller's list in place and keeps that same list as the field.
            super(roots.get(0).getRootObjClazz(heap));    // get the class from the first root
            // Sort by root type (descending ordinal), then by id
            Collections.sort(roots,
                    (r1, r2) -> {
                        // Sorts by higher rootType ordinal first. Roots of equal type then go by
                        // ascending id: ids 7 and 4 sort as 4, 7. Long.signum reduces the long
                        // difference to -1, 0 or 1 so it fits the comparator's int.
                        int ordinalDiff = r2.rootType.ordinal() - r1.rootType.ordinal();
                        if (ordinalDiff != 0) {
                            return ordinalDiff;
                        }

                        return Long.signum(r1.id - r2.id);
                    });
            this.roots = roots;
        }

        @Override
        public HeapGCRoot getFirstHeapGCRoot() {
            // After the sort, this is the root with the highest type ordinal and, among those, the
            // lowest id.
            return roots.get(0);
        }

        @Override
        public java.util.List<HeapGCRoot> getHeapGCRoots() {
            // Returns the internal list itself, not a copy.
            return roots;
        }

        @Override
        public void addHeapRootsToList(ArrayList<HeapGCRoot> result) {
            result.addAll(roots);
        }

        @Override
        public String getName(Heap heap, JFormatter f) {
            return GCRootAggregated.aggrRootToSingleString(roots, heap, f);
        }

        @Override
        public boolean equals(Object other) {
            if (this.getClass() != other.getClass()) {
                return false;
            }

            // List equality is element by element in order; the constructor's sort puts the same
            // set of roots into the same order.
            return roots.equals(((GCRootAggregated) other).roots);
        }

        @Override
        public int hashCode() {
            int code = 0;
            for (HeapGCRoot root : roots) {
                // Folds each root's hash in list order, matching the order-sensitive equals.
                code = code * 31 + root.hashCode();
            }
            return code;
        }

        @Override
        public boolean equalsOrSubsetOf(GCRoot other) {

            if (this.equals(other)) {
                return true;
            }

            if (! (other instanceof GCRootAggregated)) {
                return false;
            }

            // Check the other GCRootAggregated contains all roots in this GCRootAggregated
            ArrayList<HeapGCRoot> otherRoots = ((GCRootAggregated)other).roots;
            // Every root of this aggregate must appear somewhere in the other's list; order and
            // extra roots in the other do not matter.
            return otherRoots.containsAll(roots);
        }

        private static String aggrRootToSingleString(ArrayList<HeapGCRoot> heapRoots, Heap heap, JFormatter f) {
            // Threads are counted over all roots, while only the first
            // MAX_ROOTS_TO_PRINT_IN_AGGR_ROOT roots are listed, grouped by kind in the order each
            // kind first appears, such as "T1(Foo) [1,2], T2 [Bar.x] ... and 3 more GC roots (2
            // thread(s))".
            int nRootsToPrint = Math.min(heapRoots.size(), ObjTreeNode.MAX_ROOTS_TO_PRINT_IN_AGGR_ROOT);
            IntOpenHashSet distinctThreads = new IntOpenHashSet();
            for (HeapGCRoot heapRoot : heapRoots) {
                if (heapRoot instanceof HeapGCRoot.JavaLocal) {
                    distinctThreads.add(((HeapGCRoot.JavaLocal)heapRoot).threadSerialNo);
                }
            }
            int nThreads = distinctThreads.size();

            // kind -> comma-separated ids
            LinkedHashMap<String, StringBuilder> kindToIds = new LinkedHashMap<>(4);
            for (int i=0; i<nRootsToPrint; i++) {
                HeapGCRoot root = heapRoots.get(i);
                String kind;
                String id;

                String type = root.rootType.toString();
                // Local-variable roots include the root object's class in their kind, so locals
                // that hold different classes form separate groups.
                if (root.rootType == HeapGCRoot.RootType.JAVA_LOCAL) {
                    JClass clazz = root.getRootObjClazz(heap);
                    String cls = clazz != null? f.clsName(clazz.humanFriendlyName) : "";
                    kind = type + "(" + cls + ")";
                    id = root.idAsString();
                } else if (root.rootType == HeapGCRoot.RootType.JAVA_STATIC) {
                    kind = type;
                    HeapGCRoot.JavaStatic staticRoot = (HeapGCRoot.JavaStatic) root;
                    id = f.clsName(staticRoot.className) + '.' + f.fieldName(staticRoot.staticFieldName);
                } else {
                    kind = type;
                    id = root.idAsString();
                }

                StringBuilder idsForKind = kindToIds.get(kind);
                if (idsForKind == null) {
                    idsForKind = new StringBuilder(id);
                    kindToIds.put(kind, idsForKind);
                } else {
                    idsForKind.append(',').append(id);
                }
            }

            StringBuilder result = new StringBuilder(100);
            for (java.util.Map.Entry<String, StringBuilder> entry : kindToIds.entrySet()) {
                result.append(entry.getKey()).append(" [").append(entry.getValue()).append("], ");
            }

            String extra = "";
            if (heapRoots.size() > nRootsToPrint) {
                extra = " ... and " + (heapRoots.size() - nRootsToPrint) + " more GC roots";
            }
            if (nThreads > 0) {
                extra += " (" + nThreads + " thread(s))";
            }
            // Drops the trailing ", " left by the last group; heapRoots is non-empty here because
            // the constructor reads its first element.
            return result.substring(0, result.length() - 2) + extra;
        }

    }

    /** Special node indicating unreferenced objects/orphan/dead objects. */
    public static class GCRootUnreachable extends GCRootSingle {

        /**
         * Each kind bit sits in the low 32 bits of a child key, below the class index in the high
         * 32 bits. An array of class index 5 uses the key (5L << 32) | (1 << 30).
         */
        private static final int ARRAY_CODE = 1 << 30;
        private static final int LIST_CODE = 1 << 29;
        private static final int MAP_KEY_CODE = 1 << 28;
        private static final int MAP_VALUE_CODE = 1 << 27;
        private static final int LEAF_CODE = 1 << 26;

        /**
         * Maps a child key to its 1-based position in children; 0 is the map's default return
         * value, so a missing key reads as 0.
         */
        private Long2IntOpenHashMap childIdToIdx;
        /**
         * Next 1-based position; it matches the slot addChild uses because each key added here
         * adds exactly one child, under the same lock.
         */
        private int curChildIdx;

        /**
         * Passes a null heap to GCRootSingle's constructor and starts child positions at 1 so that
         * 0 can mean absent.
         */
        public GCRootUnreachable() {
            super(new HeapGCRoot.HeapGCRootUnreachable(), null);
            childIdToIdx = new Long2IntOpenHashMap(100);
            curChildIdx = 1;
        }

        @Override
        public ObjTreeNode getFieldChild(JClass objClazz, int fieldIdx) {
            // Field keys put the field index in the low half. Class index 3 and field 7 give the
            // key 0x0000000300000007.
            long clazzAndFieldId = (((long)objClazz.classListIdx) << 32) | fieldIdx;
            return getOrAddChild(clazzAndFieldId, () -> new ObjTreeNode.Field(objClazz, this, fieldIdx));
        }

        @Override
        public ObjTreeNode getArrayChild(JClass arrayClazz) {
            long clazzId = (((long)arrayClazz.classListIdx) << 32) | ARRAY_CODE;
            return getOrAddChild(clazzId, () -> new ObjTreeNode.Array(arrayClazz, this));
        }

        @Override
        public ObjTreeNode getListChild(JClass listClazz) {
            long clazzId = (((long)listClazz.classListIdx) << 32) | LIST_CODE;
            return getOrAddChild(clazzId, () -> new ObjTreeNode.List(listClazz, this));
        }

        @Override
        public ObjTreeNode getMapChild(JClass mapClazz, boolean isKeys) {
            long clazzId = (((long)mapClazz.classListIdx) << 32) | (isKeys ? MAP_KEY_CODE : MAP_VALUE_CODE);
            return getOrAddChild(clazzId, () -> new ObjTreeNode.Map(mapClazz, this, isKeys));
        }

        @Override
        public ObjTreeNode getLeafChild(JClass childClazz) {
            long clazzId = (((long)childClazz.classListIdx) << 32) | LEAF_CODE;
            return getOrAddChild(clazzId, () -> new ObjTreeNode.Leaf(childClazz, this));
        }

        /**
         * Looks up a child by its id, creating it if absent. Synchronized since children and the
         * id map can be modified from different threads.
         */
        private synchronized ObjTreeNode getOrAddChild(long childId, Supplier<ObjTreeNode> sup) {
            // 0 means there is no such child yet; stored indexes are 1-based
            int childIdx = childIdToIdx.get(childId);
            if (childIdx != 0) {
                // The stored position is 1-based, so subtract one to index children.
                return children[childIdx - 1];
            }

            // Records the position before adding, so the new child lands at curChildIdx - 1 in
            // children.
            childIdToIdx.put(childId, curChildIdx);
            curChildIdx++;
            // addChild writes to the first free slot, which is the position recorded above.
            return addChild(sup.get());
        }
    }
}
