/*
 * Describes one class record of a heap dump. From the class name it works out whether the class is
 * an array, how many dimensions it has, whether the element type is primitive, and which special
 * kind (strings, char arrays, builders, weak references) it belongs to. The constructor stores
 * only the raw record. finishInitialization must then run once the heap's class-id map is filled:
 * it links the superclass, sums inherited field counts and sizes, resolves static values and
 * registers primitive array classes in the shared PRIMITIVE_ARR_CLASSES table. Field lookups walk
 * the superclass chain with superclass fields first, and same-named classes from other loaders
 * form a chain through nextVersion.
 */
package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.support.JTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalInt;

public class JClass extends JHeapObject {
    public enum SpecialType {
        /**
         * The object is java.lang.String
         */
        STRING,

        /**
         * The array is char[]
         */
        CHAR_ARRAY,

        /**
         * The object is java.lang.StringBuilder or java.lang.StringBuffer
         */
        STRING_BUILDER_OR_BUFFER,

        /**
         * The object is a special type of reference
         * that sometimes doesn't keep reference on target object
         */
        WEAK_REF_OR_COLL
    }

    /**
     * Shared empty arrays, used for example by FAKE_CLASS, so that classes without fields need not
     * allocate their own.
     */
    public static final JField[] NO_FIELDS = new JField[0];
    public static final JThing[] NO_VALUES = new JThing[0];

    /**
     * Indexed by primitive signature id and filled in finishInitialization with single-dimension
     * primitive array classes. When several classes share an id, the one with more instances wins.
     * Being static, the table is shared by all JClass instances in the process.
     */
    public static JClass[] PRIMITIVE_ARR_CLASSES = new JClass[8];

    /**
     * Placeholder with id 0 and superclass id -1. Its name has no array syntax, so it parses as a
     * plain class.
     */
    public static final JClass FAKE_CLASS = new JClass(0L, "UNKNOWN CLASS - no info for it",
            -1L, 0L, NO_FIELDS, NO_FIELDS, NO_VALUES, 0);

    public final String name;

    public final String humanFriendlyName;

    /**
     * Number of array dimensions; 0 for classes that are not arrays.
     */
    public final int numArrayDimensions;

    /**
     * Size taken by all defined hprof fields.
     */
    public int fieldsSizeInFile;

    /**
     * Null unless the name matches one of the classes the constructor checks, or the class is the
     * array type with signature id 2.
     */
    public final SpecialType specialType;

    public final long id;
    public final long superclassId;
    public final long loaderId;
    private final JField[] declaredInstFields;
    private final JField[] staticFields;
    private final JThing[] staticValues;

    /**
     * Set by finishInitialization from superclassId. It stays null until then, and also when the
     * superclass id is not in the heap's class map.
     */
    public JClass superclass;
    /**
     * Fields declared here plus all inherited ones; valid only after finishInitialization.
     */
    public int numDefinedInstanceFields;

    /**
     * True if this class or any superclass declares a reference field; computed in
     * finishInitialization.
     */
    public boolean hasReferenceFields;

    public int classListIdx;

    public Heap heap;

    /**
     * Is instance of array, which one of the element classes is primitive
     */
    public final boolean isPrimitiveArrayOfAnyDimensions;

    /**
     * Element size for single-dimension primitive arrays,
     * otherwise the boxed number size for this class name.
     */
    public final byte primitiveElementSize;

    /**
     * -1 if the class is not in PrimitiveArr format
     * or if it is a multi-dimensional array.
     */
    public final int primitiveArrSigId;

    public boolean isCollection;

    public boolean isCollectionImpl;

    public boolean canBeWrappedByOtherCollection;

    public FinalizerHandler finalizerHandler;

    private ClassStats classStats;

    /**
     * Direct subclasses; not filled for java.lang.Object.
     */
    private List<JClass> directSubclasses;

    /**
     * Classes coming from different class loaders
     */
    private JClass nextVersion;
    /**
     * Position in the version chain: the head keeps 0 and each appended class gets its
     * predecessor's number plus one.
     */
    private int versionNumber;

    public boolean isArray() {
        return numArrayDimensions > 0;
    }

    public boolean isSingleDimPrimitiveArray() {
        return isPrimitiveArrayOfAnyDimensions && numArrayDimensions == 1;
    }

