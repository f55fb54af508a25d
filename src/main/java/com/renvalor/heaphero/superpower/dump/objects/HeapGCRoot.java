package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.util.JFormatter;

/**
 * One GC root entry, identified by the id of the object it refers to.
 */
public class HeapGCRoot {
    /** Enumeration of all possible GC Root types */
    public enum RootType {
        /**
         * The descriptions are what toString returns, and they appear in idString output.
         */
        INVALID("Invalid?"),
        UNKNOWN("Unknown"),
        SYSTEM_CLASS("System Class"),
        JNI_LOCAL("JNI Local"),
        JNI_GLOBAL("JNI Global"),
        THREAD_BLOCK("Thread Block"),
        BUSY_MONITOR("Busy Monitor"),
        NATIVE_STACK("Native Stack (possibly Java local)"), 
        JAVA_LOCAL("Java Local"),
        JAVA_STATIC("Java Static"),
        /** This is the pseudo root to hold information about unreachable objects. */
        UNREACHABLE("Unreachable");
        
        private final String description;
        
        RootType(String description) {
            this.description = description;
        }
        
        @Override
        public String toString() {
            return description;
        }
    }

    public final long id;
    public final RootType rootType;

    public HeapGCRoot(long id, RootType rootType) {
        this.id = id;
        this.rootType = rootType;
    }

    public String idAsString() {
        // note: this can handle the case when id == 0L, i.e., {@code null} reference
        return "@" + Long.toHexString(id);
    }
    
    protected String idString(JFormatter f) {
        return rootType + idAsString();
    }

    /**
     * @param heap
     *            the heap this root is a part of, can be {@code null} when testing
     * @return The heap object this root refers to, or {@code null} if the heap is {@code null}
     *         or the id is 0.
     */
    public JHeapObject getRootObj(Heap heap) {
        return (heap == null) ? null : heap.getObjectForId(id); 
    }

    /**
     * @param heap
     *            the heap this root is a part of, can be {@code null} when testing
     * @return The class of the heap object this root refers to, or {@code null} if there is no
     *         such object.
     */
    public JClass getRootObjClazz(Heap heap) {
        JHeapObject jObj = getRootObj(heap);
        return jObj != null ? jObj.getClazz() : null; 
    }
    
    public String asString(Heap heap, JFormatter f) {
        if (heap == null) {
            return idString(f);
        } else {
            // With a heap given, the id must resolve to an object. For id 0 getRootObjClazz
            // returns null, and reading humanFriendlyName throws.
            return idString(f) + " (" + f.clsName(getRootObjClazz(heap).humanFriendlyName) + ")";
        }
    }

    @Override
    public String toString() {
        // Without a heap the referenced object, and so its type, cannot be looked up.
        return idString(JFormatter.noFormat()) + " (Cannot give obj type, see HeapGCRoot.toString() code for details)";
    }

