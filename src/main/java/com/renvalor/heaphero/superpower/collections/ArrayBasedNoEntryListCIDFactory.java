/*
 * Describes list collections backed directly by an element array. The factory creates one
 * descriptor per collection object, and the descriptor's traversal reports the array as an
 * implementation object and each non-null slot as a list element.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JObjectArray;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.Consumer;

/**
 * How we understand this type of collection: it has an array of corresponding elements which includes list contents.
 */
class ArrayBasedNoEntryListCIDFactory extends ArrayBasedCID.Factory {
  ArrayBasedNoEntryListCIDFactory(final JClass clazz, final String sizeFieldName, final String elsFieldName, final int defaultNumEls) {
    super(clazz, sizeFieldName, elsFieldName, defaultNumEls);
  }

  @Override
  public CID newCID(final JObject coll, final JThing[] fields) {
    return new ArrayBasedNoEntryListCID(coll, fields);
  }

  class ArrayBasedNoEntryListCID extends AbstractCID implements CID.List, ArrayBasedCID {
    private int capacity;

    ArrayBasedNoEntryListCID(final JObject obj, final JThing[] fields) {
      super(obj, fields, ArrayBasedNoEntryListCIDFactory.this);
    }

    @Override
    public int capacity() {
      return capacity;
    }

    @Override
    public void foreach(final Consumer<JHeapObject> scanListEl, final Consumer<JLazyReadObject> scanImplObj) {
      // The implementation size starts from the collection object alone; if there is no array,
      // that stays the final size and capacity stays 0.
      implSizeValue = obj.getSize();
      JObjectArray elsArr = elementsArray();
      if (elsArr == null) {
        return;
      }

      // Capacity is the array length, not the element count: for example, an array of 10 slots
      // holding 3 elements gives a capacity of 10.
      capacity = elsArr.length;

      markObjAsImplAndUpdateImplSize(elsArr);

      // OK, the actual array is internal implementation detail of the collection here
      scanImplObj.accept(elsArr);

      int numEls = numElements();
      // With zero elements the array is still counted in the size, but its slots are not read.
      if (numEls == 0) {
        return;
      }

      JHeapObject elements[] = elsArr.readElements();
      for (JHeapObject el : elements) {
        if (el != null) {
          scanListEl.accept(el);
        }
      }
    }
  }
}
