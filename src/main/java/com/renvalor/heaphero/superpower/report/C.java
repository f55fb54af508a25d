/*
 * Collects the HTML building blocks of the report: tag pairs, class-styled spans, table row
 * variants, printf-style templates, and one large head block with CSS and JavaScript. Constants
 * with %s or %d placeholders are filled with String.format by the formatter classes, so the number
 * and order of arguments must match the placeholders. Start and end constants come in pairs that
 * callers must emit together, and the class names they use must match rules in the embedded
 * stylesheet. The header template opens html and head, the styles block closes head and opens
 * body, and the footer closes body and html, so body content belongs between the last two.
 */
package com.renvalor.heaphero.superpower.report;

/**
 * HTML fragments and templates used to build the report.
 */
class C {
    static final String LS = "<br>\n";
    static final String SPACE = "&nbsp";
    static final String HORIZ_LINE = "<hr>";
    static final String BOLD_START = "<b>";
    static final String BOLD_END = "</b>";
    /**
     * Numeric character reference for '<', which puts a literal less-than into report text without
     * starting a tag.
     */
    static final String LESS_THAN = "&#60;";
    /**
     * The first %s is the href target and the second is the visible text; neither is escaped here.
     */
    static final String LINK_TEMPLATE = "<a href=\"%s\">%s</a>";
    /**
     * The element formatter HTML-escapes literal text before placing it between this pair.
     */
    static final String STR_LIT_START = "<font class=\"StrLit\">";
    static final String STR_LIT_END = "</font>";
    static final String CLS_NAME_START = "<font class=\"ClsName\">";
    static final String CLS_NAME_END = "</font>";
    static final String FIELD_NAME_START = "<font class=\"FldName\">";
    static final String FIELD_NAME_END = "</font>";
    /**
     * The non-breaking spaces inside this pair pad the highlighted overhead text on both sides.
     */
    static final String OVHD_START = "<font class=\"OvhdColor\">&nbsp;";
    static final String OVHD_END = "&nbsp;</font>";
    static final String TABLE_START = "<table border=\"1\" cellpadding=\"4\">";
    static final String TABLE_END = "</table>";
    static final String TR_START_HDR = "<tr class=\"TblHdrColor\">";
    /**
     * The row variants differ only in CSS class; TblRowColor is white and TblAltColor is light
     * grey, so alternating the two stripes a table.
     */
    static final String TR_START_ROW = "<tr class=\"TblRowColor\">";
    static final String TR_START_ALT_ROW = "<tr class=\"TblAltColor\">";
    static final String TR_START_SPAN_ROW = "<tr class=\"TblSpanColor\">";
    static final String TR_END = "</tr>";
    static final String TD_START = "<td>";
    /**
     * The stylesheet right-aligns td and th by default to suit numbers, and these variants
     * override that for text columns.
     */
    static final String TD_START_ALIGN_LEFT = "<td style=\"text-align:left\">";
    static final String TD_END = "</td>";
    static final String TH_START = "<th>";
    static final String TH_START_ALIGN_LEFT = "<th style=\"text-align:left\">";
    static final String TH_END = "</th>";
    /**
     * %d is the number of columns the cell spans, and left alignment overrides the right-aligned
     * default.
     */
    static final String TD_SPAN_START_TEMPLATE = "<td colspan=\"%d\" style=\"text-align:left\">";
    /**
     * Six copies of SPACE, giving a fixed indent.
     */
    static final String TD_SPAN_START_INDENT = C.SPACE.repeat(6);
    /**
     * %s becomes the element id, which in-page links such as "#Section-3" target; an empty id
     * still yields id="".
     */
    static final String SEC_HDR_START_TEMPLATE = "<font class=\"SecHdr\" id=\"%s\">";
    static final String SEC_HDR_END = "</font>\n";
    /**
     * The native details/summary pair keeps the section collapsed until the summary is clicked; %s
     * is the summary line, and SECTION_END closes the section.
     */
    static final String SECTION_START_TEMPLATE = "<details>\n" +
                                                 "<summary>%s</summary><br>\n";
    static final String SECTION_END = "</details>\n";
    static final String REFCHAIN_ARR = "&searr;";
    static final String REVERSE_REFCHAIN_ARR = "&nwarr;";
    /**
     * Both %s placeholders take the same id, because the toggle link names the div that follows;
     * that div starts hidden and must be closed with REFCHAIN_END_JS.
     */
    static final String REFCHAIN_START_JS = "&nbsp;&nbsp;&nbsp;&nbsp;<a id=\"x\" " +
      "href=\"javascript:toggle('%s');\">Toggle full reference chain</a>\n" +
      "<div id=\"%s\" style=\"display: none\">";
    static final String REFCHAIN_END_JS = "</div>";
    /**
     * Collapsible reference-chain block whose summary begins with the north-west arrow;
     * REFCHAIN_END, which equals SECTION_END, closes it.
     */
    static final String REFCHAIN_START_TEMPLATE = "<details>\n<summary>" + C.REVERSE_REFCHAIN_ARR + "%s</summary>\n";
    static final String REFCHAIN_END = SECTION_END;
    /**
     * Matches the highest indent level the stylesheet defines, rc_tab24; deeper levels would
     * produce tags that have no padding rule.
     */
    static final int MAX_REFCHAIN_INDENT = 24;
    /**
     * A smaller cap for reverse chains, also within the stylesheet's rc_tab1 to rc_tab24 range.
     */
    static final int MAX_REVERSE_REFCHAIN_INDENT = 10;
    /**
     * Appending a level number and REFCHAIN_TAB_CLOSE to these prefixes gives custom elements such
     * as <rc_tab3>, which the stylesheet pads by 2em; only levels 1 to 24 have rules.
     */
    static final String REFCHAIN_OPEN_TAB_START = "<rc_tab";
    static final String REFCHAIN_CLOSE_TAB_START = "</rc_tab";
    static final String REFCHAIN_TAB_CLOSE = ">";
    /**
     * The first %s is the summary that always shows, and the second is the details body, hidden
     * until the summary is opened.
     */
    static final String SUMMARY_AND_DETAILS_TEMPLATE =
      "<details>\n" +
      "<summary>%s</summary>\n" +
      "%s\n" +
      "</details>";
    