    public boolean isTrueObjArray() {
        return numArrayDimensions > 0 && !isPrimitiveArrayOfAnyDimensions;
    }

    /**
     * Returns the boxed number size for java.lang classes, 0 for others.
     */
    public byte boxedNumberSize() {
        return name.startsWith("java.lang.") ? JTypes.boxedNumberSize(name) : 0;
    }

    /**
     * Size of the instance fields of this class and its superclasses, before alignment.
     */
    private int unalignedFieldSize;
    /**
     * Aligned size of one instance, object header included.
     */
    public int instanceSize;


    public JClass(long id, String name, long superclassId, long loaderId,
                  JField[] declaredInstFields, JField[] staticFields, JThing[] staticValues,
                  int fieldsSizeInFile) {
        this.id = id;
        this.name = name;
        this.superclassId = superclassId;
        this.loaderId = loaderId;
        this.declaredInstFields = declaredInstFields;
        this.staticFields = staticFields;
        this.staticValues = staticValues;
        this.fieldsSizeInFile = fieldsSizeInFile;

        // Names come in two forms: descriptors such as "[[I" or "[Ljava.lang.String;", and source
        // form such as "int[][]". Both branches count the dimensions and decide whether the
        // element type is primitive.
        int numDims = 0;
        if (name.charAt(0) == '[') {
            // It is guaranteed that the name is matching [[[...x,
            // where x is potentially a primitive type
            while (name.charAt(numDims) == '[') {
                ++numDims;
            }
            // A primitive descriptor has exactly one character after the brackets: "[[I" gives 3 -
            // 2 = 1, while "[Ljava.lang.String;" leaves more.
            isPrimitiveArrayOfAnyDimensions = name.length() - numDims == 1;
            primitiveArrSigId = isPrimitiveArrayOfAnyDimensions && numDims == 1
                    ? JTypes.primitiveSigId(name.charAt(name.length()-1)) :
                    -1;
        } else {
            if (name.endsWith("[]")) {
                // Steps back two characters at a time over "[]" pairs. For "int[][]", idx starts
                // at 6 and moves to 4, which is ']' (2 dimensions), then to 2, which is 't',
                // leaving elementType "int".
                int idx = name.length() - 1;
                numDims = 1;
                while (name.charAt(idx -= 2) == ']') {
                    ++numDims;
                }
                String elementType = name.substring(0, idx + 1);
                int primitiveElementSigId = JTypes.primitiveSigId(elementType);
                // Only single-dimension arrays keep a signature id: int[][] still counts as
                // primitive but gets -1.
                primitiveArrSigId = numDims == 1 ? primitiveElementSigId : -1;
                isPrimitiveArrayOfAnyDimensions = primitiveElementSigId != -1;
            } else {
                isPrimitiveArrayOfAnyDimensions = false;
                primitiveArrSigId = -1;
            }
        }
        this.numArrayDimensions = numDims;
        // For object arrays, multi-dimension arrays and plain classes this falls back to the boxed
        // number size looked up by the name.
        primitiveElementSize = isPrimitiveArrayOfAnyDimensions && numDims == 1
                ? JTypes.primitiveArrElementSize(primitiveArrSigId) :
                    JTypes.boxedNumberSize(name);

        // Must run after numArrayDimensions and isPrimitiveArrayOfAnyDimensions are assigned,
        // because the name formatting reads them.
        this.humanFriendlyName =  calculateHumanFriendlyName();
        // Name-based special types apply only when there is no primitive signature id. Among
        // primitive arrays, only id 2 is marked, as CHAR_ARRAY.
        if (primitiveArrSigId == -1)
            switch (name) {
                case "java.lang.String":
                    this.specialType = SpecialType.STRING;
                    break;
                case "java.lang.StringBuilder":
                case "java.lang.StringBuffer":
                    this.specialType = SpecialType.STRING_BUILDER_OR_BUFFER;
                    break;
                case "java.util.WeakHashMap":
                case "java.util.WeakHashMap$Entry":
                case "java.lang.ref.WeakReference":
                case "java.lang.ref.SoftReference":
                case "java.lang.ref.PhantomReference":
                    this.specialType = SpecialType.WEAK_REF_OR_COLL;
                    break;
                default:
                    this.specialType = null;
            }
        else if (primitiveArrSigId == 2)
            this.specialType = SpecialType.CHAR_ARRAY;
        else
            this.specialType = null;
    }

