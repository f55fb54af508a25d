/*
 * Builds an HTML report in one growing StringBuilder. Callers append text, line breaks,
 * collapsible sections, tables, nested object trees and reference-chain rows, then call
 * addHtmlHeaderAndFooter once to wrap everything with head, style and script, and finally read the
 * result with getOutput. Table rows alternate two colour classes through the altRow flag, which
 * startTable resets and span rows also reset. startTable also sets lastColAlignLeft, which governs
 * the last cell of every row until the next table. The tree printers turn a flat, depth-annotated
 * node list into nested lists by comparing each node's depth with the next node's depth.
 */
package com.renvalor.heaphero.superpower.report;

import java.util.List;

/** Provides utility methods and constants for HTML formatting */
public class FormattedOutputBuffer {

  /**
   * This is only the initial capacity, and the builder grows as needed. All output lives here,
   * including the header that is later inserted at offset 0.
   */
  private final StringBuilder sb = new StringBuilder(32000);
  /**
   * Chooses the colour class of the next data row, and is flipped after each printTableRow and
   * printReverseRefChain call.
   */
  private boolean altRow;
  /**
   * Set per table by startTable, and read by doPrintNormalTableRow for the final cell of every
   * row, header row included.
   */
  private boolean lastColAlignLeft;

  /**
   * Static, so every buffer shares it and it is never reset. Each expanding tree node takes the
   * next value, which keeps label and checkbox ids distinct across all trees printed in the
   * process.
   */
  private static int objTreeLabelIdx = 0;

  static final String UL_START = "<ul>";
  static final String UL_END = "</ul>";
  /**
   * Ready-made list-item openers for tree nodes: the minus icon marks an expanded node, the plus
   * icon a collapsed one, and the no-display forms start hidden.
   */
  static final String LI_START_MINUS = "<li><i class='fa fa-lg fa-minus-circle'></i>";
  static final String LI_START_MINUS_NO_DISPLAY = "<li style='display:none'><i class='fa fa-lg " +
      "fa-minus-circle'></i>";
  static final String LI_START_PLUS = "<li><i class='fa fa-lg fa-plus-circle'></i>";
  static final String LI_START_PLUS_NO_DISPLAY = "<li style='display:none'><i class='fa fa-lg " +
      "fa-plus-circle'></i>";
  /**
   * Closes a node's label span and opens its child list, with %s standing for the node name.
   */
  static final String SUBTREE_TEMPLATE = "%s</span>\n<ul>\n";

  /**
   * Goes through String.format, so a literal % in format must be doubled, and args are appended
   * without HTML escaping.
   */
  void format(String format, Object... args) {
    sb.append(String.format(format, args));
  }

  /**
   * HTML ignores newlines, so the line variants append <br> for the visible break and \n to keep
   * the source readable.
   */
  void formatln(String format, Object... args) {
    format(format, args);
    sb.append("<br>\n");
  }

  void print(String s) {
    sb.append(s);
  }

  void println(String s) {
    sb.append(s);
    sb.append("<br>\n");
  }

  void println() {
    sb.append("<br>\n");
  }

  /**
   * Inserts at a character offset into the output written so far, so any offset recorded earlier
   * shifts by the inserted length.
   */
  void insert(int idx, String str) {
    sb.insert(idx, str);
  }

  void insertln(int idx, String str) {
    sb.insert(idx, str + "<br>\n");
  }

  /**
   * Each &nbsp is one non-breaking space, and a zero or negative count prints nothing.
   */
  void indent(final int numIndents) {
    for (int i = 0; i < numIndents; i++) print("&nbsp");
  }

  void horizLine() {
    println();
    print("<hr>");
    println();
  }

  /**
   * Opens a <details> element that the browser shows collapsed with the header as its summary, and
   * endSection must close it.
   */
  void startCollapsedSection(String header) {
    format("<details>\n<summary>%s</summary><br>\n", header);
  }

  void endSection() {
    print("</details>\n");
  }

  /**
   * The header is surrounded by line breaks, which leaves a blank line before it and after it.
   */
  void startSubsection(String header) {
    println("<br>\n" + header + "<br>\n");
  }

