package com.renvalor.diamondgc.parser;

/**
 * Unified logs written with -Xlog:gc: one summary line per pause or concurrent cycle, e.g.
 * "[0.026s][info][gc] GC(0) Pause Young (Normal) (G1 Evacuation Pause) 13M->3M(64M) 1.544ms".
 * The base parser reads them as they are.
 */
public class Java9SingleLineGCParser extends Java9GCParser {
}
