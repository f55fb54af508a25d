/*
 * Estimates the heap size a 64-bit dump would have with 4-byte pointers and 12-byte headers,
 * storing it in the shared HeapStats. Arrays are rescaled from their average recorded shallow
 * size; other classes are rebuilt from field sizes.
 */
package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JField;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;

class HeapConfigAnalyzer {
  private final HeapStats heapStats;

  HeapConfigAnalyzer(HeapStats heapStats) {
    this.heapStats = heapStats;
  }

  void checkHeapSize() {
    // Only dumps with 8-byte pointers are estimated; otherwise the expected size field keeps its
    // previous value.
    if (heapStats.pointerSize < 8) {
      return;
    }
    // estimates the heap size with 4-byte pointers and 12-byte object headers
    Heap heap = heapStats.heap;
    int oldObjHdrSize = 16;
    int newObjHdrSize = 4 + 8;
    int oldPtrSize = 8;
    int newPtrSize = 4;
    int objHdrSizeDiff = oldObjHdrSize - newObjHdrSize;
    long newHeapSize = 0;

    for (ClassStats cs : heapStats.classStatsList) {
      JClass clazz = cs.clazz;
      if (clazz.isArray()) {
        double avgArraySize = (double) cs.totalShallowInstanceSize / cs.numInstances;
        double newAvgArraySize;
        if (clazz.isSingleDimPrimitiveArray()) {
          newAvgArraySize = avgArraySize - objHdrSizeDiff;  // only the header shrinks
        } else {
          // header + 4-byte length + one pointer per element
          double avgArrayLen = (avgArraySize - oldObjHdrSize - 4) / oldPtrSize;
          // For example, an object array averaging 60 bytes holds (60 - 16 - 4) / 8 = 5 elements,
          // giving 5 * 4 + 12 + 4 = 36 bytes; array sizes are not realigned.
          newAvgArraySize = avgArrayLen * newPtrSize + newObjHdrSize + 4;
        }
        newHeapSize += (long) (newAvgArraySize * cs.numInstances);
      } else {
        // compute minimum size if we have just fields and no internal gaps
        int newUnalignedFieldSize = 0;
        JField[] fields = clazz.getDefinedInstanceFields();
        for (JField field : fields) {
          newUnalignedFieldSize += field.sizeInInstance((byte) newPtrSize);
        }
        // Unlike arrays, instance sizes are rounded up to the heap's object alignment.
        int newInstanceSize = (int) Heap.getAlignedObjectSize(newUnalignedFieldSize + newObjHdrSize,
                heap.objAlignment);
        newHeapSize += (long) newInstanceSize * cs.numInstances;
      }
    }
    heapStats.expectedNarrowPtrHeapSize = newHeapSize;
  }
}