  /** Start a table. Column names can be specified */
  void startTable(boolean inLastColAlignLeft, final int numRows, String... vals) {
    // Every table starts its data rows with the plain colour.
    altRow = false;
    lastColAlignLeft = inLastColAlignLeft;
    // A table of more than 100 rows gets a fixed 480px scrolling container, so 101 rows scroll
    // while 100 are shown in full. endTable closes this div either way.
    if (numRows > 100) {
      print("<div style=\"height:480px; overflow-y: auto;\">\n");
    } else {
      print("<div>\n");
    }
    println("<table border=\"1\" cellpadding=\"4\">");
    // Without column names no header row is printed, and the caller prints data rows directly.
    if (vals == null || vals.length == 0) {
      return;
    }

    String[] adjVals = new String[vals.length];
    for (int i = 0; i < vals.length; i++) {
      // Each header name is padded with a non-breaking space on both sides and made bold.
      adjVals[i] = "<b>&nbsp" + vals[i] + "&nbsp" + "</b>";
    }
    // The header row does not flip altRow, so the first data row still gets TblRowColor.
    doPrintNormalTableRow("<tr class=\"TblHdrColor\">", true, adjVals);
  }

  void printTableRow(String... cells) {
    // The first data row after startTable uses TblRowColor, the second TblAltColor, and so on
    // alternately.
    doPrintNormalTableRow(altRow ? "<tr class=\"TblAltColor\">" : "<tr class=\"TblRowColor\">", false, cells);
    altRow = !altRow;
  }

  /**
   * Must follow startTable, because it closes both the table and the wrapping div that startTable
   * opened.
   */
  void endTable() {
    println("</table>");
    print("</div>\n");
  }

  /**
   * The list must be non-empty: its first entry fixes the column count used for span rows, and it
   * becomes the header when firstLineIsHeader is true. A row of exactly one element becomes a
   * full-width span row, and any other row is a normal row. For example, a 3-name header followed
   * by {a,b,c} and {note} gives a header, one normal row and one span with colspan 3.
   */
  void printTable(List<String[]> table, boolean firstLineIsHeader) {
    int idx = 0;
    final String[] header = table.get(idx);
    final int numCols = header.length;
    final int tableSize = table.size();

    if (firstLineIsHeader) {
      // The list size, header included, decides whether the table scrolls.
      startTable(true, tableSize, header);
      ++idx;
    } else {
      startTable(true, tableSize);
    }

    for (int i = idx; i < table.size(); i++) {
      String[] row = table.get(i);
      if (row.length == 1) {
        printSpanTableRow(row[0], numCols, true);
      } else {
        printTableRow(row);
      }
    }

    endTable();
  }

  /**
   * cells must hold at least one element, because the last cell is always read. Every cell but the
   * last gets a leading non-breaking space and the stylesheet's default right alignment. The last
   * cell is printed separately so it can be left-aligned when lastColAlignLeft is set.
   */
  private void doPrintNormalTableRow(String rowClass, boolean isHeader, String... cells) {
    final String tdOrThStart = isHeader ? "<th>" : "<td>";
    final String tdOrThEnd = isHeader ? "</th>" : "</td>";
    final String tdOrThStartAL = isHeader ? "<th style=\"text-align:left\">" : "<td " +
        "style=\"text-align:left\">";

    printn(rowClass);
    final String delimiter = "&nbsp";
    for (int i = 0; i < cells.length - 1; i++) {
      print(tdOrThStart);
      print(delimiter);
      print(cells[i]);
      print(tdOrThEnd);
    }

    final String lastColClass = lastColAlignLeft ? tdOrThStartAL : tdOrThStart;
    print(lastColClass);
    print(cells[cells.length - 1]);

    print(tdOrThEnd);
    printn("</tr>");
  }

