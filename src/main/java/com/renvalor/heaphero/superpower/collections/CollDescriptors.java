/*
 * Builds, once at construction, a table from collection class name to a CID factory for each JDK,
 * Scala and Guava collection class found in the heap dump, then answers descriptor requests by
 * looking up an object's exact class name in it. Each add method resolves the collection class and
 * its node, entry or terminator class through the Heap; if a needed class is missing, nothing is
 * registered and null comes back. Most add methods log exceptions instead of throwing them. Every
 * registration goes through addFactory, which also swaps the class's stats for collection
 * container stats. Some registrations depend on earlier ones: TreeMap submaps need the TreeMap
 * factory, and the Scala hash-trie factories take the list factories.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CollDescriptors {
    private static final Logger s_logger = LogManager.getLogger(CollDescriptors.class);
	/**
	 * Every class lookup goes through this one dump, so a factory is built only for classes that
	 * exist in it.
	 */
	private final Heap heap;
	/**
	 * Keyed by the exact class name. A second put for the same name would replace the earlier
	 * factory.
	 */
	private final HashMap<String, CID.Factory> classNameToDescFactory = new HashMap<>();
	
	/**
	 * Factories are built eagerly here. A class that getClassForName cannot find at this point
	 * never gets a factory.
	 */
	public CollDescriptors(Heap heap) {this.heap = heap; this.initFactories(); }
	
	/** Returns a CID for this object.
	 * 	If this object is of a type not supported yet, returns null.
	 */
	public CID getCollInstanceDesc(JObject coll, JThing[] fields) {
		// There is no superclass walk. An instance of a user subclass of java.util.HashMap finds
		// no entry, so the result is null.
		CID.Factory factory = this.classNameToDescFactory.get(coll.getClazz().name);
		// The fields array is passed through unchanged, so its layout must match what the chosen
		// factory expects.
		return factory != null ? factory.newCID(coll, fields) : null;
	}
	/**
	 * populates the factories for the different collection descriptors
	 */
	private void initFactories() {
		// base collections
		addArrayBasedNoEntryListFactory("java.util.ArrayList", "size", "elementData|array", 10);
        // Stack needs its own entry even though it reuses Vector's field names, because lookup is
        // by exact class name and does not inherit from Vector.
        addArrayBasedNoEntryListFactory("java.util.Vector", "elementCount", "elementData", 10);
        addArrayBasedNoEntryListFactory("java.util.Stack", "elementCount", "elementData", 10);
        // A '|' in a class-name argument lists alternatives. getClassForTemplate resolves the
        // entry class to the first name present in the dump; field names with '|' are passed on as
        // given.
        addArrayBasedEntryMapFactory("java.util.HashMap", "size", "table", 16,
                                     "java.util.HashMap$Entry|java.util.HashMap$Node|java.util.HashMap$HashMapEntry", "next");
        // Hashtable is registered with 1 where HashMap gets 16 for defaultNumEls, and its size
        // field may be named count or size.
        addArrayBasedEntryMapFactory("java.util.Hashtable", "count|size", "table", 1,
                                     "java.util.Hashtable$Entry|java.util.Hashtable$HashtableEntry", "next");
        // addPropertiesFactory picks between the Hashtable layout and the wrapped-map layout by
        // inspecting the class's fields.
        addPropertiesFactory("java.util.Properties");
        addPropertiesFactory("java.lang.System$PropertiesWithNonOverrideableDefaults");
        addJULinkedHashMapFactory();
        addConcurrentHashMapFactory();
        // Set-wrapping registrations also flag the backing map class (HashMap here) through
        // canBeWrappedByOtherCollection.
        addSetWrappingMapFactory("java.util.HashSet", "map|backingMap", "java.util.HashMap");
        addSetWrappingMapFactory("java.util.LinkedHashSet", "map|backingMap", "java.util.LinkedHashMap");
        addJavaUtilLinkedListFactory();
        addJavaUtilLinkedBlockingQueueFactory();
        addJavaUtilLinkedBlockingDequeFactory();
        // The returned factory is kept only to decide whether the TreeMap submap wrappers are
        // registered.
        CID.Factory juTreeMapFactory = addJavaUtilTreeMapFactory();
        // Submaps are registered only when the TreeMap factory was actually registered, that is,
        // when the call returned non-null.
        if (juTreeMapFactory != null) {
            addMapWrappingMapFactory("java.util.TreeMap$AscendingSubMap", "m", "java.util.TreeMap");
            addMapWrappingMapFactory("java.util.TreeMap$DescendingSubMap", "m", "java.util.TreeMap");
        }
        // TreeSet is registered whatever the TreeMap result; the null check above does not apply
        // to it.
        addSetWrappingMapFactory("java.util.TreeSet", "m|backingMap", "java.util.TreeMap");
        addJavaUtilWeakHashMapFactory();
        addConcurrentSkipListMapFactory();
        
        // Scala collections
        addArrayBasedNoEntryListFactory("scala.collection.mutable.ArrayBuffer",
                                        "size0|scala$collection$mutable$ResizableArray$$size1", "array", 16);
        // The Scala mutable HashMap keeps its element count in tableSize, and its entries are
        // DefaultEntry nodes chained through next.
        addArrayBasedEntryMapFactory("scala.collection.mutable.HashMap", "tableSize", "table", 16,
                                     "scala.collection.mutable.DefaultEntry", "next");
        // This may be null when ListMap classes are absent, and it is passed along as is to the
        // hash-trie map factory.
        CID.Factory scalaListMapFactory = addScalaListMapFactory();
        addScalaHashTrieMapFactory(scalaListMapFactory);
        // This may be null too, for example when ListSet$EmptyListSet$ is missing, and it is
        // handed to the hash-trie set factory the same way.
        CID.Factory scalaListSetFactory = addScalaListSetFactory();
        addScalaHashTrieSetFactory(scalaListSetFactory);
        addScalaColonColonListFactory();
        
        // ListBuffer reuses the generic linked-list factory over :: cells, with Nil$ as the stop
        // class that ends the chain.
        addLinkedListFactory("scala.collection.mutable.ListBuffer", "len",
                             "scala$collection$mutable$ListBuffer$$start",
                             "scala.collection.immutable.$colon$colon", "scala$collection$immutable$$colon$colon$$hd|head",
                             "tl", "scala.collection.immutable.Nil$");
        
        // google
        addGoogImmutableMapFactory();
	}

    /**
     * Returns null without registering when className is absent from the dump or an exception is
     * thrown.
     */
    private CID.Factory addArrayBasedNoEntryListFactory(String className, String sizeFieldName, String elsFieldName,
                                                        int defaultNumEls) {
        try {
            JClass clazz = heap.getClassForName(className);
            if (clazz == null) return null;
            return addFactory(new ArrayBasedNoEntryListCIDFactory(clazz, sizeFieldName, elsFieldName, defaultNumEls));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * The key and value field names are fixed to "key" and "value". Only the size, table and next
     * names vary per map type.
     */
    private CID.Factory addArrayBasedEntryMapFactory(String className, String sizeFieldName, String elsFieldName,
                                                     int defaultNumEls, String entryClassName, String entryNextFieldName) {
        try {
            ClAndE clAndE = getTopAndEntryClazz(className, entryClassName);
            if (clAndE == null) return null;
            return addFactory(new ArrayBasedEntryMapCIDFactory(clAndE.cl, sizeFieldName, elsFieldName, defaultNumEls,
                                                               clAndE.e, entryNextFieldName, "key", "value"));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * The entry class may be one of three names. getTopAndEntryClazz takes the first one present.
     */
    private CID.Factory addJULinkedHashMapFactory() {
        try {
            ClAndE clAndE =
                getTopAndEntryClazz("java.util.LinkedHashMap", 
                                    "java.util.LinkedHashMap$Entry|java.util.LinkedHashMap$LinkedHashMapEntry|java.util.LinkedHashMap$LinkedEntry");
            if (clAndE == null) return null;
            return addFactory(new JULinkedHashMapCIDFactory(clAndE.cl, clAndE.e));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * The layout is chosen by whether ConcurrentHashMap$Node exists. If it does, the node-based
     * factory is used; if not, the segment-based one.
     */
    private CID.Factory addConcurrentHashMapFactory() {
        try {
            if (heap.getClassForName("java.util.concurrent.ConcurrentHashMap$Node") != null) {
                // node based layout
                ClAndE clAndE = getTopAndEntryClazz("java.util.concurrent.ConcurrentHashMap", "java.util.concurrent.ConcurrentHashMap$Node");
                if (clAndE == null) return null;
                // These four helper classes are not null-checked, so any of them may reach the
                // factory as null.
                JClass forwardingNodeClazz = heap.getClassForName("java.util.concurrent.ConcurrentHashMap$ForwardingNode");
                JClass treeNodeClazz = heap.getClassForName("java.util.concurrent.ConcurrentHashMap$TreeNode");
                JClass treeBinClazz = heap.getClassForName("java.util.concurrent.ConcurrentHashMap$TreeBin");
                JClass counterCellClazz = heap.getClassForName("java.util.concurrent.ConcurrentHashMap$CounterCell");
                return addFactory(new ConcurrentHashMapJdk8CIDFactory(clAndE.cl, clAndE.e, forwardingNodeClazz, treeNodeClazz, treeBinClazz, counterCellClazz));
            } else {
                // In the segment layout, the Segment class fills the entry slot of ClAndE. The
                // actual HashEntry class is looked up separately below.
                ClAndE clAndE = getTopAndEntryClazz("java.util.concurrent.ConcurrentHashMap", "java.util.concurrent.ConcurrentHashMap$Segment");
                if (clAndE == null) return null;
                // Not null-checked; the segment factory may get a null entry class.
                JClass entryClazz = heap.getClassForName("java.util.concurrent.ConcurrentHashMap$HashEntry");
                return addFactory(new ConcurrentHashMapCIDFactory(clAndE.cl, clAndE.e, entryClazz));
            }
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * A null stop class is passed on, since this list ends without a terminator class. The start
     * field is tried under three names.
     */
    private CID.Factory addJavaUtilLinkedListFactory() {
        try {
            return addLinkedListFactory("java.util.LinkedList", "size", "first|header|voidLink",
                                        "java.util.LinkedList$Node|java.util.LinkedList$Entry|java.util.LinkedList$Link", 
                                        "item|element|data", "next", null);
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * The queue's factory also needs the AtomicInteger class, and no factory is registered if the
     * dump lacks it.
     */
    private CID.Factory addJavaUtilLinkedBlockingQueueFactory() {
        try {
            ClAndE clAndE = getTopAndEntryClazz("java.util.concurrent.LinkedBlockingQueue", "java.util.concurrent.LinkedBlockingQueue$Node");
            if (clAndE == null) return null;
            JClass atomicIntClazz = heap.getClassForName("java.util.concurrent.atomic.AtomicInteger");
            // An absent AtomicInteger class gives null even though both queue classes were found.
            if (atomicIntClazz == null) return null;
            return addFactory(new LinkedBlockingQueueCIDFactory(clAndE.cl, clAndE.e, atomicIntClazz));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Uses the generic linked-list factory with the count field as size and no stop class.
     */
    private CID.Factory addJavaUtilLinkedBlockingDequeFactory() {
        try {
            return addLinkedListFactory("java.util.concurrent.LinkedBlockingDeque", "count", "first",
                                        "java.util.concurrent.LinkedBlockingDeque$Node", "item", "next", null);
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * The caller in initFactories tests the result to gate the AscendingSubMap and
     * DescendingSubMap registrations.
     */
    private CID.Factory addJavaUtilTreeMapFactory() {
        try {
            ClAndE clAndE = getTopAndEntryClazz("java.util.TreeMap", 
                                                "java.util.TreeMap$Entry|java.util.TreeMap$TreeMapEntry|java.util.TreeMap$Node");
            if (clAndE == null) return null;
            return addFactory(new TreeMapCIDFactory(clAndE.cl, clAndE.e));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    private CID.Factory addJavaUtilWeakHashMapFactory() {
        try {
            ClAndE clAndE = getTopAndEntryClazz("java.util.WeakHashMap", "java.util.WeakHashMap$Entry");
            if (clAndE == null) return null;
            // ReferenceQueue may be absent; the factory then receives null for it.
            JClass refQueueClazz = heap.getClassForName("java.lang.ref.ReferenceQueue");
            return addFactory(new WeakHashMapCIDFactory(clAndE.cl, clAndE.e, refQueueClazz));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    private CID.Factory addConcurrentSkipListMapFactory() {
        try {
            ClAndE clAndE = getTopAndEntryClazz("java.util.concurrent.ConcurrentSkipListMap", "java.util.concurrent.ConcurrentSkipListMap$Node");
            if (clAndE == null) return null;
            // Index is looked up without a null check and passed as found.
            JClass indexClazz = heap.getClassForName("java.util.concurrent.ConcurrentSkipListMap$Index");
            return addFactory(new ConcurrentSkipListMapCIDFactory(clAndE.cl, clAndE.e, indexClazz));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Here the top class is the ListMap node, and the entry slot holds the EmptyListMap$
     * terminator class, not an entry class.
     */
    private CID.Factory addScalaListMapFactory() {
        try {
            ClAndE clazzAndStopper = 
                getTopAndEntryClazz("scala.collection.immutable.ListMap$Node", "scala.collection.immutable.ListMap$EmptyListMap$");
            if (clazzAndStopper == null) return null;
            return addFactory(new ScalaListMapCIDFactory(clazzAndStopper.cl, clazzAndStopper.e));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    private CID.Factory addScalaHashTrieMapFactory(CID.Factory scalaListMapFactory) {
        try {
            ClAndE clAndE = getTopAndEntryClazz("scala.collection.immutable.HashMap$HashTrieMap", "scala.collection.immutable.HashMap$HashMap1");
            if (clAndE == null) return null;
            // The collision class may be null and is not checked before the factory is built.
            JClass hashCollision1Clazz = heap.getClassForName("scala.collection.immutable.HashMap$HashMapCollision1");
            return addFactory(new ScalaHashTrieMapCIDFactory(clAndE.cl, clAndE.e, hashCollision1Clazz, scalaListMapFactory));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    private CID.Factory addScalaListSetFactory() {
        try {
            // Checking the terminator first returns null quietly. Otherwise getTopAndEntryClazz
            // would print its missing-class warning whenever ListSet$Node exists without
            // EmptyListSet$.
            if (heap.getClassForName("scala.collection.immutable.ListSet$EmptyListSet$") == null) {
                // no empty ListSet terminator in this dump, so the node based layout is not supported
                return null;
            }
            ClAndE clazzAndStopper = 
                getTopAndEntryClazz("scala.collection.immutable.ListSet$Node", "scala.collection.immutable.ListSet$EmptyListSet$");
            if (clazzAndStopper == null) return null;
            // The element is read from head or elem, and the next node is reached through $outer.
            // The chain stops at the EmptyListSet$ class.
            return addFactory(new ScalaSimpleListCIDFactory(clazzAndStopper.cl, "head|elem", "$outer", clazzAndStopper.e));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    private CID.Factory addScalaHashTrieSetFactory(CID.Factory scalaListSetFactory) {
        try {
            ClAndE clAndE = getTopAndEntryClazz("scala.collection.immutable.HashSet$HashTrieSet", "scala.collection.immutable.HashSet$HashSet1");
            if (clAndE == null) return null;
            JClass hashCollision1Clazz = heap.getClassForName("scala.collection.immutable.HashSet$HashSetCollision1");
            return addFactory(new ScalaHashTrieSetCIDFactory(clAndE.cl, clAndE.e, hashCollision1Clazz, scalaListSetFactory));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Each :: cell holds its element in hd (mangled name) or head and the rest in tl. Nil$ in the
     * entry slot ends the walk.
     */
    private CID.Factory addScalaColonColonListFactory() {
        try {
            ClAndE clazzAndStopper = getTopAndEntryClazz("scala.collection.immutable.$colon$colon", "scala.collection.immutable.Nil$");
            if (clazzAndStopper == null) return null;
            return addFactory(new ScalaSimpleListCIDFactory(clazzAndStopper.cl, "scala$collection$immutable$$colon$colon$$hd|head", "tl", 
                                                            clazzAndStopper.e));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Shared by LinkedList, LinkedBlockingDeque and ListBuffer. stopClazz is whatever
     * getClassForName returns for stopClassName and is passed unchecked.
     */
    private CID.Factory addLinkedListFactory(String className, String sizeFieldName,
                                             String startFieldName, String nodeClassName, 
                                             String elemFieldName, String nextFieldName, String stopClassName) {
        try {
            ClAndE clAndE = getTopAndEntryClazz(className, nodeClassName);
            if (clAndE == null) return null;
            JClass stopClazz = heap.getClassForName(stopClassName);          
            return addFactory(new LinkedListCIDFactory(clAndE.cl, sizeFieldName, startFieldName, clAndE.e, elemFieldName,
                                                       nextFieldName, stopClazz));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Prefers the NonTerminalEntry class and falls back to TerminalEntry. No factory is built only
     * when neither exists.
     */
    private CID.Factory addGoogImmutableMapFactory() {
        try {
            JClass colClazz = heap.getClassForName("com.google.common.collect.RegularImmutableMap");
            if (colClazz == null) return null;
            JClass entryClazz = heap.getClassForName("com.google.common.collect.RegularImmutableMap$NonTerminalEntry");
            if (entryClazz == null) {
                // fall back to the terminal entry class
                entryClazz = heap.getClassForName("com.google.common.collect.RegularImmutableMap$TerminalEntry");
                if (entryClazz == null) return null;
            }
            return addFactory(new GoogRegImmutableMapCIDFactory(colClazz, entryClazz));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * The wrapped map class is flagged only after the set class itself is found, so an absent set
     * leaves the flag untouched.
     */
    private CID.Factory addSetWrappingMapFactory(String className, String wrappedMapFieldName, String wrappedClassName) {
        try {
            JClass clazz = heap.getClassForName(className);
            if (clazz == null) return null; // no such class in this dump
            JClass wrappedClazz = heap.getClassForName(wrappedClassName);
            if (wrappedClazz != null) wrappedClazz.canBeWrappedByOtherCollection = true;
            // Passes this registry to the factory, so it depends on this instance's table of
            // factories.
            return addFactory(new SetWrappingMapCIDFactory(clazz, wrappedMapFieldName, this));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Up to JDK 8 Properties keeps its entries in the Hashtable it extends; from JDK 9 on they live
     * in a ConcurrentHashMap held in its field "map".
     */
    private CID.Factory addPropertiesFactory(String className) {
        // If the dump's Properties class defines a field named "map", the wrapped
        // ConcurrentHashMap layout is used. Otherwise the Hashtable layout is used, which itself
        // returns null when the class is absent.
        JClass clazz = heap.getClassForName(className);
        if (clazz != null && clazz.getLastDefinedFieldIdxForNameAsOption("map").isPresent()) {
            return addMapWrappingMapFactory(className, "map", "java.util.concurrent.ConcurrentHashMap");
        }
        return addArrayBasedEntryMapFactory(className, "count|size", "table", 1,
                                            "java.util.Hashtable$Entry|java.util.Hashtable$HashtableEntry", "next");
    }

    /**
     * Unlike the set variant, this flags the wrapped class before checking the wrapper class. The
     * flag is set even when the wrapper is absent from the dump.
     */
    private CID.Factory addMapWrappingMapFactory(String className, String wrappedMapFieldName, String wrappedClassName) {
        try {
            JClass clazz = heap.getClassForName(className);
            JClass wrappedClazz = heap.getClassForName(wrappedClassName);
            if (wrappedClazz != null) wrappedClazz.canBeWrappedByOtherCollection = true;
            if (clazz == null) return null; // no such class in this dump
            return addFactory(new MapWrappingMapCIDFactory(clazz, wrappedMapFieldName, this));
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Resolves the collection class by exact name and the entry class through the '|' template. If
     * the collection exists but no entry class does, it prints a warning to standard error and
     * returns null.
     */
    private ClAndE getTopAndEntryClazz(String className, String entryClassName) {
        JClass clazz = heap.getClassForName(className);
        try {
            if (clazz == null) return null; // no such class in this dump
            JClass entryClazz = getClassForTemplate(entryClassName);
            if (entryClazz == null) {
                System.err.println("Warning: collection class "+className+" found in heap dump, but its implementation class "+entryClassName+" is not");
                return null;
            }
            return new ClAndE(clazz, entryClazz);
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Holds a collection class and its partner class. The partner is not always an entry: for the
     * Scala lists it is the terminator class, and for the segment map it is Segment.
     */
    private static class ClAndE {
        final JClass cl;
        final JClass e;
        ClAndE(JClass cl, JClass e) {
            this.cl = cl; this.e = e;
        }
    }
    
    /**
     * The class's stats are replaced with COLL container stats before the factory is put in the
     * table. If either step throws, null is returned.
     */
    private CID.Factory addFactory(CID.Factory factory) {
        try {
            JClass factoryCls = factory.clazz;
            ClassStats collCS = new ClassStats.Container(factory.clazz, ClassStats.Container.Type.COLL);
            factoryCls.replaceClassStats(collCS);
            this.classNameToDescFactory.put(factory.clazz.name, factory);
            return factory;   
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /** Returns the JClass for a specific classname. If multiple ones are provided, returns the first one existing in the dump.
     *  If none of them exist in the dump, returns null */
    private JClass getClassForTemplate(String entryClassTemplate) {
        try {            
            // A template without '|' is a single plain lookup.
            if (entryClassTemplate.indexOf('|') == -1) return heap.getClassForName(entryClassTemplate);
            // there are multiple options
            String[] classNames = entryClassTemplate.split("\\|");
            // Order decides the result. For "java.util.HashMap$Entry|java.util.HashMap$Node" on a
            // dump with only Node, the Entry lookup gives null and Node is returned.
            for (String className : classNames) {
                JClass clz = heap.getClassForName(className);
                if (clz != null) return clz;
            }
            // None of the listed names exist in the dump.
            return null;
        } catch (Exception e) {
            s_logger.error("Failed in Factory: " + ExceptionUtil.getDetails(e));
            return null;                
        }
    }
}
