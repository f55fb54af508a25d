/*
 * Command-line entry point that parses options into a Flags object, reads an HPROF heap dump into
 * a Heap, analyses it into HeapStats and writes the generated report to a file, optionally mailing
 * the report or the error. The stages run in a fixed order, readDump, analyzeDump, printReport,
 * and each wraps its worker in a PrintingProgressMeter that polls the worker's percentage and
 * rewrites a single stderr line. Invalid input goes through errExit, which throws
 * IllegalStateException rather than exiting, while file checks and usage errors end the process
 * directly with exit code -1.
 */
package com.renvalor.heaphero.superpower;

import com.renvalor.heaphero.superpower.analysis.TopAnalyzer;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.read.HprofFileParser;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.EmailSender;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.MiscUtils;
import com.renvalor.heaphero.superpower.util.ProgressMeter;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

public class Main {
  /**
   * Passed to Flags and to both EmailSender calls, so the report mail and the failure mail carry
   * it.
   */
  public static final String VERSION = "2.0";

  /**
   * Command line: [options] dump_file report_file (see usageAndExit). Reads and analyses the dump
   * and writes the HTML report; with -email the report, or the failure, is also mailed.
   */
  public static void main(final String[] args) {
    final Flags flags = new Flags(VERSION, true);
    String email = null;
    String dumpFileName = null;
    String reportFileName = null;
    // Arguments without a leading dash are positional: the first becomes the dump file, the second
    // the report file, and a third is rejected.
    for (int i = 0; i < args.length; i++) {
      final String arg = args[i];
      if (!arg.startsWith("-")) {
        if (dumpFileName == null) {
          dumpFileName = arg;
        } else if (reportFileName == null) {
          reportFileName = arg;
        } else {
          errExit("Unexpected argument " + arg, true);
        }
        continue;
      }
      // The only flag without a value, so it is handled before checkForValue and never consumes
      // the next argument.
      if (arg.equals("-disable_file_size_check")) {
        flags.fileSizeCheckEnabled = false;
        continue;
      }
      checkForValue(args, i);
      // The pre-increment consumes the value so the loop resumes after it; for
      // -min_reported_percent 0.5 d.hprof r.html, 0.5 is read here and the loop continues at
      // d.hprof.
      final String value = args[++i];
      switch (arg) {
        case "-email":
          email = value;
          break;
        case "-min_reported_percent":
          flags.minReportedPercent = convertDouble(value);
          break;
        case "-hprof_pointer_size":
          flags.hprofPointerSize = convertInt(value);
          if (flags.hprofPointerSize != 4 && flags.hprofPointerSize != 8) {
            errExit("Invalid pointer size " + value + ": valid sizes are 4 and 8", true);
          }
          break;
        case "-hprof_file_cache_size":
          flags.hprofFileCacheSize = convertLong(value);
          break;
        case "-min_trailing_zeroes_percent":
          flags.minTrailingZeroesPercentage = convertDouble(value);
          break;
        case "-min_sparse_zeroes_percent":
          flags.minSparseZeroesPercentage = convertDouble(value);
          break;
        default:
          errExit("Unknown flag " + arg, true);
      }
    }
    // Positional names fill the dump name first, so a null report name also covers a missing dump
    // name; in that case usage is printed and the process exits with -1.
    if (reportFileName == null) {
      usageAndExit(-1);
    }

    // Both files are checked before any parsing: the dump check exits on failure, and a null
    // stream from the writability check exits just below.
    final File dumpFile = checkFileExistsAndReadable(dumpFileName);
    final PrintStream outStream = MiscUtils.checkFileWritable(reportFileName);
    if (outStream == null) {
      System.exit(-1);
    }
    Heap heap = null;
    try {
      heap = readDump(dumpFile, flags);
      final HeapStats heapStats = analyzeDump(heap, flags);
      final String report = printReport(heapStats, outStream, flags);
      if (email != null) {
        EmailSender.sendMessage(email, VERSION, report, null);
      }
    } catch (final Exception e) {
      outStream.close();
      System.err.println("Error: " + e.getMessage());
      if (email != null) {
        EmailSender.sendMessage(email, VERSION, null, e);
      }
      System.exit(-1);
    } finally {
      // heap stays null when readDump threw, so close is only called on a dump that was read.
      if (heap != null) {
        heap.close();
      }
    }
  }

