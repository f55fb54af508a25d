/*
 * Collection descriptors pair a heap-dump collection object with its field values and a per-class
 * factory. The Map and List sub-interfaces fix isMap and isList and declare a foreach that reports
 * contents to one callback and implementation objects to another.
 */
package com.renvalor.heaphero.superpower.collections;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JHeapObject;
import com.renvalor.heaphero.superpower.dump.objects.JLazyReadObject;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Describes a collection object found in a heap dump and how to traverse its contents and implementation objects.
 */
public interface CID {
  JObject obj();

  boolean isMap();

  boolean isList();

  int numElements();

  long implSize();

  int capacity();

  /**
   * Returns null unless a descriptor overrides it.
   */
  default JObject getWrappedCollObj() {
    return null;
  }

  void markObjAsImplAndUpdateImplSize(JLazyReadObject obj);

  JThing[] fields();

  Factory factory();

  interface Map extends CID {
    @Override
    default boolean isMap() {
      return true;
    }

    @Override
    default boolean isList() {
      return false;
    }

    void foreach(BiConsumer<JHeapObject, JHeapObject> scanMapEntry, Consumer<JLazyReadObject> scanImplObj);
  }

  interface List extends CID {
    @Override
    default boolean isMap() {
      return false;
    }

    @Override
    default boolean isList() {
      return true;
    }

    void foreach(Consumer<JHeapObject> scanListEl, Consumer<JLazyReadObject> scanImplObj);
  }

  abstract class Factory {
    final JClass clazz;

    /**
     * The implementation classes are flagged during construction, so the flag on those classes is
     * set as soon as the factory exists.
     */
    Factory(final JClass clazz, final JClass... implClasses) {
      this.clazz = clazz;
      markCollImpl(implClasses);
    }

    public abstract CID newCID(JObject coll, JThing[] fields);

    /**
     * Flags the given (non-null) classes as collection implementation classes.
     */
    protected void markCollImpl(final JClass... classes) {
      for (JClass clazz : classes) {
        // Null entries are skipped instead of failing.
        if (clazz != null) {
          clazz.isCollectionImpl = true;
        }
      }
    }
  }
}
