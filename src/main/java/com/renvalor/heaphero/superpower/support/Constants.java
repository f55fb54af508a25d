/*
 * Holds shared fixed values for heap-dump analysis: pointer and object-header byte sizes for
 * 32-bit and 64-bit layouts, a heap-size limit, numeric generation codes with their display names,
 * display limits, and the fully qualified runtime class names and field names of JDK, Scala and
 * Guava types. Every member is a public static final primitive or String, apart from one String
 * array, and the class declares no methods.
 */
package com.renvalor.heaphero.superpower.support;

public class Constants {

    public static final int INT_SIZE_IN_BYTES = 4;
    public static final int LONG_SIZE_IN_BYTES = 8;
    /**
     * Reference sizes come in three modes: a 32-bit JVM uses 4-byte pointers, and a 64-bit JVM
     * uses either 4-byte narrow pointers or 8-byte wide ones; the header sizes below pair with
     * these same three modes.
     */
    public static final byte POINTER_SIZE_IN_32BIT_MODE = 4;

    public static final byte NARROW_POINTER_SIZE_IN_64BIT_MODE = 4;
    public static final byte WIDE_POINTER_SIZE_IN_64BIT_MODE = 8;

    /**
     * The two 64-bit header sizes differ by 4, exactly the gap between the narrow and wide pointer
     * sizes above, while the 32-bit header is 8.
     */
    public static final byte OBJ_HEADER_SIZE_IN_32BIT_MODE = 8;
    public static final byte OBJ_HEADER_SIZE_IN_NARROW_PTR_64BIT_MODE = 12;
    public static final byte OBJ_HEADER_SIZE_IN_WIDE_PTR_64BIT_MODE = 16;

    /**
     * At an 8-byte alignment a 20-byte layout pads up to 24, while a 16-byte one stays 16.
     */
    public static final byte DEFAULT_OBJ_ALIGNMENT_IN_MEMORY = 8;

    /**
     * The L suffix makes the whole product long arithmetic: 32 * 1024^3 = 34,359,738,368 (32 GiB)
     * is larger than Integer.MAX_VALUE and would overflow as an int expression.
     */
    public static final long HEAP_MX_THRESHOLD = 32L * 1024 * 1024 * 1024;

    /**
     * GEN_NAMES_CAPITAL is indexed by these codes, so 0 gives NONE, 1 YOUNG, 2 OLD and 3 PERM; the
     * array order must stay in step with the numbers here.
     */
    public static final byte GEN_YOUNG = 1;
    public static final byte GEN_OLD = 2;
    public static final byte GEN_PERM = 3;
    public static final byte GEN_UNDEFINED = 0;
    /**
     * Four codes, 0 to 3, is why two bits suffice (2^2 = 4); a fifth generation code would need
     * three bits.
     */
    public static final byte GEN_TOTAL_NUM = 4;
    public static final byte GEN_REQUIRED_BITS = 2; // Bits required to store the 'short' representation of a generation.
    public static final String[] GEN_NAMES_CAPITAL = {"NONE", "YOUNG", "OLD", "PERM"};

    public static final int REF_CHAIN_LEN_THRESHOLD = 1000;

    /**
     * Display length limit in characters, passed to MiscUtils.escapeSpecialsAndAddQuotes by
     * JTypes.getValueForStringOrEquivalentObj.
     */
    public static final int MAX_DISPLAYED_STRING_LEN = 140;

