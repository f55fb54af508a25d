/*
 * Holds analysis settings: a tool version and a production switch fixed at construction, plus
 * public mutable fields that start from the static defaults so a run can override them.
 * MemNumFormatter reads the static MIN_REPORTED_PERCENT directly. So changing the instance field
 * minReportedPercent does not move its percentage cut-off.
 */
package com.renvalor.heaphero.superpower.util;

public class Flags
{
    public final String toolVersion;
    public final boolean production;
    public static final double MIN_REPORTED_PERCENT = 0.1;
    public static final double MIN_REPORTED_PERCENT_LARGE_FILES = 1;
    public static final int MIN_DUP_OBJ_VALS_TO_PRINT = 20;
    public static final int HPROF_POINTER_SIZE = 0;
    public static final double MIN_TRAILING_ZEROES_PERCENTAGE = 25;
    public static final double MIN_SPARSE_ZEROES_PERCENTAGE = 70;


    public Flags(final String toolVersion, final boolean production)
    {
        this.toolVersion = toolVersion;
        this.production = production;
    }

    public double minReportedPercent = MIN_REPORTED_PERCENT;
    public int minDupObjValsToPrint = MIN_DUP_OBJ_VALS_TO_PRINT;
    public int hprofPointerSize = HPROF_POINTER_SIZE;
    public double minTrailingZeroesPercentage = MIN_TRAILING_ZEROES_PERCENTAGE;
    public double minSparseZeroesPercentage = MIN_SPARSE_ZEROES_PERCENTAGE;
    public long hprofFileCacheSize = 0;
    public int maxObjGraphScanThreads = 0;
    public boolean fileSizeCheckEnabled = true;

    public String classToSkipHalfInstances = "java.lang.Integer";


}
