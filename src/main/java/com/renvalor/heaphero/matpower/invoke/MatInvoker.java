/*
 * Runs the Eclipse MAT command-line parser on a heap dump as a child process, then passes the
 * unpacked report folders to MScraper. invoke calls launchMat, which retries under .bin and .phd
 * names when no leak-suspects zip appears, then unzips two reports and scrapes them. HDMetaData
 * carries state between steps: computeMatReportFilePath writes the expected report paths and later
 * steps read them back. Cleanup always runs afterwards, bundling the report zips and deleting
 * leftovers.
 */
package com.renvalor.heaphero.matpower.invoke;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.matpower.scraper.MScraper;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MatInvoker {

    private static final Logger s_logger = LogManager.getLogger(MatInvoker.class);

    public static final int WAIT_PERIOD = 60; // 60 minutes
    /**
     * A MAT output line containing this text makes the reader thread kill the process early
     * instead of waiting out WAIT_PERIOD.
     */
    public static final String ECLIPSE_MAT_ERROR = "java.io.IOException: Not a HPROF heap dump";
    public static final String MAT_HOME = "matHome";
    public static final String PERIOD = ".";
    public static final int PERIOD_LEN = PERIOD.length();
    /**
     * Appended to the full dump path, extension included, to name the bundle of all three report
     * zips.
     */
    public static final String ECLIPSE_ZIP = "_eclipse.zip";
    /**
     * These report suffixes are appended to the dump path with its extension stripped.
     */
    public static final String LEAK_SUSPECTS_ZIP = "_Leak_Suspects.zip";
    public static final String TOP_COMPONENTS_ZIP = "_Top_Components.zip";
    public static final String SYSTEM_OVERVIEW_ZIP = "_System_Overview.zip";

    public static void invoke(String hdFilePath, HDMetaData metaData, ProblemPrinter rcaReport, HttpServletRequest request, ReportResponse webResponse, HeapHeroJSONResponse apiResponse) {
        // Both folder names stay null if a step fails before they are set, and are still handed to
        // cleanup.
        String matLeakSuspectsFolder = null;
        String matTopComponentsFolder = null;
        try {
            launchMat(hdFilePath, metaData);
            s_logger.info("Hprof Report Path: " + metaData);

            // Only these two reports are unpacked for scraping; the system-overview zip is only
            // bundled during cleanup.
            FileUtil.decompressFile(metaData.getLocalEclipseLeakSuspectsFilePath());
            FileUtil.decompressFile(metaData.getLocalEclipseTopComponentsFilePath());

            matLeakSuspectsFolder = metaData.getLocalEclipseLeakSuspectsFilePath() + "-folder";
            s_logger.info("Mat Leak suspects Folder: " + matLeakSuspectsFolder);

            matTopComponentsFolder = metaData.getLocalEclipseTopComponentsFilePath() + "-folder";
            s_logger.info("Mat Top Components Folder: " + matTopComponentsFolder);

            MScraper.scrape(matLeakSuspectsFolder, matTopComponentsFolder,
                    rcaReport, request,  webResponse, apiResponse);

        } catch (Exception e) {
            // The detailed cause is only logged; the rethrown IllegalStateException carries a
            // generic message and no cause.
            s_logger.error("Failed to do MAT dump analysis: " + ExceptionUtil.getDetails(e));
            throw new IllegalStateException("Failed to do heap dump analysis");
        }
        finally {
            // Runs on success and failure alike; it catches its own exceptions, so they never
            // replace the one thrown above.
            manageEclipseTmpFiles(hdFilePath, metaData, matLeakSuspectsFolder, matTopComponentsFolder);
        }
    }

    /**
     * Success is judged only by whether the leak-suspects zip exists, because invokeMat swallows
     * its own errors. Example: a failing data.txt is retried as data.bin, then as data.phd; a
     * failing x-yc.bin goes straight to x-yc.phd.
     */
    private static void launchMat(String hdFilePath, HDMetaData metaData) throws Exception {
        invokeMat(hdFilePath);
        computeMatReportFilePath(hdFilePath, metaData);

        if (new File(metaData.getLocalEclipseLeakSuspectsFilePath()).exists()) {
            return;
        }

        if (hdFilePath.endsWith(".txt")) {
            s_logger.info("Changing the txt extension to bin file");

            // The dump is renamed rather than copied, so it is moved back as soon as MAT exits,
            // keeping hdFilePath valid for later attempts and cleanup.
            String binFilePath = changeTxtToBin(hdFilePath);
            FileUtil.moveFile(hdFilePath, binFilePath);
            invokeMat(binFilePath);
            FileUtil.moveFile(binFilePath, hdFilePath);
            computeMatReportFilePath(binFilePath, metaData);
            if (new File(metaData.getLocalEclipseLeakSuspectsFilePath()).exists()) {
                return;
            }
        }

        // Reached for a .txt dump whose .bin attempt also failed, or for a -yc.bin dump; other
        // names get no further attempt.
        if (hdFilePath.endsWith(".txt") || hdFilePath.endsWith("-yc.bin")) {
            s_logger.info("Invoking with assumption it's phd file");

            String phdFilePath = changeToPhdExtension(hdFilePath);
            FileUtil.moveFile(hdFilePath, phdFilePath);
            invokeMat(phdFilePath);
            FileUtil.moveFile(phdFilePath, hdFilePath);
            computeMatReportFilePath(phdFilePath, metaData);
        }
    }

    /**
     * Errors in starting or waiting on the process are logged and swallowed, so callers must check
     * for the report zips themselves.
     */
    private static void invokeMat(String targetFilePath) throws Exception {
        try {
            final Process p = Runtime.getRuntime().exec(computeMATCommand(targetFilePath));
            s_logger.info("Executed command. Waiting for response...");

            // Reading stdout on a separate thread keeps MAT from blocking on a full output pipe,
            // and lets the error line end the run early.
            new Thread(new Runnable() {
                public void run() {
                    BufferedReader input = new BufferedReader(new InputStreamReader(
                            p.getInputStream()));
                    String line = null;
                    try {
                        while ((line = input.readLine()) != null) {
                            s_logger.info(line);
                            if (StringUtil.isValid(line) && line.contains(ECLIPSE_MAT_ERROR)) {
                                s_logger.info("MAT parsing failed, thus terminating the subprocess");
                                // Killing the process makes the waitFor below return at once
                                // instead of after the full wait.
                                p.destroyForcibly();
                                s_logger.info("Subprocess terminated, exiting");
                                break;
                            }
                        }
                    } catch (IOException e) {
                        s_logger.error("Print stacktrace: " + ExceptionUtil.getDetails(e));
                    }
                }
            }).start();

            // waitFor returns false when the timeout passes first; the process is then killed and
            // the method returns normally.
            if (!p.waitFor(WAIT_PERIOD, TimeUnit.MINUTES)) {
                p.destroyForcibly();
            }

        } catch (Exception e) {
            s_logger.error("Failed to invokeMat: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Example: /d/dump.txt becomes /d/dump.bin; the escaped dot makes the pattern match a literal
     * .txt.
     */
    protected static String changeTxtToBin(String hdFilePath) {
        return hdFilePath.replaceAll("\\.txt", "\\.bin");
    }

    protected static String changeTxtToPhd(String hdFilePath) {
        return hdFilePath.replaceAll("\\.txt", "\\.phd");
    }

    /**
     * Both replacements are applied, so a .txt or a .bin name ends as .phd; for example, x-yc.bin
     * becomes x-yc.phd.
     */
    protected static String changeToPhdExtension(String hdFilePath) {
        hdFilePath = hdFilePath.replaceAll("\\.txt", "\\.phd");
        hdFilePath = hdFilePath.replaceAll("\\.bin", "\\.phd");
        return hdFilePath;
    }

    private static void manageEclipseTmpFiles(String hdFilePath, HDMetaData metaData, String matLeakSuspectsFolder, String matTopComponentsFolder) {
        try {
            String compressedFilePath = hdFilePath + ECLIPSE_ZIP;
            metaData.setLocalEclipseFilePath(compressedFilePath);
            // The storage key of the bundle sits beside the dump zip's key.
            String s3Zip = metaData.getS3CompressedFilePath();
            // Example: for /d/heap.hprof and the key a/b/heap.zip, the key becomes
            // a/b/heap.hprof_eclipse.zip. A key without a slash yields just the file name, and a
            // null key stays null.
            metaData.setS3EclipseFilePath(s3Zip == null ? null : s3Zip.substring(0, s3Zip.lastIndexOf('/') + 1) + new File(compressedFilePath).getName());
            // This runs before the sweep below, so the three report zips are captured before
            // findMatTmpFiles deletes them.
            FileUtil.compressFiles(compressedFilePath,
                    Arrays.asList(
                            metaData.getLocalEclipseLeakSuspectsFilePath(),
                            metaData.getLocalEclipseSystemOverviewFilePath(),
                            metaData.getLocalEclipseTopComponentsFilePath()));
            FileUtil.delete(matLeakSuspectsFolder);
            FileUtil.delete(matTopComponentsFolder);

            File[] tempFiles = findMatTmpFiles(hdFilePath);
            FileUtil.delete(tempFiles);
        } catch (Exception e) {
            // A cleanup failure is only logged, so it never hides the analysis result or its
            // exception.
            s_logger.error("Failed to delete Eclipse MAT temp files: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Matches files in the dump's directory named by the dump's prefix plus "." or a report zip
     * suffix, except the dump
     * itself and _eclipse.zip bundles. Example: for /d/heap.hprof the prefix is /d/heap, so
     * /d/heap_Leak_Suspects.zip is deleted and /d/heap.hprof_eclipse.zip is kept. Renamed .bin or
     * .phd runs share the prefix because only the extension differs.
     */
    private static File[] findMatTmpFiles(String hdFilePath) {
        final File hdFile = new File(hdFilePath);
        File hdDir = hdFile.getParentFile();
        final String tmpFilePrefix = computeMatReportFilePathPrefix(hdFilePath);
        FileFilter filter = new FileFilter() {

            public boolean accept(File pathname) {
                String absolutePath = pathname.getAbsolutePath();
                if (hdFile.getAbsolutePath().equals(absolutePath)) {
                    return Boolean.FALSE;
                }
                // Needed because a bundle such as heap.hprof_eclipse.zip also starts with the
                // prefix plus a period and would otherwise match below.
                if (absolutePath.endsWith(ECLIPSE_ZIP)) {
                    return Boolean.FALSE;
                }
                String name = pathname.getName();
                // Only the last path element of the prefix is compared, since listFiles returns
                // the entries of hdDir alone.
                String base = new File(tmpFilePrefix).getName();
                return name.startsWith(base + PERIOD)
                        || name.equals(base + LEAK_SUSPECTS_ZIP)
                        || name.equals(base + TOP_COMPONENTS_ZIP)
                        || name.equals(base + SYSTEM_OVERVIEW_ZIP);
            }
        };
        return hdDir.listFiles(filter);
    }

    protected static Object matHome() {
        return System.getProperty(MAT_HOME);
    }

    /**
     * True exactly when the matHome property is set; the value is not checked for an existing
     * directory.
     */
    public static boolean isMatHomeConfigured() {
        if (matHome() != null) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public static String computeMATCommand(String hdFilePath) {

        String os = System.getProperty("os.name");

        String commandName;
        if (os.contains("win") || os.contains("Win")) {
            commandName = "ParseHeapDump.bat";
        } else {
            commandName = "ParseHeapDump.sh";
        }
        // -keep_unreachable_objects tells MAT to keep objects with no GC root path. The three
        // report ids yield the leak-suspects, overview and top-components zips whose paths
        // computeMatReportFilePath predicts.
        String command = matHome() + File.separator + commandName
                + " -keep_unreachable_objects "
                + hdFilePath
                + " org.eclipse.mat.api:suspects"
                + " org.eclipse.mat.api:overview"
                + " org.eclipse.mat.api:top_components";

        s_logger.info("command: " + command);
        return command;
    }

    public static void computeMatReportFilePath(String hdFilePath, HDMetaData metaData) {
        String matReportPrefix = computeMatReportFilePathPrefix(hdFilePath);

        metaData.setLocalEclipseLeakSuspectsFilePath(matReportPrefix + LEAK_SUSPECTS_ZIP);
        metaData.setLocalEclipseTopComponentsFilePath(matReportPrefix + TOP_COMPONENTS_ZIP);
        metaData.setLocalEclipseSystemOverviewFilePath(matReportPrefix + SYSTEM_OVERVIEW_ZIP);
    }

    /**
     * Keeps the directory and removes only the last extension; when the helper returns null, the
     * whole file name is kept.
     */
    private static String computeMatReportFilePathPrefix(String hdFilePath) {
        File hdFile = new File(hdFilePath);
        String hdDir = hdFile.getParent();
        String hdFileName = hdFile.getName();
        String hdFileNameWithOutExtension = ParserUtil.ploughBeforeLastIndex(hdFileName, PERIOD, PERIOD_LEN);
        if (hdFileNameWithOutExtension == null) {
            hdFileNameWithOutExtension = hdFileName;
        }
        return hdDir + File.separator + hdFileNameWithOutExtension;
    }
}
