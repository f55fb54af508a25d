/*
 * Groups the heap's threads by identical stack trace and turns each group into printable strings.
 * getThreadGroupsWithIdenticalStacks partitions the threads from the heap's thread table.
 * getUniqueThreads then formats each group's serial numbers, names, daemon flags and shared stack,
 * placing groups whose top frame is in java.lang.OutOfMemoryError first.
 */
package com.renvalor.heaphero.superpower.report;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JThread;
import com.renvalor.heaphero.superpower.dump.objects.MethodFrame;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.Pair;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

public class ThreadStackAggregator {
  private final Heap heap;

  ThreadStackAggregator(Heap heap) {
    this.heap = heap;
  }

  /**
   * Every group must have a non-empty stack, because the first frame and the final separator are
   * accessed. Serial numbers are joined with commas and the trailing comma is removed, so threads
   * 3 and 7 give "3,7".
   */
  List<ThreadsWithSameStackTrace> getUniqueThreads(JFormatter f) {
    List<List<JThread>> uniqueStacks = getThreadGroupsWithIdenticalStacks();

    final List<ThreadsWithSameStackTrace> result = new ArrayList<>(uniqueStacks.size());

    for (List<JThread> e : uniqueStacks) {
      StringBuilder sb1 = new StringBuilder();
      List<String[]> threadInfos = new ArrayList<>();
      for (JThread t : e) {
        sb1.append(t.serialNum).append(',');
        Pair<String, Boolean> nd = t.getNameAndDaemon(heap);
        // Each info row holds the serial number, the quoted thread name and the daemon flag, in
        // that order.
        threadInfos.add(new String[]{Integer.toString(t.serialNum), '"' + nd.el0 + '"', nd.el1.toString()});
      }
      final String threadSerials = sb1.deleteCharAt(sb1.length() - 1).toString();

      // All threads in a group have equal stacks, so the first thread's frames stand for the whole
      // group.
      final MethodFrame[] stack = e.get(0).stackTrace;
      sb1 = new StringBuilder(80 * stack.length);
      for (MethodFrame frame : stack) sb1.append(frame.toString()).append(f.lineSep());
      // Deletes the last character, which is the end of the separator appended after the final
      // frame.
      sb1.deleteCharAt(sb1.length() - 1);  //Remove last line separator
      final ThreadsWithSameStackTrace ag = new ThreadsWithSameStackTrace(threadSerials, threadInfos, sb1.toString());
      // A group whose top frame's class is OutOfMemoryError goes to the front. When several groups
      // match, each later one lands ahead of the earlier ones.
      if (stack[0].className.equals("java.lang.OutOfMemoryError")) result.add(0, ag);
      else result.add(ag);
    }

    return result;
  }

  /**
   * The first remaining thread seeds a group, and every later thread with an equal stack is pulled
   * into it, so each pass removes at least one thread and the cost is quadratic. Threads arrive in
   * the map's value iteration order.
   */
  List<List<JThread>> getThreadGroupsWithIdenticalStacks() {
    final Int2ObjectOpenHashMap<JThread> threadStacks = heap.threadStacksTable;

    final List<List<JThread>> uniqueStacks = new ArrayList<>();
    final ArrayList<JThread> allThreads = new ArrayList<>(threadStacks.values());
    while (!allThreads.isEmpty()) {
      final List<JThread> threadsWithSameStack = new ArrayList<>(2);
      final JThread thread1 = allThreads.remove(0);
      threadsWithSameStack.add(thread1);
      final MethodFrame[] stack = thread1.stackTrace;
      for (int i = 0; i < allThreads.size(); i++) {
        if (stacksEqual(allThreads.get(i).stackTrace, stack)) {
          threadsWithSameStack.add(allThreads.remove(i));
          // Steps back so that the element shifted into the removed slot is not skipped.
          i--;
        }
      }
      uniqueStacks.add(threadsWithSameStack);
    }
    return uniqueStacks;
  }

  /**
   * Two stacks are equal only when they have the same length and every pair of frames is equal by
   * MethodFrame.equals, compared top frame first.
   */
  private static boolean stacksEqual(MethodFrame[] s1, MethodFrame[] s2) {
    if (s1.length != s2.length) return false;
    for (int i = 0; i < s1.length; i++) {
      if (!s1[i].equals(s2[i])) return false;
    }
    return true;
  }

  /**
   * Holds the result for one group: the comma-joined serial numbers, one info row per thread and
   * the line-separated stack text.
   */
  static class ThreadsWithSameStackTrace {
    final String threadSerials;
    final List<String[]> threadInfos;
    final String stackTrace;

    ThreadsWithSameStackTrace(String threadSerials, List<String[]> threadInfos, String stackTrace) {
      this.threadSerials = threadSerials;
      this.threadInfos = threadInfos;
      this.stackTrace = stackTrace;
    }
  }
}
