package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.util.Pair;

public class JThread {

    /** Hprof ID for the java.lang.Thread object representing this thread. */
    public final long objId;

    public final int serialNum;
    public final MethodFrame[] stackTrace;

    /**
     * Thread's name and daemon status, if already known.
     * <p>See {@link #getNameAndDaemon(Heap)}.
     */
    public Pair<String, Boolean> nameAndDaemon;

    /**
     * The stack trace array is stored as given.
     */
    public JThread(long objId, int serialNum, MethodFrame[] stackTrace) {
        this.objId = objId;
        this.serialNum = serialNum;
        this.stackTrace = stackTrace;
    }

    /** Returns the name and daemon status, reading them from the heap unless they are already known. */
    public Pair<String, Boolean> getNameAndDaemon(Heap heap) {
        // This method never stores its result, so repeated calls re-read the heap unless the field
        // has been assigned.
        if (nameAndDaemon != null) {
			return nameAndDaemon;
		}

        // The indices are looked up in this heap, since dumps of different JDKs lay out Thread
        // differently: {name, daemon or -1, holder}.
        int[] fieldIndices = fieldIndices(heap);
        int nameFieldIdx = fieldIndices[0];

        String threadName = "UNKNOWN";
        JHeapObject jho = heap.getObjectForId(objId);
        if (jho != null && jho instanceof JObject) {
            JThing[] fields = ((JObject) jho).readFields();
            JThing nameField = fields[nameFieldIdx];
            // Handles the name stored either as a char array or as a String object.
            if (nameField instanceof JPrimitiveArray) {
                JPrimitiveArray nameChaAr = (JPrimitiveArray) fields[nameFieldIdx];
                char[] nameVal = (char[]) nameChaAr.readElements();
                threadName = new String(nameVal);
            } else if (nameField instanceof JObject && ((JObject) nameField).getClazz().specialType == JClass.SpecialType.STRING){
                StringReader sr = heap.stringReader;
                threadName = sr.readString((JObject) nameField);
            } else {
                System.err.println("WARNING: cannot read name from Thread instance: object = "
                        + (nameField == null ? "null" : nameField.valueAsString()));
            }
            boolean isDaemon;
            if (fieldIndices[1] >= 0) {
                isDaemon = ((JValue.JBoolean) fields[fieldIndices[1]]).value;
            } else {
                // JDK 19+: daemon is a field of the Thread$FieldHolder that Thread.holder refers to
                JThing holder = fields[fieldIndices[2]];
                isDaemon = holder instanceof JObject && ((JValue.JBoolean) ((JObject) holder).readFields()[
                        ((JObject) holder).getClazz().getFirstDefinedFieldIdxForName("daemon")]).value;
            }
            return new Pair<String, Boolean>(threadName, isDaemon);
        } else {
			return new Pair<String, Boolean>(threadName, false);
		}
    }

    private static int[] fieldIndices(Heap heap) {
        JClass clazz = heap.getClassForName("java.lang.Thread");
        int nameFieldIdx = clazz.getFirstDefinedFieldIdxForName("name");
        int daemonFieldIdx = clazz.getLastDefinedFieldIdxForNameAsOption("daemon").orElse(-1);
        int holderFieldIdx = daemonFieldIdx >= 0 ? -1 : clazz.getFirstDefinedFieldIdxForName("holder");
        return new int[] { nameFieldIdx, daemonFieldIdx, holderFieldIdx };
    }
}