  /**
   * Prints one left-aligned cell spanning numCols columns, with an optional six-space indent.
   * Resetting altRow makes the next normal row restart at the plain colour.
   */
  void printSpanTableRow(String row, int numCols, boolean printIndent) {
    printn("<tr class=\"TblSpanColor\">");
    print(String.format("<td colspan=\"%d\" style=\"text-align:left\">", numCols));
    if (printIndent) {
      print("&nbsp&nbsp&nbsp&nbsp&nbsp&nbsp");
    }
    print(row);
    print("</tr>");
    altRow = false;
  }

  /**
   * Turns a pre-order node list, where each node carries its depth, into nested <ol> lists. A node
   * followed by a deeper node opens a sublist guarded by a hidden checkbox and label, which the
   * stylesheet uses to show or hide the children. A node followed by a shallower node closes one
   * level per unit of depth drop. For example, depths 0,1,1,0 give an opened sublist, a plain
   * item, an item that closes one level, then a plain item. Nesting balances only when the first
   * node is at depth 0 and depth rises by at most one between neighbours.
   */
  public void printObjTree(List<PrintObjTreeNode> objTree) {
    printn("<ol>");
    final int lastLineIdx = objTree.size() - 1;
    for (int i = 0; i <= lastLineIdx; i++) {
      PrintObjTreeNode node = objTree.get(i);

      if (i < lastLineIdx) {
        final int nextItemDepth = objTree.get(i + 1).depth;
        if (nextItemDepth == node.depth) {
          printn("<li>" + node.name + "</li>");
        } else if (nextItemDepth < node.depth) {
          printn("<li>" + node.name + "</li>");
          for (int j = node.depth; j > nextItemDepth; j--) {
            printn("</ol>");
            printn("</li>");
          }
        } else {
          // The label and checkbox share an id suffix from the static counter, which then advances
          // so the next expanding node gets a new id.
          printn("<li>");
          printn(String.format("<label for=\"st%d\">%s</label>\n" +
              "<input type=\"checkbox\" id=\"st%d\"/>\n<ol>\n", objTreeLabelIdx, node.name, objTreeLabelIdx));
          ++objTreeLabelIdx;
        }
      } else { //last line: close all open levels
        // The final node closes every level still open, one per unit of its depth.
        printn("<li>" + node.name + "</li>");
        for (int j = 0; j < node.depth; j++) {
          printn("</li>");
          printn("</ol>");
        }
      }
    }
    printn("</ol>");
  }

  /**
   * Builds only the opening <li> and icon span of a node. Depths 0 to 2 are visible and deeper
   * items start hidden. Depths 0 and 1 always show the minus icon, while from depth 2 on the icon
   * is plus when the node has children and minus otherwise. For example, depth 3 with children
   * gives a hidden item with a plus icon. The caller finishes the span with nodeName or the
   * subtree text.
   */
  public static String computeLINode(PrintObjTreeNode node)
  {
    StringBuilder builder = new StringBuilder();
    if(node.depth < 3 )
      builder.append("<li>");
    else
      builder.append("<li style='display:none'>");
    if(node.depth < 2 )
      builder.append("<span class=\"span-tree\"><i class='fa fa-lg fa-minus-circle'></i> ");
    else
    {
      if(node.hasChildren)
        builder.append("<span class=\"span-tree\"><i class='fa fa-lg fa-plus-circle'></i> ");
      else
        builder.append("<span class=\"span-tree\"><i class='fa fa-lg fa-minus-circle'></i> ");
    }
    return builder.toString();
  }

  /**
   * Closes the span opened by computeLINode after the node's name, which is inserted as is and not
   * escaped.
   */
  public static String nodeName(PrintObjTreeNode node)
  {
    return new StringBuilder("").append(node.name).append("</span>").toString();
  }