  private static void checkForValue(final String[] args, final int i) {
    // When a value flag is the last argument there is nothing after it, so it is rejected before
    // args[++i] would index past the end.
    if (i == args.length - 1) {
      errExit("No value for flag " + args[i] + " specified", true);
    }
  }

  public static Heap readDump(final File hprofFile, final Flags flags) throws IOException {
    // The memory check runs before the parser is created, so an oversized dump is rejected before
    // the file is read.
    verifyEnoughMemoryForDump(hprofFile, flags);
    final HprofFileParser hprofParser = new HprofFileParser(hprofFile, flags);
    Heap heap = null;
    ProgressMeter pm = null;
    try {
      System.err.println("Reading heap dump...");
      pm = new PrintingProgressMeter() {
        private int prevObjsRead;

        @Override
        public int getProgressPercentage() {
          return hprofParser.getProgressPercentage();
        }

        @Override
        public String getExtraInfo() {
          final int objsRead = hprofParser.getNumObjsRead();
          // Before any object is read, or when the count is negative, a run of spaces is returned
          // so the carriage-return line overwrites earlier text.
          if (prevObjsRead == 0 && objsRead == 0 || objsRead < 0) {
            return "                                                                 ";
          }
          // The rate is the growth since the previous call: counts of 10000 then 25000 give 15000,
          // which is a per-second figure only if calls are one second apart.
          final int objsPerSec = objsRead - prevObjsRead;
          prevObjsRead = objsRead;
          String output = "(" + objsPerSec + " objects/sec)";

          if (MiscUtils.isDebugOutputEnabled()) {
            output += " " + hprofParser.getObjIdMapDebugInfo();
          }

          return output;
        }
      };
      pm.start();
      heap = hprofParser.read();
      System.err.println(heap.getObjLayoutReport());
    } finally {
      hprofParser.closeFileHandles();
      pm.stopReporting();
    }
    return heap;
  }

  public static HeapStats analyzeDump(final Heap heap, final Flags flags) {
    final TopAnalyzer analyzer = new TopAnalyzer(heap, flags);
    System.err.println("Analyzing...");
    final ProgressMeter pm = new PrintingProgressMeter() {
      @Override
      public int getProgressPercentage() {
        return analyzer.getProgressPercentage();
      }

      @Override
      public String getExtraInfo() {
        if (MiscUtils.isDebugOutputEnabled()) {
          return heap.hprofFileCache.getDebugInfo();
        } else {
          return "";
        }
      }
    };
    pm.start();
    // The meter is stopped only after analyze returns normally.
    final HeapStats heapStats = analyzer.analyze();
    pm.stopReporting();
    return heapStats;
  }

  private static String printReport(final HeapStats heapStats, final PrintStream outStream, final Flags flags) {
    final ReportGenerator rf = new ReportGenerator(heapStats, flags);
    System.err.println("Generating report...");
    final ProgressMeter pm = new PrintingProgressMeter() {
      @Override
      public int getProgressPercentage() {
        return rf.getProgressPercentage();
      }
    };
    pm.start();
    String report = null;
    try {
      report = rf.generateReport();
    } finally {
      pm.stopReporting();
      outStream.println(report);
      outStream.close();
    }
    return report;
  }

  private static File checkFileExistsAndReadable(final String fileName) {
    final File f = new File(fileName);
    // Checks run in order (exists, regular file, readable) and the first failure ends the process
    // with -1.
    if (!f.exists()) {
      System.err.println("File " + fileName + " does not exist");
      System.exit(-1);
    } else if (!f.isFile()) {
      System.err.println("File " + fileName + " is not a normal file");
      System.exit(-1);
    } else if (!f.canRead()) {
      System.err.println("File " + fileName + " is not readable");
      System.exit(-1);
    }
    return f;
  }

