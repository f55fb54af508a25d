/*
 * Orders a thread list by average CPU or memory percentage, in either direction. sort copies the
 * list, sets aside threads missing the chosen metric, sorts the rest with a comparator built for
 * the same order, then appends the set-aside threads at the end. The comparator reads only its
 * stored order, so the order given to sort and to the comparator must match.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadResourceConsumptionSorter implements Comparator<FThread> {
    private static final Logger s_logger = LogManager.getLogger(ThreadResourceConsumptionSorter.class);

    public enum Order {
        MEM_ASCENDING,
        MEM_DESCENDING,
        CPU_ASCENDING,
        CPU_DESCENDING
    }

    private Order sortOrder;
    private static final float EPSILON = 0.0001f;

    public static List<FThread> sort(Order order, List<FThread> records) {
        try {
            // Working on a copy leaves the caller's list untouched; for example, CPU_DESCENDING
            // over CPU values 5, null, 20 returns 20, 5, null.
            List<FThread> copy = new ArrayList<>(records);
            List<FThread> nullValues = new ArrayList<>();
            Iterator<FThread> itr = copy.iterator();
            while (itr.hasNext()) {
                FThread fThread = itr.next();
                if (order == Order.CPU_ASCENDING || order == Order.CPU_DESCENDING) {
                    if (fThread.getAvgCPU() == null) {
                        nullValues.add(fThread);
                        itr.remove();
                    }
                } else if (order == Order.MEM_ASCENDING || order == Order.MEM_DESCENDING) {
                    if (fThread.getAvgMemory() == null) {
                        nullValues.add(fThread);
                        itr.remove();
                    }
                }
            }
            ThreadResourceConsumptionSorter sorter = new ThreadResourceConsumptionSorter(order);
            copy.sort(sorter);
            // Threads lacking the metric go last, in their original relative order, whatever the
            // direction.
            copy.addAll(nullValues);
            return copy;
        } catch (Exception e) {
            s_logger.error("Failed to sort: " + ExceptionUtil.getDetails(e));
            // Any failure, including a null list, returns the input as given and unsorted.
            return records;
        }
    }

    public ThreadResourceConsumptionSorter(Order sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(FThread t1, FThread t2) {
        try {
            switch (sortOrder) {
                // The descending cases swap the arguments instead of negating the result.
                // Float.compare unboxes its arguments, so a null value throws and the catch
                // reports the pair as equal.
                case CPU_ASCENDING:
                    return Float.compare(t1.getAvgCPU(), t2.getAvgCPU());
                case CPU_DESCENDING:
                    return Float.compare(t2.getAvgCPU(), t1.getAvgCPU());
                case MEM_ASCENDING:
                    return Float.compare(t1.getAvgMemory(), t2.getAvgMemory());
                case MEM_DESCENDING:
                    return Float.compare(t2.getAvgMemory(), t1.getAvgMemory());
            }
            return 0;
        } catch (Exception e) {
            s_logger.error("Failed to compare: " + ExceptionUtil.getDetails(e));
            return 0;
        }
    }


}
