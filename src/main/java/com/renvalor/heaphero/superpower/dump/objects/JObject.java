package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.dump.read.HprofFileCache;
import com.renvalor.heaphero.superpower.dump.read.TypeReader;
import com.renvalor.heaphero.superpower.util.MiscUtils;

/**
 * Java instance of a user-defined class.
 */
public class JObject extends JLazyReadObject {

    /**
     * Instances are built only within this package; the offset is where the object's hprof record
     * starts, which readBytes relies on.
     */
    JObject(JClass clazz, long ofsInHprofFile, int idxInObjTable, ObjTable objTable) {
        super(clazz, ofsInHprofFile, idxInObjTable, objTable);
    }

    @Override
    public final long getSize() {
        // Every instance of a class has the same shallow size, so it comes from the class and not
        // from the record.
        return getClazz().instanceSize;
    }

    /**
     * Returns an array with the values of instance fields.
     * <p>The i-th element of the array contains the value for the i-th defined field
     * of the class returned by {@link #getClazz()}.
     * @see JClass#getDefinedInstanceField(int)
     */
    public JThing[] readFields() {
        return parseFields(readBytes());
    }

    @Override
    public String valueAsString() {
        // String instances print as their quoted, escaped text instead of as a list of their
        // internal fields.
        if (getClazz().specialType == JClass.SpecialType.STRING) {
            return stringValue(this);
        }

        StringBuilder buf = new StringBuilder();
        buf.append(clazz.humanFriendlyName).append("(");
        JThing[] fields = readFields();
        for (int fieldIdx = 0; fieldIdx < fields.length; fieldIdx++) {
            buf.append(clazz.getDefinedInstanceField(fieldIdx).name).append(" : ");
            JThing field = fields[fieldIdx];
            if (field != null) {
                // Nested non-string objects print by id only, so the output stays one level deep
                // and cannot loop on reference cycles.
                if (field instanceof JObject) {
                    JObject fieldObj = (JObject) field;
                    if (fieldObj.getClazz().specialType == JClass.SpecialType.STRING) {
                        buf.append(stringValue(fieldObj));
                    } else {
                        buf.append(fieldObj.idAsString());
                    }
                } else {
                    buf.append(field.valueAsString());
                }
            } else {
				buf.append("null");
			}
            buf.append(", ");
        }
        if (fields.length > 0) {
            // Drops the trailing ", " after the last field, e.g. "Point(x : 1, y : 2)"; with no
            // fields the result is "Point()".
            buf.setLength(buf.length() - 2);
        }
        buf.append(")");
        return buf.toString();
    }

    /**
     * Reads the raw bytes of the fields of this object (fields of the object itself and of its superclasses).
     * @see JClass#fieldsSizeInFile
     */
    public byte[] readBytes() {
        JClass clazz = getClazz();
        int fieldsSize = clazz.fieldsSizeInFile;
        // A class with no instance field bytes gets the shared empty array and no file read.
        if (fieldsSize == 0) {
			return Heap.EMPTY_BYTE_ARRAY;
		}

        int idSize = clazz.heap.hprofPointerSize;
        HprofFileCache fileCache = clazz.heap.hprofFileCache;
        // Skips object id, stack trace serial, class object id and the 4-byte count of field
        // bytes.
        long offset = ofsInHprofFile + idSize + idSize + 4 + 4;
        byte[] res = new byte[fieldsSize];
        fileCache.getBytes(offset, res);
        return res;
    }