    /**
     * Sets the stats for this class; they may be set only once.
     */
    public void setClassStats(ClassStats classStats) {
        // Stats may be attached only once; a second call throws rather than replacing counts
        // already collected.
        if (this.classStats != null) throw new RuntimeException("ClassStats already set for " + this);
        this.classStats = classStats;
    }


    /**
     * Replaces the existing stats, carrying over the number of instances
     * and the total shallow instance size.
     */
    public void replaceClassStats(ClassStats classStats) {
        ClassStats oldClassStats = this.classStats;
        if (oldClassStats == null) throw new RuntimeException("ClassStats for " + this + " not set");
        // Only the instance count and total shallow size carry over; any other data in the old
        // stats is dropped.
        classStats.numInstances          = oldClassStats.numInstances;
        classStats.totalShallowInstanceSize = oldClassStats.totalShallowInstanceSize;
        this.classStats = classStats;
    }

    /**
     * Returns the stats for this class, creating them on first use.
     */
    public ClassStats getClassStats() {
        if (classStats == null) {
            // Object arrays of any dimension and one-dimension primitive arrays get container
            // stats. Multi-dimension primitive arrays and plain classes get plain ClassStats.
            if (isTrueObjArray()) {
                classStats = new ClassStats.Container(this, ClassStats.Container.Type.OBJ_ARRAY);
            } else if (isSingleDimPrimitiveArray()) {
                classStats = new ClassStats.Container(this, ClassStats.Container.Type.PRIM_ARRAY);
            } else {
                classStats = new ClassStats(this);
            }
        }

        return classStats;
    }

    /**
     * Returns true if other is this class or its next version from another loader.
     */
    public boolean equalsModuloLoader(JClass other) {
        if (this == other) return true;
        // The loop ends once it reaches this.nextVersion, so it compares other with this and with
        // the immediate next version only. For the tail, whose nextVersion is itself, the body
        // never runs.
        for (JClass thisClazzVersion = this; thisClazzVersion != this.nextVersion; ) {
            if (other == (thisClazzVersion = thisClazzVersion.nextVersion)) return true;
        }
        return false;
    }

    /**
     * Appends clz to the end of the version chain of this class.
     */
    public void addNextVersion(JClass clz) {
        JClass curClazz;
        // Walks to the current tail: a head with a null successor, or a later version that points
        // to itself.
        for (curClazz = this;
             curClazz.nextVersion != null
                     && curClazz.nextVersion != curClazz;
             curClazz = curClazz.nextVersion);
        curClazz.nextVersion = clz;
        // The self-reference marks the new tail, which keeps hasMultipleVersions true for it and
        // makes getNextVersion return null.
        clz.nextVersion = clz;
        clz.versionNumber = curClazz.versionNumber + 1;
    }

