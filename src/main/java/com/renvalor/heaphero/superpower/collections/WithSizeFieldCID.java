package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JValue;

/**
 * A CID having an int field that contains the current number of elements. Usually, this field
 * is called {@code size}, but other variants are allowed too.
 */
interface WithSizeFieldCID extends CID {
    @Override
    default int numElements() {
        int sizeFieldIdx = ((WithSizeFieldCID.Factory) factory()).sizeFieldIdx;
        // The slot must hold a JValue.JInt. Any other value makes this cast throw
        // ClassCastException.
        return ((JValue.JInt) fields()[sizeFieldIdx]).value;
    }
    
    abstract class Factory extends CID.Factory {
        protected final int sizeFieldIdx;
        
        /**
         * @param clazz class of the collection
         * @param sizeFieldName name of field holding an int with the number of elements
         */
        Factory(JClass clazz, String sizeFieldName) {
            super(clazz);
            // Resolved once per class. numElements() reads each instance's fields() at this index.
            this.sizeFieldIdx = clazz.getLastDefinedFieldIdxForName(sizeFieldName);
        }
    }
}
