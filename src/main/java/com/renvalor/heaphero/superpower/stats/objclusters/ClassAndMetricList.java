package com.renvalor.heaphero.superpower.stats.objclusters;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.stats.ProblemKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A lightweight singly-linked list of unique class-metric pairs (the metric being a bad container kind). It supports
 * updating the "stats" of a class-metric pair, and also allows you to prepare a sorted list.
 */
class ClassAndMetricList {
  private El head;

  /**
   * Adds to the entry with the same class name and kind, or appends a new entry at the tail.
   * Entries stay unique per (class name, kind) and keep insertion order.
   */
  void update(JClass clazz, ProblemKind.BadContainer problem, long ovhd, int nInstances) {
    if (head == null) {
      head = new El(clazz, problem, ovhd, nInstances);
      return;
    }

    El cur = head;
    El prev = null;
    for (; cur != null; cur = cur.next) {
      // Classes match by name, not identity, so two JClass objects with one name share an entry.
      if (cur.clazz.name.equals(clazz.name) && cur.problem == problem) {
        cur.update(ovhd, nInstances);
        return;
      }

      prev = cur;
    }

    // this code can only be reached if "cur.next" is null in the last iteration
    prev.next = new El(clazz, problem, ovhd, nInstances);
  }

  void mergeWith(ClassAndMetricList other) {
    for (El otherCur = other.head; otherCur != null; otherCur = otherCur.next) {
      // Each of the other's entries is added into this list through update. The other list is left
      // unchanged.
      update(otherCur.clazz, otherCur.problem, otherCur.sizeOrOvhd, otherCur.nInstances);
    }
  }

  List<El> asListSortedBySize() {
    final List<El> result = asList();
    // Largest size or overhead comes first. Long.signum turns the long difference into an int
    // without truncating it.
    Collections.sort(result, (cm1, cm2) -> Long.signum(cm2.sizeOrOvhd - cm1.sizeOrOvhd));
    return result;
  }

  /**
   * Returns a new list of the elements in the same order as this linked list. The elements themselves are shared with
   * this linked list.
   */
  List<El> asList() {
    final ArrayList<El> buf = new ArrayList<>();
    for (El cur = head; cur != null; cur = cur.next) {
      buf.add(cur);
    }
    return buf;
  }

  boolean containsSameClassAndMetric(JClass clazz, ProblemKind.BadContainer problem) {
    if (head == null) return false;

    for (El cur = head; cur != null; cur = cur.next) {
      if (cur.clazz.name.equals(clazz.name) && cur.problem == problem) {
        return true;
      }
    }

    return false;
  }

  /**
   * One class-and-kind pair with its running totals. next links to the following entry.
   */
  static class El {
    final JClass clazz;
    final ProblemKind.BadContainer problem;
    int nInstances;
    long sizeOrOvhd;

    El next;

    El(JClass clazz, ProblemKind.BadContainer problem, long initialSizeOrOvhd,
       int nInstances) {
      this.clazz = clazz;
      this.problem = problem;
      this.sizeOrOvhd = initialSizeOrOvhd;
      this.nInstances = nInstances;
    }

    void update(long addedSizeOrOvhd, int addedNInstances) {
      sizeOrOvhd += addedSizeOrOvhd;
      nInstances += addedNInstances;
    }
  }
}