  /**
   * Follows the same depth-driven walk as printObjTree, but uses <ul> lists and opens each item
   * with computeLINode, so nesting is shown through icon spans and display styles instead of
   * checkbox labels.
   */
  public void printObjTreeCustomized(List<PrintObjTreeNode> objTree)
  {
    printn("<ul>");
    final int lastLineIdx = objTree.size() - 1;
    for (int i = 0; i <= lastLineIdx; i++) {
      PrintObjTreeNode node = objTree.get(i);

      if (i < lastLineIdx) {
        final int nextItemDepth = objTree.get(i + 1).depth;
        if (nextItemDepth == node.depth) {
          printn(computeLINode(node) + nodeName(node) + "</li>");
        } else if (nextItemDepth < node.depth) {
          printn(computeLINode(node) +  nodeName(node) + "</li>");
          for (int j = node.depth; j > nextItemDepth; j--) {
            printn("</ul>");
            printn("</li>");
          }
        } else {
          // A node with deeper followers closes its span and opens a child <ul> while leaving its
          // item open. The matching </li> is printed when depth drops, and the counter still
          // advances as in printObjTree.
          printn(computeLINode(node) + String.format("%s</span>\n" +
              "<ul>\n", node.name, objTreeLabelIdx));
          ++objTreeLabelIdx;
        }
      } else { //last line: close all open levels
        printn(computeLINode(node) +  nodeName(node) + "</li>");
        for (int j = 0; j < node.depth; j++) {
          printn("</li>");
          printn("</ul>");
        }
      }
    }
    printn("</ul>");
  }

  /**
   * Prints one table row holding a chain of elements, first element first, and els must be
   * non-empty. A single-element chain without collapsing is shown inline with its optional extra
   * text. Otherwise the first element becomes the summary of a <details> block and the rest are
   * indented beneath it. The row colour alternates like printTableRow, so this row fits into a
   * table opened by startTable.
   */
  public void printReverseRefChain(List<String> els, String extraPrint, boolean collapseExtraPrint) {
    printn(altRow ? "<tr class=\"TblAltColor\">" : "<tr class=\"TblRowColor\">");
    print("<td style=\"text-align:left\">");

    if (els.size() <= 1 && !collapseExtraPrint) {
      print("&nbsp");
      print("&nwarr;");
      printn(els.get(0));
      if (extraPrint != null && !extraPrint.isEmpty()) printn(extraPrint);
    } else {
      print(String.format("<details>\n<summary>&nwarr;%s</summary>\n", els.get(0)));

      // The element at index 1 gets rc_tab2, index 2 gets rc_tab3, and index 9 reaches rc_tab10,
      // where every later element stays. The header defines the matching rc_tab styles.
      int indentlevel = 1;
      for (int i = 1; i < els.size(); i++) {
        indentlevel = indentlevel < 10 ? indentlevel + 1 :
          indentlevel;
        print("<rc_tab" + indentlevel + ">");
        print("&nwarr;");
        println(els.get(i));
        print("</rc_tab" + indentlevel + ">");
      }

      // The extra text goes inside the details block, so it collapses together with the chain.
      if (extraPrint != null && !extraPrint.isEmpty()) println(extraPrint);

      print("</details>\n");
    }

    print("</td>");
    printn("</tr>");

    altRow = !altRow;
  }

  /**
   * The id serves both as the element id and as the argument of the close handler, and the
   * header's openModal and closeModal toggle the modal's display. contents is inserted as raw
   * HTML.
   */
  void printModalContents(String id, String contents) {
    printn(String.format(
        "<div id=\"%s\" class=\"modal\">\n" +
        "  <div class=\"modal-content\">\n" +
        "    <span class=\"close\" onclick=\"closeModal('%s')\">&times;</span>\n" +
        "    %s" +
        "  </div>\n" +
        "</div>", id, id, contents));
  }

