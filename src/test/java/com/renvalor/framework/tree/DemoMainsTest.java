/*
 * Runs the main methods of Node, DepthFirstTraverser and DepthFirstBranchTraverser with System.out
 * redirected into a buffer, then checks fragments of the printed text. One fragment is every
 * root-to-leaf branch, in order, joined by <br/>.
 */
package com.renvalor.framework.tree;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The tree demos build their sample tree (1 with children 2, 3, 4; leaves 5, 6, 7, 8) and print.
 */
class DemoMainsTest {

	@Test
	void demosRunAndTheBranchDemoPrintsEveryRootToLeafBranch() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			Node.main(new String[0]);
			DepthFirstTraverser.main(new String[0]);
			DepthFirstBranchTraverser.main(new String[0]);
		} finally {
			// Restored in finally even if a demo throws, so later tests still print to the real
			// console.
			System.setOut(out);
		}

		String text = printed.toString(StandardCharsets.UTF_8);
		assertTrue(text.contains("Is Node1 GrandParent of Node8: "), text);
		assertTrue(text.contains("Tree Depth: "), text);
		assertTrue(text.contains("1 <--- 2 <--- 5<br/>1 <--- 2 <--- 6<br/>1 <--- 3 <--- 7<br/>1 <--- 4 <--- 8<br/>"), text);
	}
}