    /**
     * Names are runtime class names as a heap dump records them, with '$' between an outer and a
     * nested class, so HashMap's node type appears as java.util.HashMap$Node.
     */
    public static final String J_U_HASHMAP = "java.util.HashMap";
    /**
     * The _TEMPLATE strings join several alternative class names for the same role with '|', so
     * one constant lists every accepted spelling of an entry or node class.
     */
    public static final String J_U_HASHMAP_ENTRY_TEMPLATE = "java.util.HashMap$Entry|java.util.HashMap$Node|java.util.HashMap$HashMapEntry";
    public static final String J_U_LINKEDHASHMAP = "java.util.LinkedHashMap";
    public static final String J_U_LINKEDHASHMAP_ENTRY_TEMPLATE = "java.util.LinkedHashMap$Entry|java.util.LinkedHashMap$LinkedHashMapEntry|java.util.LinkedHashMap$LinkedEntry";
    public static final String J_U_CHM = "java.util.concurrent.ConcurrentHashMap";
    public static final String J_U_CHM_SEGMENT = "java.util.concurrent.ConcurrentHashMap$Segment";
    public static final String J_U_CHM_ENTRY = "java.util.concurrent.ConcurrentHashMap$HashEntry";
    public static final String J_U_CHM_NODE = "java.util.concurrent.ConcurrentHashMap$Node";
    public static final String J_U_CHM_FORWARDING_NODE = "java.util.concurrent.ConcurrentHashMap$ForwardingNode";
    public static final String J_U_CHM_TREE_NODE = "java.util.concurrent.ConcurrentHashMap$TreeNode";
    public static final String J_U_CHM_TREE_BIN = "java.util.concurrent.ConcurrentHashMap$TreeBin";
    public static final String J_U_CHM_COUNTERCELL = "java.util.concurrent.ConcurrentHashMap$CounterCell";
    public static final String J_U_HASHTABLE = "java.util.Hashtable";
    public static final String J_U_HASHTABLE_ENTRY_TEMPLATE = "java.util.Hashtable$Entry|java.util.Hashtable$HashtableEntry";
    public static final String J_U_PROPERTIES = "java.util.Properties";
    public static final String J_L_S_PROPERTIES_ANDROID = "java.lang.System$PropertiesWithNonOverrideableDefaults";
    public static final String J_U_ARRAYLIST = "java.util.ArrayList";
    public static final String J_U_VECTOR = "java.util.Vector";
    public static final String J_U_STACK = "java.util.Stack";
    public static final String J_U_LINKEDLIST = "java.util.LinkedList";
    public static final String J_U_LINKEDLIST_NODE_TEMPLATE = "java.util.LinkedList$Node|java.util.LinkedList$Entry|java.util.LinkedList$Link";
    public static final String J_U_C_LINKEDBLOCKINGQUEUE = "java.util.concurrent.LinkedBlockingQueue";
    public static final String J_U_C_LINKEDBLOCKINGQUEUE_NODE = "java.util.concurrent.LinkedBlockingQueue$Node";
    public static final String J_U_C_LINKEDBLOCKINGDEQUE = "java.util.concurrent.LinkedBlockingDeque";
    public static final String J_U_C_LINKEDBLOCKINGDEQUE_NODE = "java.util.concurrent.LinkedBlockingDeque$Node";
    public static final String J_U_HASHSET = "java.util.HashSet";
    public static final String J_U_LINKEDHASHSET = "java.util.LinkedHashSet";
    public static final String J_U_TREEMAP = "java.util.TreeMap";
    public static final String J_U_TREEMAP_SUBASC = "java.util.TreeMap$AscendingSubMap";
    public static final String J_U_TREEMAP_SUBDESC = "java.util.TreeMap$DescendingSubMap";
    public static final String J_U_TREEMAP_ENTRY_TEMPLATE = "java.util.TreeMap$Entry|java.util.TreeMap$TreeMapEntry|java.util.TreeMap$Node";
    public static final String J_U_TREESET = "java.util.TreeSet";
    public static final String J_U_WEAKHASHMAP = "java.util.WeakHashMap";
    public static final String J_U_WEAKHASHMAP_ENTRY = "java.util.WeakHashMap$Entry";
    public static final String J_U_CSLM = "java.util.concurrent.ConcurrentSkipListMap";
    public static final String J_U_CSLM_NODE = "java.util.concurrent.ConcurrentSkipListMap$Node";
    public static final String J_U_CSLM_INDEX = "java.util.concurrent.ConcurrentSkipListMap$Index";
    public static final String S_IMMUT_HASHTRIEMAP = "scala.collection.immutable.HashMap$HashTrieMap";
    public static final String S_IMMUT_HASHMAP1 = "scala.collection.immutable.HashMap$HashMap1";
    public static final String S_IMMUT_HASHMAPCOLLISION1 = "scala.collection.immutable.HashMap$HashMapCollision1";
    public static final String SCALA_IMMUT_LISTMAP = "scala.collection.immutable.ListMap";
    public static final String S_IMMUT_LISTMAPNODE = "scala.collection.immutable.ListMap$Node";
    /**
     * A trailing '$' is how Scala names the class of a singleton object, as with EmptyListMap$,
     * EmptyListSet$ and Nil$.
     */
    public static final String S_IMMUT_EMPTYLISTMAP = "scala.collection.immutable.ListMap$EmptyListMap$";
    public static final String S_IMMUT_HASHTRIESET = "scala.collection.immutable.HashSet$HashTrieSet";
    public static final String S_IMMUT_HASHSET1 = "scala.collection.immutable.HashSet$HashSet1";
    public static final String S_IMMUT_HASHSETCOLLISION1 = "scala.collection.immutable.HashSet$HashSetCollision1";
    public static final String SCALA_IMMUT_LISTSET = "scala.collection.immutable.ListSet";
    public static final String S_IMMUT_LISTSETNODE = "scala.collection.immutable.ListSet$Node";
    public static final String S_IMMUT_EMPTYLISTSET = "scala.collection.immutable.ListSet$EmptyListSet$";
    /**
     * $colon$colon is Scala's encoded form of the :: list cell class name.
     */
    public static final String S_IMMUT_COLON_COLON = "scala.collection.immutable.$colon$colon";
    public static final String S_IMMUT_NIL = "scala.collection.immutable.Nil$";
    public static final String S_MUT_HASHMAP = "scala.collection.mutable.HashMap";
    public static final String S_MUT_DEFAULTENTRY = "scala.collection.mutable.DefaultEntry";
    public static final String S_MUT_ARRAYBUFFER = "scala.collection.mutable.ArrayBuffer";
    public static final String S_MUT_LISTBUFFER = "scala.collection.mutable.ListBuffer";
    public static final String C_G_C_REG_IMMUT_MAP = "com.google.common.collect.RegularImmutableMap";
    public static final String C_G_C_REG_IMMUT_MAP_TERM_ENTRY = "com.google.common.collect.RegularImmutableMap$TerminalEntry";
    public static final String C_G_C_REG_IMMUT_MAP_NONTERM_ENTRY = "com.google.common.collect.RegularImmutableMap$NonTerminalEntry";
    public static final String J_U_C_ATOMIC_INT = "java.util.concurrent.atomic.AtomicInteger";