    public void finishInitialization(Heap heap) {
        // A non-null heap means this already ran, which also stops repeated work when several
        // subclasses recurse into a shared superclass.
        if (this.heap != null) return;

        this.heap = heap;
        numDefinedInstanceFields = declaredInstFields.length;

        // Needs heap.classIdToJClass to be filled. The superclass is finished first so that its
        // field count, unaligned size and reference flag are final before being added here.
        this.superclass = heap.classIdToJClass.get(superclassId);
        if (superclass != null) {
            superclass.finishInitialization(heap);
            unalignedFieldSize = superclass.unalignedFieldSize;
            numDefinedInstanceFields += superclass.numDefinedInstanceFields;

            // Subclasses of java.lang.Object are not recorded, so Object's list is never built.
            if (!superclass.name.equals("java.lang.Object")) {
                if (superclass.directSubclasses == null) {
                    superclass.directSubclasses = new ArrayList<>();
                }
                superclass.directSubclasses.add(this);
            }

            if (superclass.hasReferenceFields) {
                hasReferenceFields = true;
            }
        }
        // Example: a superclass with 12 bytes of fields plus two declared int fields gives 20
        // unaligned bytes; the header size is added to that before alignment.
        unalignedFieldSize += getSizeOfDeclaredFieldsInInstance();
        instanceSize = (int)
                Heap.getAlignedObjectSize(unalignedFieldSize + heap.objHeaderSize, heap.objAlignment);
        // Only non-array classes get their total shallow size set here; getClassStats creates the
        // stats if none exist yet.
        if (!isArray())
            getClassStats().setTotalShallowInstanceSize();

        // If the superclass already had reference fields, the declared fields need no scan.
        if (!hasReferenceFields) {
            for (JField f : declaredInstFields) {
                if (f.isReference()) {
                    hasReferenceFields = true;
                    break;
                }
            }
        }

        // Static values stored as raw ids are replaced in place by the heap objects they name, so
        // the heap's object lookup must already work.
        for (int i = 0; i < staticValues.length; ++i) {
            JThing value = staticValues[i];
            if (value instanceof JUnresolvedObj) {
                staticValues[i] = heap.getObjectForId(((JUnresolvedObj)value).readId());
            }
        }

        if (name.equals("java.lang.ref.Finalizer")) {
            finalizerHandler = new FinalizerHandler(this);
        }

        // For java.lang.String the file field size is rebuilt as the superclass's size plus the
        // declared field sizes, but only when the superclass reported a non-zero size.
        if (name.equals("java.lang.String") && superclass != null && superclass.fieldsSizeInFile != 0) {
            fieldsSizeInFile = superclass.fieldsSizeInFile;
            for (JField field : declaredInstFields)
                fieldsSizeInFile += field.sizeInInstance();
        }

        if (primitiveArrSigId != -1) {
            JClass existing = PRIMITIVE_ARR_CLASSES[primitiveArrSigId];
            // Takes the shared slot when it is empty, when its holder has no stats, or when both
            // have stats and this class has more instances. If this class has no stats, a holder
            // with stats is kept.
            if (existing == null
                    || existing.classStats == null
                    || classStats != null && existing.classStats.numInstances < classStats.numInstances) {
                PRIMITIVE_ARR_CLASSES[primitiveArrSigId] = this;
            }
        }
    }


    @Override
    public JClass getClazz() {
        // Reads heap, so valid only after finishInitialization.
        return heap.javaLangClass;
    }

    @Override
    public long readId() {
        return id;
    }

    @Override
    public long getSize() {
        // Class objects report a size of zero.
        return 0;
    }

    public JField[] getDeclaredInstanceFields() {
        return declaredInstFields;
    }

    /**
     * Returns the total size of the fields declared in this class.
     */
    public int getSizeOfDeclaredFieldsInInstance() {
        int fieldSize = 0;
        for (JField f : declaredInstFields) {
            fieldSize += f.sizeInInstance();
        }
        return fieldSize;
    }

    public JField[] getDefinedInstanceFields() {
        // The array is sized by numDefinedInstanceFields, so this must follow
        // finishInitialization; addFields fills it with superclass fields first.
        JField[] result = new JField[numDefinedInstanceFields];
        addFields(result);
        return result;
    }
    public JField[] getDefinedInstanceFieldsBeforeFullInit() {
        // Independent of numDefinedInstanceFields: it collects into a 1000-slot scratch array
        // along whatever superclass link is set, then trims. A hierarchy with more than 1000
        // fields makes the copy throw.
        JField[] fields = new JField[1000];
        int numFields = addFields(fields);
        JField[] result = new JField[numFields];
        System.arraycopy(fields, 0, result, 0, numFields);
        return result;
    }

    public JField getDefinedInstanceField(int idx) {
        // Superclass fields come first: if the superclass defines 3 fields, idx 4 maps to
        // declaredInstFields[1].
        int fieldIdxInThisClass = idx;
        if (superclass != null) {
            if (idx < superclass.numDefinedInstanceFields) {
                return superclass.getDefinedInstanceField(idx);
            }
            fieldIdxInThisClass = idx - superclass.numDefinedInstanceFields;
        }
        return declaredInstFields[fieldIdxInThisClass];
    }

    public OptionalInt getLastDefinedFieldIdxForNameAsOption(String fieldName) {
        // Returns empty instead of throwing when no name matches.
        int idx = getDefinedFieldIdxForNameUnchecked(fieldName, true);
        return idx >= 0 ? OptionalInt.of(idx) : OptionalInt.empty();
    }
    public int getLastDefinedFieldIdxForName(String fieldName) {
        // Searching from the back finds a subclass field before a superclass field with the same
        // name.
        return getDefinedFieldIdxForName(fieldName, true);
    }