  private static void verifyEnoughMemoryForDump(final File hprofFile, final Flags flags) {
    final long maxMemory = Runtime.getRuntime().maxMemory();
    final long fileSize = hprofFile.length();

    // The threshold is three quarters of the file size: an 8 GB dump needs at least 6 GB of max
    // heap, so a 4 GB limit triggers the warning.
    if (maxMemory < fileSize * 3L / 4L) {
      final double maxMemoryGB = maxMemory / 1024d / 1024d / 1024d;
      final double fileSizeGB = fileSize / 1024d / 1024d / 1024d;
      System.err.println(String.format("Warning: heap dump size is %.1f GB and available JVM memory is %.1f GB.", fileSizeGB, maxMemoryGB));
      System.err.println("Available JVM memory is less than 3/4 of the heap dump size.");
      if (flags.fileSizeCheckEnabled) {
        System.err.println("The tool will likely fail with OutOfMemoryError.");
        System.err.println("Please increase the -Xmx value");
        System.err.println("to at least the heap dump size, and preferably more.");
        System.err.println("If you still want to run the tool with the current JVM memory size,");
        System.err.println("please set the -disable_file_size_check command line flag.");
        // errExit throws here, and since this runs inside readDump within main's try, the message
        // goes to stderr and the failure mail before exit -1.
        errExit("Sufficient memory isn't available to process heap dump file. "
                + "In the launch.sh script increase the memory size (i.e. -Xmx) to be 1.5x to 2x times the size of the "
                + "heap dump file. Say if your heap dump file size is 2GB, then in the launch.sh script set -Xmx4g", false);
      } else {
        System.err.println("Will proceed now, since you have the -disable_file_size_check flag set");
        System.err.println("However, the tool may fail with OutOfMemoryError");
      }
    }
  }

  /**
   * Shared pattern for the three converters: a parse failure goes to errExit with the offending
   * text.
   */
  private static double convertDouble(final String v) {
    try {
      return Double.valueOf(v).doubleValue();
    } catch (final NumberFormatException e) {
      errExit(v + " is not a valid number", true);
      // Never reached because errExit always throws; the return only satisfies Java's rule that
      // every path must return a value.
      return 0;
    }
  }

  private static int convertInt(final String v) {
    try {
      return Integer.valueOf(v).intValue();
    } catch (final NumberFormatException e) {
      errExit(v + " is not a valid number", true);
      return 0;
    }
  }

  private static long convertLong(final String v) {
    try {
      return Long.valueOf(v).longValue();
    } catch (final NumberFormatException e) {
      errExit(v + " is not a valid number", true);
      return 0;
    }
  }

  private static void errExit(final String msg, final boolean printUsage) {
    // The message leaves as an IllegalStateException, so whether the process ends depends on the
    // caller's try blocks, or an uncaught exception during argument parsing.
    throw new IllegalStateException(msg);
  }

  private static void usageAndExit(final int exitCode) {
    // Printed to stdout, unlike the progress and error output, which go to stderr.
    final String usage = "Usage: jxray.sh [options] dump_file report_file\n" + "\n" + "Options:\n"
            + " -email <addr> : send a copy of analysis report to the specified address\n" + "                 using /usr/bin/mail utility.\n"
            + " -min_reported_percent <value> : report problems with overhead higher than\n" + "                 the specified value, in percent of heap size. The default\n" + "                 value is 0.1\n"
            + " -hprof_pointer_size <value> : explicitly specify the size of pointers in the\n" + "                 heap dump, in bytes. Valid numbers are 4 and 8\n"
            + " -hprof_file_cache_size <value> : explicitly specify HPROF file cache size.\n" + "                 By default, it's chosen automatically.\n"
            + " -min_trailing_zeroes_percent <value> : minimum percentage of trailing zeroes\n" + "                 in an array to report it as problematic. 25 by default.\n"
            + " -min_sparse_zeroes_percent <value> : minimum percentage of zero elements\n" + "                 in an array to report it as problematic. 70 by default.";
    System.out.println(usage);
    System.exit(exitCode);
  }

  /**
   * Console meter: subclasses supply the percentage and optional extra info, and this class keeps
   * all output on one rewritten stderr line.
   */
  private static abstract class PrintingProgressMeter extends ProgressMeter {
    @Override
    public void stopReporting() {
      super.stopReporting();
      // Printing a carriage return with a newline ends the progress line so later stderr output
      // starts on a fresh line.
      System.err.println('\r');
    }

    @Override
    public void reportProgress(final int percentage, final String extraInfo) {
      // The leading carriage return moves to the line start, so each report overwrites the
      // previous one instead of appending.
      System.err.print('\r');
      System.err.print(percentage + "%");
      if (extraInfo != null) {
        System.err.print(" " + extraInfo);
      }
    }
  }
}
