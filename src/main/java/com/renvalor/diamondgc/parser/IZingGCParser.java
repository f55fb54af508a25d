/*
 * Contract for GPGC log parsers that take the raw lines.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCLog;

import java.util.List;

/**
 * A parser of Azul Zing (GPGC) logs, which read the raw lines.
 */
public interface IZingGCParser {

	GCLog parse(List<String> lines);
}
