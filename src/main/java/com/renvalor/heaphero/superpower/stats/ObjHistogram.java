/*
 * Keeps per-class statistics and returns the classes whose chosen metric reaches a minimum,
 * ordered largest first.
 */
package com.renvalor.heaphero.superpower.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToLongFunction;

/** Class-wise histogram of objects. Objects of each class are aggregated. */
public class ObjHistogram {

  private final ClassStats[] classStatsList;

  ObjHistogram(ClassStats[] classStatsList)
  {
    this.classStatsList = classStatsList;
  }

  public List<ClassStats> sortedByClassStatsMetrics(long minSize, ToLongFunction<ClassStats> metric)
  {
    ArrayList<ClassStats> buf = new ArrayList<>(classStatsList.length / 100);
    for (ClassStats cs : classStatsList) {
      if (metric.applyAsLong(cs) >= minSize) {
        buf.add(cs);
      }
    }
    // Comparing cs2 before cs1 gives descending order; for example, metrics 5, 20 and 12 with
    // minSize 10 yield [20, 12].
    Collections.sort(buf, (cs1,cs2) -> Long.signum(metric.applyAsLong(cs2)-metric.applyAsLong(cs1)));
    return buf;
  }

}
