/*
 * Base class for the HTML builders, holding the heap statistics and report generator that
 * subclasses use, plus a request id that starts at 0; the no-argument constructor leaves both
 * references null.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BaseHTMLBuilder
{
  protected static final Logger s_logger = LogManager.getLogger(BaseHTMLBuilder.class);
  public static final String ID = "id";
  
  protected int requestId = 0;
  protected HeapStats hs;
  protected ReportGenerator generator;
  
  public BaseHTMLBuilder() { super(); }
  public BaseHTMLBuilder(HeapStats hs, ReportGenerator generator)
  {
    this.hs = hs;
    this.generator = generator;
  }
}