    public int getFirstDefinedFieldIdxForName(String fieldName) {
        return getDefinedFieldIdxForName(fieldName, false);
    }


    public JField[] getStaticFields() {
        return staticFields;
    }

    public JThing[] getStaticFieldValues() {
        return staticValues;
    }

    @Override
    public String valueAsString() {
        // The loader object is shown only when same-named classes from other loaders exist, so
        // that the printed names differ.
        String loader =
                hasMultipleVersions()
                        ? " loader " + heap.getObjectForId(loaderId).valueAsString()
                        : "";
        return "class " + name + loader;
    }

    @Override
    public String toString() {
        return valueAsString();
    }

    /**
     * Returns the next version of this class from another loader, or null if there is none.
     */
    public JClass getNextVersion() {
        // Turns the tail's self-reference into null.
        return nextVersion == this ? null : nextVersion;
    }

    public boolean hasMultipleVersions() {
        // After addNextVersion every chain member is non-null here: inner members point to a
        // successor and the tail points to itself.
        return nextVersion != null;
    }

    private int addFields(JField[] definedFields) {
        // Recurses to the root first, so fields are placed from the topmost superclass down;
        // returns the next free index.
        int nextIndex = superclass != null ? superclass.addFields(definedFields) : 0;
        if (declaredInstFields.length > 0) {
            System.arraycopy(declaredInstFields, 0, definedFields, nextIndex, declaredInstFields.length);
        }
        return nextIndex + declaredInstFields.length;
    }

    private int getDefinedFieldIdxForName(String fieldName, boolean fromBack) {
        int idx = getDefinedFieldIdxForNameUnchecked(fieldName, fromBack);
        if (idx == -1) {
            throw new RuntimeException(
                    "Field " + fieldName + " not found in class " + name
                            + ". Defined fields: " + Arrays.toString(getDefinedInstanceFields())
            );
        }
        return idx;
    }

    private int getDefinedFieldIdxForNameUnchecked(String fieldName, boolean fromBack) {
        // Builds the full field array on every call.
        JField[] definedFields = getDefinedInstanceFields();
        // "a|b" lists alternatives: all fields are searched for "a" before "b" is tried, so the
        // first alternative wins even if "b" appears earlier.
        String[] fieldNames =
                fieldName.indexOf('|') != -1 ? fieldName.split("\\|") : new String[] {fieldName};
        for (String name: fieldNames) {
            if (fromBack) {
                for (int i = definedFields.length; --i >= 0; ) {
                    if (definedFields[i].name.equals(name)) return i;
                }
            } else {
                for (int i = 0; i < definedFields.length; ++i) {
                    if (definedFields[i].name.equals(name)) return i;
                }
            }
        }
        return -1;
    }

    private String calculateHumanFriendlyName() {
        // The ten extra characters leave room for the "[ ]" suffixes.
        StringBuilder res = new StringBuilder(name.length() + 10);
        if (isArray()) {
            if (name.charAt(0) == '[') {
                if (isPrimitiveArrayOfAnyDimensions) {
                    res.append(JTypes.primitiveArrElementName(JTypes.primitiveSigId(name.charAt(name.length() - 1))));
                } else {
                    // Skips the brackets and the leading 'L' and drops the trailing ';', so
                    // "[Ljava.lang.String;" yields "java.lang.String".
                    res.append(JTypes.shortNameForPopularClass(
                            name.substring(numArrayDimensions + 1, name.length() - 1)));
                }
                // One "[ ]" per dimension, so "[[I" ends with "[ ][ ]".
                for (int i = 0; i < numArrayDimensions; ++i) {
                    res.append("[ ]");
                }
            } else {
                if (isPrimitiveArrayOfAnyDimensions) {
                    // Source-form primitive arrays such as "int[]" are kept unchanged.
                    res.append(name);
                } else {
                    // Only the element name is shortened; the "[]" suffix is appended unchanged.
                    int arSuffixIdx = name.indexOf('[');
                    res.append(JTypes.shortNameForPopularClass(name.substring(0, arSuffixIdx)));
                    res.append(name.substring(arSuffixIdx));
                }
            }
        } else {
            res.append(JTypes.shortNameForPopularClass(name));
        }
        return res.toString();
    }
}
