/*
 * Tracks containers flagged with a bad-container problem under one aggregation parent, keeping
 * counts and overhead per class-and-problem pair next to the cluster totals. addBadContainer feeds
 * it while stats are gathered. Merging combines totals and pair lists, and a non-live cluster that
 * spans several classes can be split into one cluster per class. toFinalCluster renders all pairs
 * as a single summary line grouped by class.
 */
package com.renvalor.heaphero.superpower.stats.objclusters;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.ProblemKind;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * An object cluster that reflects how many instances of bad containers exist for each class and what their total
 * memory overhead is.
 */
public class BadContainerCluster extends AccumulatingCluster {
  /**
   * Pairs are matched by class name plus problem kind, so two class objects sharing a name fall
   * into one pair.
   */
  private final ClassAndMetricList classAndMetricsList = new ClassAndMetricList();

  public BadContainerCluster(ObjTreeNode aggrParent) {
    super(aggrParent);
  }

  /**
   * Counts one container: the cluster totals and the matching pair both grow, and the pair is
   * created on first sight.
   */
  public void addBadContainer(JClass clazz, ProblemKind.BadContainer problem, long ovhd) {
    totalSizeOrOvhd += ovhd;
    nObjects++;
    classAndMetricsList.update(clazz, problem, ovhd, 1);
  }

  @Override
  public FinalObjCluster toFinalCluster(MemNumbers memNums,
                                        List<FinalObjCluster> matchingLiveClusters, HeapStats hs, JFormatter f) {
    final StringBuilder buf = new StringBuilder(100);
    buf.append(f.k(totalSizeOrOvhd)).append(": ");

    final List<ClassAndMetricList.El> sortedCMs = classAndMetricsList.asListSortedBySize();
    // distinct keeps first occurrences, so classes appear in the order of their largest pair; e.g.
    // pairs A/X 50K, B/Y 30K, A/Z 10K print A with X then Z, followed by B.
    final Stream<String> classNames = sortedCMs.stream().map(cm -> cm.clazz.name).distinct();

    classNames.forEach(className -> {
      boolean firstClassMention = true;
      for (ClassAndMetricList.El cm : sortedCMs) {
        if (cm.clazz.name.equals(className)) {
          // print the class name only one time
          final int numObjPercent = (int) (cm.nInstances * 100.0 / aggrParent.getNumObjsForAllGens());
          // Only a class's first pair prints the class name; later pairs of that class follow as
          // extra "n / p% of problem size" parts.
          if (firstClassMention) {
            buf.append(f.clsName(cm.clazz.humanFriendlyName)).append(": ");
            firstClassMention = false;
          }

          buf.append(cm.nInstances).append(" / ").append(numObjPercent).append("%");
          buf.append(" of ").append(cm.problem).append(" ");
          buf.append(f.k(cm.sizeOrOvhd)).append(", ");
        }
      }
    });

    // remove the last ", "
    buf.setLength(buf.length() - 2);

    // The summary carries every pair, so no table is passed.
    return new FinalObjCluster(totalSizeOrOvhd, nObjects, buf.toString(), null,
                               aggrParent, matchingLiveClusters, null);
  }

  @Override
  public boolean isMergeable() {
    return true;
  }

  @Override
  public void mergeWith(AccumulatingCluster o) {
    super.mergeWith(o);

    final BadContainerCluster other = (BadContainerCluster) o;
    // Totals are added after the parent merge, then the other's pairs are folded in through
    // update, so matching pairs sum and new ones are appended.
    doBaseMerge(other);
    classAndMetricsList.mergeWith(other.classAndMetricsList);
  }

  @Override
  public int calculateSimilarity(AccumulatingCluster other) {
    final ClassAndMetricList otherList = ((BadContainerCluster) other).classAndMetricsList;
    int numSameMetrics = 0;
    final List<ClassAndMetricList.El> thisList = classAndMetricsList.asList();
    for (ClassAndMetricList.El cm : thisList) {
      if (otherList.containsSameClassAndMetric(cm.clazz, cm.problem)) {
        numSameMetrics++;
      }
    }

    // Share of this cluster's pairs that the other also holds, e.g. 3 pairs with 1 shared give 33
    // after integer division.
    return numSameMetrics * 100 / thisList.size();
  }

  @Override
  public List<AccumulatingCluster> split() {
    // live clusters are not split
    if (isLive()) return null;

    final List<ClassAndMetricList.El> sortedCMs = classAndMetricsList.asListSortedBySize();
    final String[] classNames = sortedCMs.stream().map(cm -> cm.clazz.name).distinct().toArray(String[]::new);
    // A single class leaves nothing to split, so null tells the caller to keep the cluster whole.
    if (classNames.length == 1) return null; // no point to split
    final List<AccumulatingCluster> result = new ArrayList<>(classNames.length);

    // Each new cluster keeps the same parent and receives only its class's pairs, with its totals
    // rebuilt from the sums of those pairs.
    for (String className : classNames) {
      final BadContainerCluster newCluster = new BadContainerCluster(aggrParent);
      result.add(newCluster);
      for (ClassAndMetricList.El cm : sortedCMs) {
        if (cm.clazz.name.equals(className)) {
          newCluster.classAndMetricsList.update(cm.clazz, cm.problem, cm.sizeOrOvhd, cm.nInstances);
          newCluster.totalSizeOrOvhd += cm.sizeOrOvhd;
          newCluster.nObjects += cm.nInstances;
        }
      }
    }

    return result;
  }

  @Override
  public BadContainerCluster clone() {
    // The fresh cluster has the same parent, so the parent merge is skipped, while totals are
    // copied and update builds new pair elements rather than sharing this list's.
    final BadContainerCluster result = new BadContainerCluster(aggrParent);
    result.mergeWith(this);

    return result;
  }
}
