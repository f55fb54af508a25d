/*
 * Adds to size-field collections a backing element array, found through a field index that the
 * factory resolves once for each collection class.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

interface ArrayBasedCID extends WithSizeFieldCID {
  abstract class Factory extends WithSizeFieldCID.Factory {
    protected final int defaultNumEls;
    protected final int elsFieldIdx;

    Factory(JClass clazz, String sizeFieldName, String elsFieldName, int defaultNumEls) {
      super(clazz, sizeFieldName);

      this.defaultNumEls = defaultNumEls;
      this.elsFieldIdx = clazz.getLastDefinedFieldIdxForName(elsFieldName);
    }
  }

  default JObjectArray elementsArray() {
    int elsFieldIdx = ((Factory) factory()).elsFieldIdx;
    JThing elsThing = fields()[elsFieldIdx];
    // A null reference, or any value other than an object array in that slot, yields null, which
    // traversals treat as having no contents.
    if (!(elsThing instanceof JObjectArray)) {
      return null;
    }
    return (JObjectArray) elsThing;
  }
}
