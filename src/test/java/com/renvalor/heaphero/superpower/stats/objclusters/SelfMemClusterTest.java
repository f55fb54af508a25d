/*
 * Fills SelfMemCluster objects under one GC-root node with objects of two classes. The tests check
 * the final cluster's totals and name, then which kind of cluster splits per class.
 */
package com.renvalor.heaphero.superpower.stats.objclusters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Per-class totals under one parent: the final cluster names its largest class (the report groups
 * chains by it), high-self-memory clusters split per class, boxed-number clusters do not.
 */
class SelfMemClusterTest {

	/**
	 * The parent is a GC-root tree node made from a single root of type UNKNOWN.
	 */
	private final ObjTreeNode parent = ObjTreeNode.GCRoot.create(
			new ArrayList<>(List.of(new HeapGCRoot(1, HeapGCRoot.RootType.UNKNOWN))), null);
	private final JClass small = clazz("test.Small");
	private final JClass big = clazz("test.Big");

	@Test
	void finalClusterCarriesTheLargestClassName() {
		SelfMemCluster c = new SelfMemCluster(parent, false, false);
		c.addObject(small, 16);
		c.addObject(small, 16);
		c.addObject(big, 100);
		// Sizes add up to 16 + 16 + 100 = 132 over three objects; big alone outweighs small's 32,
		// so big gives the name.
		FinalObjCluster f = c.toFinalCluster(new MemNumbers(1000, 10), null, null, JFormatter.noFormat());
		assertEquals(132, f.totalSizeOrOvhd);
		assertEquals(3, f.nObjects);
		assertEquals(big.humanFriendlyName, f.extra);
		// The summary must begin with the unformatted total, then the class name, each followed by
		// ": ".
		assertEquals(0, f.summary.indexOf(JFormatter.noFormat().k(132) + ": " + big.humanFriendlyName + ": "), f.summary);
	}

	@Test
	void highSelfMemorySplitsPerClassButBoxedNumbersStayTogether() {
		SelfMemCluster selfMem = new SelfMemCluster(parent, false, false);
		SelfMemCluster boxed = new SelfMemCluster(parent, true, true);
		for (SelfMemCluster c : List.of(selfMem, boxed)) {
			c.addObject(small, 16);
			c.addObject(big, 100);
		}
		List<AccumulatingCluster> parts = selfMem.split();
		assertEquals(2, parts.size());
		// The parts come largest first: big's 100, then small's 16.
		assertEquals(100, parts.get(0).getTotalSizeOrOvhd());
		assertEquals(16, parts.get(1).getTotalSizeOrOvhd());
		// null means no split was made.
		assertNull(boxed.split());
	}

	private static JClass clazz(String name) {
		// The id comes from the name's hash; the class has no fields and no statics.
		return new JClass(name.hashCode(), name, 0, 0, JClass.NO_FIELDS, JClass.NO_FIELDS, JClass.NO_VALUES, 0);
	}
}