    @Override
    public boolean equals(Object other) {
        // Comparing getClass() means a subclass instance never equals a base-class instance with
        // the same id.
        if (other == null || this.getClass() != other.getClass()) {
            return false;
        }
        
        HeapGCRoot otherRoot = (HeapGCRoot) other;
        // The id and the root type are compared, like in hashCode.
        return this.id == otherRoot.id && this.rootType == otherRoot.rootType;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id) + 31 * rootType.hashCode();
    }

    public static class HeapGCRootUnreachable extends HeapGCRoot {
        
        public HeapGCRootUnreachable() {
            // Uses id 0 with no real object behind it. asString below therefore never consults the
            // heap.
            super(0, RootType.UNREACHABLE);
        }

        @Override
        protected String idString(JFormatter f) {
            return rootType.toString();
        }

        @Override
        public String asString(Heap heap, JFormatter f) {
            return idString(f);
        }
    }

    public static class JavaStatic extends HeapGCRoot {
        public final String className;
        public final String staticFieldName;

        public JavaStatic(long id, String className, String staticFieldName) {
            super(id, RootType.JAVA_STATIC);
            this.className = className;
            this.staticFieldName = staticFieldName;
        }

        @Override
        protected String idString(JFormatter f) {
            // Example: the "Java Static" label, a space, the class name, then ".fieldName".
            return rootType + " " + f.clsName(className) + f.fieldName("." + staticFieldName);
        }

        /** Two static fields that refer to the same object are different roots. */
        @Override
        public boolean equals(Object other) {
            return super.equals(other) && className.equals(((JavaStatic) other).className)
                    && staticFieldName.equals(((JavaStatic) other).staticFieldName);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }

        @Override
        public String asString(Heap heap, JFormatter f) {
            return idString(f);
        }

    }
    
    public static class JavaLocal extends HeapGCRoot {
        public final int threadSerialNo;
        public final int frameNumInStackTrace;
        
        /** Cached hash code of the stack trace from the stack frame that this local is part of */
        private int stackTraceHashCode;
        
        public JavaLocal(long id, int threadSerialNo, int frameNumInStackTrace) {
            super(id, RootType.JAVA_LOCAL);
            this.threadSerialNo = threadSerialNo;
            this.frameNumInStackTrace = frameNumInStackTrace;
        }
        
        /**
         * @return the stack trace including the stack frame this object is part of as a single string
         */
        public String getStackTraceAsSingleString(Heap heap, JFormatter f) {
            // An unknown thread serial number yields an empty string.
            JThread jThread = heap.threadStacksTable.get(threadSerialNo);
            if (jThread == null) {
                return "";
            }
            
            MethodFrame[] fullTrace = jThread.stackTrace;
            StringBuilder traceSB = new StringBuilder(80 * fullTrace.length);
            // Joins the frames from this local's frame to the end of the trace.
            for (int i = frameNumInStackTrace; i < fullTrace.length; i++) {
                // put all the lines together as one big string, line-by-line
                traceSB.append(fullTrace[i].toString()).append(f.lineSep());
            }
            
            // delete the last line separator
            traceSB.deleteCharAt(traceSB.length() - 1); 
            return traceSB.toString();
        }

        /**
         * @return the method name of the last frame in the thread's stack trace
         */
        public String getStackTraceRootMethodName(Heap heap) {
            JThread jThread = heap.threadStacksTable.get(threadSerialNo);
            if (jThread == null) {
                return null;
            }    
                
            MethodFrame[] fullTrace = jThread.stackTrace;
            // The last array element is treated as the root method. The trace must be non-empty.
            return fullTrace[fullTrace.length - 1].methodName;
        }

        public int getStackTraceHashCode(Heap heap) {
            // 0 means not yet computed. A trace whose hash really is 0 is recomputed on every
            // call.
            if (stackTraceHashCode == 0) {
                JThread jThread = heap.threadStacksTable.get(threadSerialNo);
                if (jThread == null) {
                    // An unknown thread returns 0 and leaves the cache empty.
                    return 0;
                }    
                MethodFrame[] fullTrace = jThread.stackTrace;
                for (int i = frameNumInStackTrace; i < fullTrace.length; i++) {
                    // A 31-based polynomial over the frame strings, covering the same frames as
                    // getStackTraceAsSingleString.
                    stackTraceHashCode = stackTraceHashCode * 31 + fullTrace[i].toString().hashCode();
                }
            }
            return stackTraceHashCode;
        }
        
        public boolean stackTraceEquals(Heap heap, JavaLocal other) {
            JThread jThread1 = heap.threadStacksTable.get(threadSerialNo);
            JThread jThread2 = heap.threadStacksTable.get(other.threadSerialNo);
            if (jThread1 == null || jThread2 == null) {
                return false;
            }
            
            MethodFrame[] fullTrace1 = jThread1.stackTrace;
            MethodFrame[] fullTrace2 = jThread2.stackTrace;
            
            // Only the suffixes from each local's own frame are compared. Locals at different
            // depths or in different threads can still match.
            if (fullTrace1.length - frameNumInStackTrace != fullTrace2.length - other.frameNumInStackTrace) {
                return false;
            }
            
            for (int i = frameNumInStackTrace, j = other.frameNumInStackTrace; i < fullTrace1.length; i++, j++) {
                // compare the frames one-by-one
                if (!fullTrace1[i].equals(fullTrace2[j])) {
                    return false;
                }
            }
            return true;
        }
        
        public boolean typeEquals(Heap heap, JavaLocal other) {
            // Compares class names, not JClass instances. Both ids must resolve to non-null
            // objects.
            return heap.getObjectForId(this.id).getClazz().name.equals(heap.getObjectForId(other.id).getClazz().name);
        }
        
        public int getNumLinesInStackTrace(Heap heap) {
            JThread jThread = heap.threadStacksTable.get(threadSerialNo);
            if (jThread == null) {
                return 0;
            }    
            MethodFrame[] fullTrace = jThread.stackTrace;
            // The number of frames from this local's frame to the end of the trace.
            return fullTrace.length - frameNumInStackTrace;
        }
    }

}
