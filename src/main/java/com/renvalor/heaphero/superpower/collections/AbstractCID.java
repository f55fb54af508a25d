/*
 * Shared base for collection descriptors: it holds the collection object, its field values and its
 * factory, and it accumulates the implementation size. A subclass's traversal seeds that size with
 * the collection's own size and then grows it for each newly marked object.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

abstract class AbstractCID implements CID {
  protected final JObject obj;
  protected final JThing[] fields;
  protected final Factory factory;

  /**
   * Size of the collection object plus its implementation objects; -1 until the collection has been traversed
   */
  protected long implSizeValue = -1;

  AbstractCID(final JObject obj, final JThing[] fields, final Factory factory) {
    this.obj = obj;
    this.fields = fields;
    this.factory = factory;
  }

  @Override
  public JObject obj() {
    return obj;
  }

  @Override
  public long implSize() {
    // -1 means no traversal has set the value yet, so an earlier call fails instead of returning a
    // misleading size.
    if (implSizeValue == -1) {
      throw new IllegalStateException("implSize available only after collection traversal. Problematic collection: " + obj);
    }

    return implSizeValue;
  }

  @Override
  public void markObjAsImplAndUpdateImplSize(final JLazyReadObject obj) {
    // The size is added only on the first marking, so an object reached twice is counted once.
    if (obj.setVisitedAsImplIfNot()) {
      implSizeValue += obj.getSize();
    }
  }

  @Override
  public JThing[] fields() {
    return fields;
  }

  @Override
  public Factory factory() {
    return factory;
  }
}
