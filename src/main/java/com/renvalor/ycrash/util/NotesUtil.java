/*
 * Turns analysis JSON responses for garbage collection, thread dumps and heap dumps into error
 * counts, and appends each count as a name=count line to the incident's notes file. Each write
 * method parses its input with Gson, computes a count, and passes it to writeToNotes, which
 * derives the notes path from the storage folder. The GC and thread variants read only the first
 * line of their list. The three write*ErrorCount methods catch and log every exception, so a bad
 * response is reported in the log rather than thrown to the caller.
 */
package com.renvalor.ycrash.util;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.fastthread.api.pojo.FastThreadJSONResponse;
import com.renvalor.fastthread.api.pojo.ThreadDumpReport;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.parser.NotesParser;
import com.renvalor.ycrash.storage.StoreMan;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NotesUtil {

    private static final Logger s_logger = LogManager.getLogger(NotesUtil.class);

    /**
     * Writes the number of errors reported by GCeasy in a file called notes.txt.
     * @param dumpLines Lines of the GCeasy JSON response
     * @param storageFolder Incident storage folder
     */
    public static void writeGCErrorCount(StoreMan storeMan, List<String> dumpLines , StringBuilder storageFolder) {

        try {
            // Null or empty input writes nothing, not even a zero count.
            if((dumpLines == null) || dumpLines.isEmpty()) {
                return;
            }
            GCEasyJSONResponse gcResponse = new Gson().fromJson(dumpLines.get(0), GCEasyJSONResponse.class);

            // A response with no problem list counts as 0, and a GC line with 0 is still written.
            int errorCount = (gcResponse.getProblem() != null) ? gcResponse.getProblem().size() : 0 ;

            NotesUtil.writeToNotes(storeMan, NotesParser.ErrorType.GC_ERROR, errorCount, storageFolder);

        } catch (Exception e) {
            s_logger.error("Failed to write gcError in notes.txt: " + ExceptionUtil.getDetails(e));
        }
    }

    public static void writeTDErrorCount(StoreMan storeMan, List<String> dumpLines, StringBuilder storageFolder) {
        try {
            if((dumpLines == null) || dumpLines.isEmpty()) {
                return;
            }
            FastThreadJSONResponse tdResponse = new Gson().fromJson(dumpLines.get(0), FastThreadJSONResponse.class);

            int errorCount = computeTDResponseErrorCount(tdResponse);

            NotesUtil.writeToNotes(storeMan, NotesParser.ErrorType.TD_ERROR, errorCount, storageFolder);
        } catch(Exception e) {
            s_logger.error("Failed to write tdError in notes.txt: " + ExceptionUtil.getDetails(e));
        }
    }

    private static int computeTDResponseErrorCount(FastThreadJSONResponse tdResponse) {
        int errorCount = 0;
        try {
            if (tdResponse.getProblem() != null) {
                errorCount = errorCount + tdResponse.getProblem().size();
            }

            // A null report list throws here, and the catch keeps the top-level count already
            // added. For example, 2 top-level problems plus reports with 1 and 3 problems give 6.
            for (ThreadDumpReport tdReport : tdResponse.getThreadDumpReport()) {
                if (tdReport.getProblem() != null) {
                    errorCount = errorCount + tdReport.getProblem().size();
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute TD Response problem count: " + ExceptionUtil.getDetails(e));
        }
        return errorCount;
    }

    public static void writeHeapErrorCount(StoreMan storeMan, String heapJson, StringBuilder storageFolder) {

        try {
            // StringUtil.isValid gates parsing, and input it rejects writes nothing.
            if(!StringUtil.isValid(heapJson)) {
                return;
            }
            HeapHeroJSONResponse heapResponse = new Gson().fromJson(heapJson, HeapHeroJSONResponse.class);

            int errorCount = computeHeapResponseErrorCount(heapResponse);

            NotesUtil.writeToNotes(storeMan, NotesParser.ErrorType.HEAP_ERROR, errorCount, storageFolder);
        } catch(Exception e) {
            s_logger.error("Failed to write heapError in notes.txt: " + ExceptionUtil.getDetails(e));
        }
    }

    private static int computeHeapResponseErrorCount(HeapHeroJSONResponse heapResponse) {
        int errorCount = 0;
        try {
            // Problems count by list size, while each large object adds at most 1 when its problem
            // is non-null. For example, 2 problems and 3 large objects with one flagged give 3.
            errorCount = (heapResponse.getProblems() != null) ? heapResponse.getProblems().size() : 0 ;

            List<ObjectType> largeObjects = heapResponse.getLargeObjects();
            // With no large-object list, only the problem count is returned.
            if(largeObjects == null) {
                return errorCount;
            }
            for (ObjectType largeObject : largeObjects) {
                errorCount += (largeObject.getProblem() != null) ? 1 : 0 ;
            }
        } catch (Exception e) {
            s_logger.error("Failed to computeHeapResponseErrorCount(): " + ExceptionUtil.getDetails(e));
        }
        return errorCount;
    }

    public static void writeToNotes(StoreMan storeMan, NotesParser.ErrorType errorType , int errorCount, StringBuilder storageFolder) {
        // The line has the form name=count, with the name taken from the error type. Appending
        // means repeated calls add separate lines rather than replacing one.
        String errorString = errorType.getError() + "=" + errorCount;
        // The path comes from YCReceiverServlet for the NOTES record type within the given
        // incident folder.
        String notesFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageFolder, YCrashDataType.NOTES);
        storeMan.createOrAppend(notesFilePath, Arrays.asList(errorString));
    }
}