  /**
   * Call this once, after all body content has been written. It inserts the style and script block
   * at offset 0, then inserts the opening html, head and title before that block, and appends the
   * closing tags at the end.
   */
  void addHtmlHeaderAndFooter(final String hprofFileName) {

    final String style = "<style type=\"text/css\">\n" +
        "\n" +
        "body {\n" +
        "    background-color:#ffffff;\n" +
        "    color:#353833;\n" +
        "    font-family:Arial, Helvetica, sans-serif;\n" +
        "    font-size:76%;\n" +
        "}\n" +
        "table {\n" +
        "    border-collapse: collapse;\n" +
        "}\n" +
        "td, th {\n" +
        "    border: 0px solid black;\n" +
        "    padding: 4px;\n" +
        "    text-align: right;\n" +
        "    font-size:76%;\n" +
        "}\n" +
        ".SecHdr          { font-weight: bold; font-size: 110%; }\n" +
        ".StrLit          { color: #008000; }\n" +
        ".ClsName         {\n" +
        "    color: #6A5ACD; font-weight: 600;\n" +
        "}\n" +
        ".FldName         {\n" +
        "    color: steelblue; font-weight: 600;\n" +
        "}\n" +
        ".OvhdColor       { background-color: lightsteelblue;}\n" +
        "\n" +
        ".TblHdrColor     { background-color: powderblue; }\n" +
        ".TblRowColor     { background-color: #FFFFFF; }\n" +
        ".TblAltColor     { background-color: #EEEEEF; }\n" +
        ".TblSpanColor    { background-color: lightcyan; }\n" +
        "\n" +
        ".modal {\n" +
        "    display: none;\n" +
        "    position: fixed;\n" +
        "    z-index: 1;\n" +
        "    padding-top: 100px;\n" +
        "    left: 0;\n" +
        "    top: 0;\n" +
        "    width: 100%;\n" +
        "    height: 100%;\n" +
        "    overflow: auto;\n" +
        "    background-color: rgb(0,0,0);\n" +
        "    background-color: rgba(0,0,0,0.2);\n" +
        "}\n" +
        "\n" +
        ".modal-content {\n" +
        "    background-color: #fefefe;\n" +
        "    margin: auto;\n" +
        "    padding: 20px;\n" +
        "    border: 1px solid #888;\n" +
        "    width: 80%;\n" +
        "}\n" +
        "\n" +
        ".close {\n" +
        "    color: #aaaaaa;\n" +
        "    float: right;\n" +
        "    font-size: 28px;\n" +
        "    font-weight: bold;\n" +
        "}\n" +
        "\n" +
        ".close:hover,\n" +
        ".close:focus {\n"+
        "    color: #000;\n"+
        "    text-decoration: none;\n"+
        "    cursor: pointer;\n"+
        "}\n"+
        "\n" +
        // Indentation of reverse reference chain objects
        "rc_tab1 { padding-left: 1em; }\n" +
        "rc_tab2 { padding-left: 1.5em; }\n" +
        "rc_tab3 { padding-left: 2em; }\n" +
        "rc_tab4 { padding-left: 2.5em; }\n" +
        "rc_tab5 { padding-left: 3em; }\n" +
        "rc_tab6 { padding-left: 3.5em; }\n" +
        "rc_tab7 { padding-left: 4em; }\n" +
        "rc_tab8 { padding-left: 4.5em; }\n" +
        "rc_tab9 { padding-left: 5em; }\n" +
        "rc_tab10 { padding-left: 5.5em; }\n" +
        "rc_tab11 { padding-left: 6.0em; }\n" +
        "rc_tab12 { padding-left: 6.5em; }\n" +
        "rc_tab13 { padding-left: 7em; }\n" +
        "rc_tab14 { padding-left: 7.5em; }\n" +
        "rc_tab15 { padding-left: 8em; }\n" +
        "rc_tab16 { padding-left: 8.5em; }\n" +
        "rc_tab17 { padding-left: 9em; }\n" +
        "rc_tab18 { padding-left: 9.5em; }\n" +
        "rc_tab19 { padding-left: 10em; }\n" +
        "rc_tab20 { padding-left: 10.5em; }\n" +
        "rc_tab21 { padding-left: 11em; }\n" +
        "rc_tab22 { padding-left: 11.5em; }\n" +
        "rc_tab23 { padding-left: 12em; }\n" +
        "rc_tab24 { padding-left: 12.5em; }\n" +
        "\n" +
        //CSS of object tree [start]
        /* Remove default bullets */
        "li {\n" +
        "    position: relative;\n" +
        "    margin-left: -15px;\n" +
        "    list-style: none;\n" +
        "}\n" +
        "\n" +
        /* Remove the inputs */
        "li input {\n" +
        "    position: absolute;\n" +
        "    left: 0;\n" +
        "    margin-left: 0px;\n" +
        "    opacity: 0;\n" +
        "    z-index: 2;\n" +
        "    cursor: pointer;\n" +
        "    height: 1em;\n" +
        "    width: 1em;\n" +
        "    top: 0;\n" +
        "}\n" +
        "\n" +
        /* Make the inputs inner ol element (+) */
        "li input + ol:before {\n" +
        "    content: \"+\";\n" +
        "    position: absolute;\n" +
        "    margin-left: -40px;\n" +
        "    margin-top: -14px;\n" +
        "}\n" +
        "\n" +
        /* Make the inputs (+) inner ol element when checked (-) */
        "li input:checked + ol:before {\n" +
        "    content: \"-\";\n" +
        "    position: absolute;\n" +
        "    margin-left: -40px;\n" +
        "    margin-top: -14px;\n" +
        "}\n" +
        "\n" +
        /* collapsed content (hide all nested li elements) */
        "li input + ol > li {\n" +
        "    display: none;\n" +
        "    margin-left: -14px !important;\n" +
        "    padding-left: 1px;\n" +
        "}\n" +
        "\n" +
        /* label to make text clickable */
        "li label {\n" +
        "    cursor: pointer;\n" +
        "    display: block;\n" +
        "    padding-left: 12px;\n" +
        "}\n" +
        "\n" +
        /*inverted content*/
        "li input:checked + ol > li { display: block; margin: 0 0 0.125em;  /* 2px */}\n" +
        "li input:checked + ol > li:last-child { margin: 0 0 0.063em; /* 1px */ }\n" +
        //CSS of object tree [end]
        "\n" +
        "</style>\n" +
        "\n" +
        "<script>\n" +
        "var curModal;\n" +
        "\n" +
        "function openModal(modalId, event, numModalLines) {\n" +
        "  var modal = document.getElementById(modalId);\n" +
        "  curModal = modal;\n" +
        "  y = event.clientY + 20;\n" +
        "  ySize = numModalLines * 15 + 90;\n" +
        "  if (y + ySize > window.innerHeight) y = window.innerHeight - ySize;\n" +
        "  if (y < 0) y = 0;\n" +
        "  modal.style.paddingTop = y;\n" +
        "  modal.style.display = \"block\";\n" +
        "}\n" +
        "\n" +
        "function closeModal(modalId) {\n" +
        "  var modal = document.getElementById(modalId);\n" +
        "  modal.style.display = \"none\";\n" +
        "}\n" +
        "\n" +
        "// When the user clicks anywhere outside of the modal, close it\n" +
        "window.onclick = function(event) {\n" +
        "    if (event.target == curModal) {\n" +
        "       curModal.style.display = \"none\";\n" +
        "    }\n" +
        "}\n" +
        "</script>\n" +
        "\n" +
        "</head>\n" +
        "\n" +
        "<body>\n" +
        "\n";

    // The style block goes in first, so the title inserted next at the same offset ends up ahead
    // of it.
    insert(0, style);
    // Only the title text is escaped, so a file name containing & or < cannot break the head
    // markup.
    insert(0, String.format("<html>\n<head>\n<title>%s</title>\n", escapeHtml("JXRay report for " + hprofFileName)));
    print("</div>\n\n</body>\n</html>");
  }

  public String getOutput() {
    return sb.toString();
  }

  /**
   * True only before anything has been written to the buffer.
   */
  boolean isEmpty() {
    return sb.length() == 0;
  }

  /**
   * Unlike println, this ends with a bare newline and no <br>, for structural tags where a visible
   * break is unwanted.
   */
  private void printn(String s) {
    sb.append(s);
    sb.append('\n');
  }

  /**
   * Replaces the five HTML-special characters with entities and copies every other character
   * unchanged; for example, a<b becomes a&lt;b. The extra 16 characters of capacity leave room for
   * that expansion.
   */
  private static String escapeHtml(String s) {
    StringBuilder out = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }
}
