/*
 * Orders a log's GC events in place by their when value. Before sorting, each event whose
 * getGcEventWhen is null is given, via setWhen, the last non-null value seen earlier in list
 * order, so it sorts beside that event. Events ahead of any timestamped event get null and sort
 * first. Failures are logged, not thrown.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.util.ExceptionUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCEventsSorter {

  private static final Logger s_logger = LogManager.getLogger(GCEventsSorter.class);

  public static void sort(GCLog gcLog) {
    try {
      if (gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
        return;
      }

      List<GCEvent> gcEvents = gcLog.getGcEvents();

      GCEventCalendar lastValidTimeStamp = null;
      // The fill-in depends on list order: only earlier events can lend a timestamp, and one that
      // comes before the first timestamped event stays null.
      for (GCEvent gcEvent : gcEvents) {

        if (gcEvent.getGcEventWhen() != null) {
          lastValidTimeStamp = gcEvent.getGcEventWhen();
        }

        if (gcEvent.getGcEventWhen() == null) {
          gcEvent.setWhen(lastValidTimeStamp);
        }
      }

      // Collections.sort is stable, so events with equal timestamps, including those filled in
      // from a neighbour, keep their list order.
      Collections.sort(gcLog.getGcEvents(), new GCEventComparator());
    } catch (Exception e) {
      s_logger.error("Failed to sort the GC events: " + ExceptionUtil.getDetails(e));
    }
  }

  private static class GCEventComparator implements Comparator<GCEvent> {

    @Override
    public int compare(GCEvent o1, GCEvent o2) {

      if (o1.getWhen() == null && o2.getWhen() == null) {
        return 0;
      }

      // null makes null smaller than valid date
      if (o1.getWhen() != null && o2.getWhen() == null) {
        return 1;
      }

      if (o1.getWhen() == null && o2.getWhen() != null) {
        return -1;
      }

      return o1.getWhen().compareTo(o2.getWhen());
    }
  }
}