    public static final String J_L_R_REFERENCE_QUEUE = "java.lang.ref.ReferenceQueue";

    public static final String J_L_CLASS = "java.lang.Class";
    public static final String J_L_OBJECT = "java.lang.Object";
    public static final String J_L_STRING = "java.lang.String";
    /**
     * Array classes use JVM descriptor names: '[' marks an array, 'L...;' wraps an element class
     * and 'C' is char, giving String[] and char[] here.
     */
    public static final String J_L_STRING_ARRAY = "[Ljava.lang.String;";
    public static final String J_L_CHAR_ARRAY = "[C";
    public static final String J_L_STRINGBUILDER = "java.lang.StringBuilder";
    public static final String J_L_STRINGBUFFER = "java.lang.StringBuffer";
    public static final String J_L_SYSTEM = "java.lang.System";
    public static final String J_L_THREAD = "java.lang.Thread";
    public static final String J_L_OUTOFMEMORYERROR = "java.lang.OutOfMemoryError";
    public static final String J_L_R_FINALIZER = "java.lang.ref.Finalizer";
    /**
     * These three values are field names, not class names.
     */
    public static final String J_L_R_FINALIZER_REFERENT = "referent";
    public static final String J_L_R_FINALIZER_QUEUE = "queue";
    public static final String J_L_R_FINALIZER_UNFINALIZED = "unfinalized";

    public static final String J_L_R_WEAKREFERENCE = "java.lang.ref.WeakReference";
    public static final String J_L_R_SOFTREFERENCE = "java.lang.ref.SoftReference";
    public static final String J_L_R_PHANTOMREFERENCE = "java.lang.ref.PhantomReference";

}