    /**
     * %s is the modal's element id and must equal the id given to MODAL_TEMPLATE; %d is the
     * trace's line count, which openModal uses to estimate the dialog height.
     */
    static final String STRACE_BUTTON_TEMPLATE =
      "<button onclick=\"openModal('%s', event, %d);\">Stack trace</button>";
    /**
     * The first two %s take the same id, one for the div and one for the close button's closeModal
     * call; the third %s is the inner HTML.
     */
    static final String MODAL_TEMPLATE =
      "<div id=\"%s\" class=\"modal\">\n" +
      "  <div class=\"modal-content\">\n" +
      "    <span class=\"close\" onclick=\"closeModal('%s')\">&times;</span>\n" +
      "    %s" +
      "  </div>\n" +
      "</div>";
    
    static final String OL_START = "<ol>";
    static final String OL_END = "</ol>";
    static final String LI_START = "<li>";
    static final String LI_END = "</li>";
    /**
     * Both %d placeholders must hold the same number so the label's for attribute targets the
     * checkbox; the stylesheet shows the nested items only while that checkbox is checked, and the
     * opened ol must be closed with OL_END.
     */
    static final String SUBTREE_TEMPLATE = 
      "<label for=\"st%d\">%s</label>\n" +
      "<input type=\"checkbox\" id=\"st%d\"/>\n" +
      "<ol>\n";
    /**
     * %s is the page title; the head element opened here is closed at the end of
     * HTML_DOC_STYLES_AND_SCRIPTS, so that block must follow directly.
     */
    static final String HTML_DOC_HEADER_TEMPLATE =
            "<html>\n" +
            "<head>\n" +
            "<title>%s</title>\n";
    /**
     * Styles tables, headers, overhead spans, checkbox trees and modals, then places a modal near
     * the click: with 10 lines and a click at y=700 in an 800-pixel window, y becomes 720 and the
     * height 10*15+90=240, and since 960 > 800, y moves up to 560.
     */
    static final String HTML_DOC_STYLES_AND_SCRIPTS =
            """
            <style type="text/css">

            body {
                background-color:#ffffff;
                color:#353833;
                font-family:Arial, Helvetica, sans-serif;
                font-size:76%;
            }
            table {
                border-collapse: collapse;
            }
            td, th {
                border: 0px solid black;
                padding: 4px;
                text-align: right;
                font-size:76%;
            }
            .SecHdr          { font-weight: bold; font-size: 110%; }
            .StrLit          { color: #008000; }
            .ClsName         {
                color: #6A5ACD; font-weight: 600;
            }
            .FldName         {
                color: steelblue; font-weight: 600;
            }
            .OvhdColor       { background-color: lightsteelblue;}

            .TblHdrColor     { background-color: powderblue; }
            .TblRowColor     { background-color: #FFFFFF; }
            .TblAltColor     { background-color: #EEEEEF; }
            .TblSpanColor    { background-color: lightcyan; }

            .modal {
                display: none;
                position: fixed;
                z-index: 1;
                padding-top: 100px;
                left: 0;
                top: 0;
                width: 100%;
                height: 100%;
                overflow: auto;
                background-color: rgb(0,0,0);
                background-color: rgba(0,0,0,0.2);
            }

            .modal-content {
                background-color: #fefefe;
                margin: auto;
                padding: 20px;
                border: 1px solid #888;
                width: 80%;
            }

            .close {
                color: #aaaaaa;
                float: right;
                font-size: 28px;
                font-weight: bold;
            }

            .close:hover,
            .close:focus {
                color: #000;
                text-decoration: none;
                cursor: pointer;
            }
            
            rc_tab1 { padding-left: 1em; }
            rc_tab2 { padding-left: 1.5em; }
            rc_tab3 { padding-left: 2em; }
            rc_tab4 { padding-left: 2.5em; }
            rc_tab5 { padding-left: 3em; }
            rc_tab6 { padding-left: 3.5em; }
            rc_tab7 { padding-left: 4em; }
            rc_tab8 { padding-left: 4.5em; }
            rc_tab9 { padding-left: 5em; }
            rc_tab10 { padding-left: 5.5em; }
            rc_tab11 { padding-left: 6.0em; }
            rc_tab12 { padding-left: 6.5em; }
            rc_tab13 { padding-left: 7em; }
            rc_tab14 { padding-left: 7.5em; }
            rc_tab15 { padding-left: 8em; }
            rc_tab16 { padding-left: 8.5em; }
            rc_tab17 { padding-left: 9em; }
            rc_tab18 { padding-left: 9.5em; }
            rc_tab19 { padding-left: 10em; }
            rc_tab20 { padding-left: 10.5em; }
            rc_tab21 { padding-left: 11em; }
            rc_tab22 { padding-left: 11.5em; }
            rc_tab23 { padding-left: 12em; }
            rc_tab24 { padding-left: 12.5em; }

            li {
                position: relative;
                margin-left: -15px;
                list-style: none;
            }
            
            li input {
                position: absolute;
                left: 0;
                margin-left: 0px;
                opacity: 0;
                z-index: 2;
                cursor: pointer;
                height: 1em;
                width: 1em;
                top: 0;
            }
            
            li input + ol:before {
                content: "+";
                position: absolute;
                margin-left: -40px;
                margin-top: -14px;
            }
            
            li input:checked + ol:before {
                content: "-";
                position: absolute;
                margin-left: -40px;
                margin-top: -14px;
            }
            
            li input + ol > li {
                display: none;
                margin-left: -14px !important;
                padding-left: 1px;
            }
            
            li label {
                cursor: pointer;
                display: block;
                padding-left: 12px;
            }
            
            li input:checked + ol > li { display: block; margin: 0 0 0.125em;  /* 2px */}
            li input:checked + ol > li:last-child { margin: 0 0 0.063em; /* 1px */ }

            </style>

            <script>
            var curModal;
            
            function openModal(modalId, event, numModalLines) {
              var modal = document.getElementById(modalId);
              curModal = modal;
              y = event.clientY + 20;
              ySize = numModalLines * 15 + 90;
              if (y + ySize > window.innerHeight) y = window.innerHeight - ySize;
              if (y < 0) y = 0;
              modal.style.paddingTop = y;
              modal.style.display = "block";
            }
            
            function closeModal(modalId) {
              var modal = document.getElementById(modalId);
              modal.style.display = "none";
            }

            // When the user clicks anywhere outside of the modal, close it
            window.onclick = function(event) {
                if (event.target == curModal) {
                   curModal.style.display = "none";
                }
            }
            </script>

            </head>

            <body>

            """;
    /**
     * Ends the document, so it goes after all body content.
     */
    static final String HTML_FOOTER = "</div>\n\n</body>\n</html>";
}