    /**
     * Parses the bytes of the fields (including fields inherited from superclasses) of this object and returns
     * an array containing the value of each instance field.
     * The i-th element of the array contains the value for the i-th instance field,
     * if the fields are sorted as described at {@link JClass#getDefinedInstanceField(int)}
     * @param data raw bytes of the instance fields, as read by {@link #readBytes()}
     */
    private JThing[] parseFields(byte[] data) {
        // Slot i matches the i-th defined instance field, inherited ones first; this relies on
        // numDefinedInstanceFields equalling the fields declared across the whole hierarchy.
        JThing[] fieldValues = new JThing[clazz.numDefinedInstanceFields];
        Heap heap = clazz.heap;
        int idSize = heap.hprofPointerSize;

        // The class whose declared fields are currently being matched against the values;
        // it moves up the hierarchy once all of its fields have been consumed.
        JClass curClass = clazz;

        JField[] fieldsDefinedInCurClass = clazz.getDeclaredInstanceFields();
        // The fields defined in the superclasses are prepended to the array. For this reason, we start
        // with the fields of the "lowest" class (the leaf of the hierarchy) and we process in reverse
        // order, from last to first.
        int fieldIdxInCurClazz = fieldsDefinedInCurClass.length -1;
        int fieldValueIdx = clazz.numDefinedInstanceFields - 1;
        // Bytes are consumed from the start of data, so the leaf class's values come first in the
        // record.
        int byteOfs = 0;
        while (fieldValueIdx >= 0) { // loop until all field values are filled
            // fill fieldValues from the end, moving to the superclass when the current class has no fields left
            while(fieldIdxInCurClazz < 0) {
                curClass = curClass.superclass;
				fieldsDefinedInCurClass = curClass.getDeclaredInstanceFields();
                fieldIdxInCurClazz = fieldsDefinedInCurClass.length - 1;
            }
            JField fieldDesc = fieldsDefinedInCurClass[fieldIdxInCurClazz];
            switch (fieldDesc.typeCode) {
                case 2: // object
                    long id = TypeReader.objectIdAt(byteOfs, data, idSize);
                    fieldValues[fieldValueIdx] = heap.getObjectForId(id);
                    // Each case must advance byteOfs by the exact width of its type, or every
                    // later field is read from the wrong offset.
                    byteOfs += idSize;
                    break;
                case 4: // boolean
                    byte value = TypeReader.byteAt(byteOfs, data);
                    fieldValues[fieldValueIdx] = new JValue.JBoolean(value != 0);
                    byteOfs++;
                    break;
                case 5: // char
                    char value2 = TypeReader.charAt(byteOfs, data);
                    fieldValues[fieldValueIdx] = new JValue.JChar(value2);
                    byteOfs += 2;
                    break;
                case 6: // float
                    float value3 = TypeReader.floatAt(byteOfs, data);
                    fieldValues[fieldValueIdx] = new JValue.JFloat(value3);
                    byteOfs += 4;
                    break;
                case 7: // double
                    double value4 = TypeReader.doubleAt(byteOfs, data);
                    fieldValues[fieldValueIdx] = new JValue.JDouble(value4);
                    byteOfs += 8;
                    break;
                case 8: // byte
                    value = TypeReader.byteAt(byteOfs, data);
                    fieldValues[fieldValueIdx] = new JValue.JByte(value);
                    byteOfs++;
                    break;
                case 9: // short
                    short value5 = TypeReader.shortAt(byteOfs, data);
                    fieldValues[fieldValueIdx] = new JValue.JShort(value5);
                    byteOfs += 2;
                    break;
                case 10: // int
                    int value6 = TypeReader.intAt(byteOfs, data);
                    fieldValues[fieldValueIdx] = new JValue.JInt(value6);
                    byteOfs += 4;
                    break;
                case 11: // long
                    long value7 = TypeReader.longAt(byteOfs, data);
                    fieldValues[fieldValueIdx] = new JValue.JLong(value7);
                    byteOfs += 8;
                    break;
            }
            fieldValueIdx--;
            fieldIdxInCurClazz--;
        }
        return fieldValues;
    }

    private String stringValue(JObject jObj) {
        StringReader rdr = clazz.heap.stringReader;
        return MiscUtils.escapeSpecialsAndAddQuotes(rdr.readString(jObj), 40);
    }
}
