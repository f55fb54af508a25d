/*
 * Holds one node of an object tree for the HTML tree printers: its label, its nesting depth and
 * whether it has children.
 */
package com.renvalor.heaphero.superpower.report;

public class PrintObjTreeNode {
  final String name;
  final int depth;
  boolean hasChildren;

  public PrintObjTreeNode(String name, int depth) {
    this.name = name;
    this.depth = depth;
  }

  public PrintObjTreeNode(String name, int depth, boolean hasChildren) {
    this(name, depth);
    this.hasChildren = hasChildren;
  }
}
