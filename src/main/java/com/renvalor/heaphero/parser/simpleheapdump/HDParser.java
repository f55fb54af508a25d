/*
 * Parses one run of heap-dump lines into a HeapDump by walking them with a single PeekingIterator.
 * Each line is classed by its prefix, and a record header is handed, with the iterator, to the
 * parser for its kind. That parser consumes the record's following lines and leaves the next
 * header unread. Lines that start no record and that no record parser consumed are skipped. The
 * class also holds the delimiters, record prefixes and lengths that the class, object and array
 * parsers use to cut values out of lines.
 */
package com.renvalor.heaphero.parser.simpleheapdump;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.renvalor.heaphero.entity.ClassUnit;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.heaphero.entity.RootUnit;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDParser {
    private static final Logger s_logger = LogManager.getLogger(HDParser.class);
    
    public static final String AT = "@";
    public static final String SPACE = " ";
    public static final String TAB = "\t";
    public static final String COMMA_SPACE = ", ";
    public static final String START_BRACE = "(";
    public static final String END_BRACE = ")";
    public static final String SQUARE_BRACKET_START = "[";
    public static final String SQUARE_BRACKET_END = "]";
    public static final String SQUARE_BRACKET_END_TAB = "]\t";
    
    
    /**
     * OTHER covers every line that does not start with one of the four record prefixes, such as
     * field lines and blank lines.
     */
    public static enum HDLineType {
        CLASS, ROOT, ARRAY, OBJECT, OTHER
    }
    
    /**
     * Returns null for null or empty input; otherwise returns a dump holding whatever records
     * parsed, even if some failed.
     */
    public HeapDump parse(List<String> content, ConcurrentHDParser parser) {
        if(content == null || content.size()==0) {
            return null;
        }
        
        HeapDump heapDump = new HeapDump();
        try {
            String currentLine = null;
            MemoryUnit memoryUnit = null;
            // The record parsers advance this same iterator past their own lines, so the next()
            // below lands on a record header or on a line that no record parser claimed.
            PeekingIterator<String> iterator = Iterators.peekingIterator(content.iterator());
            while(iterator.hasNext()) {
                // A record that throws here is logged, and parsing resumes with the next line
                // instead of ending the run.
                try {
                    currentLine = iterator.next();
                    
                    HDLineType hdLineType = whatTypeOfHDLine(currentLine);
                    
                    memoryUnit = null;
                    // OTHER matches no case, so the line is dropped.
                    switch(hdLineType) {
                        case CLASS: 
                        {
                            memoryUnit = HDClassParser.parseClass(currentLine, iterator, parser);
                            heapDump.addClassUnit((ClassUnit)memoryUnit);
                        };
                        break;
                        case ROOT: 
                        {
                            memoryUnit = HDRootParser.parseRoot(currentLine, iterator, parser);
                            heapDump.addRootUnit((RootUnit)memoryUnit);
                        }
                        break;
                        case OBJECT: 
                        {
                            memoryUnit = HDObjectParser.parseObject(currentLine, iterator, parser);
                            heapDump.addObjectUnit((ObjectUnit)memoryUnit);
                            break;
                        }
                        case ARRAY: 
                        {
                            memoryUnit = HDArrayParser.parseArray(currentLine, iterator, parser);
                            // Arrays are stored among the object units. The cast needs the
                            // ArrayUnit to be an ObjectUnit; a ClassCastException would be caught
                            // and logged by the per-line try.
                            heapDump.addObjectUnit((ObjectUnit)memoryUnit);
                            break;
                        }
                        
                    }
                    
                }
                catch(Exception e) {
                    s_logger.error("Failed to parse the heap dump line: " + currentLine + ", because of: " +  ExceptionUtil.getBriefDetails(e));
                }
            }
        }
        catch(Exception e) {
            s_logger.error("Failed to parse the heap Dump" + ExceptionUtil.getDetails(e));
        }
        
        return heapDump;
    }
    
    // Internal constants
    
    public final static int SPACE_LEN = SPACE.length();
    public final static int TAB_LEN = TAB.length();
    public final static int COMMA_SPACE_LEN = COMMA_SPACE.length();
    public static final int SQUARE_BRACKET_END_TAB_LEN = SQUARE_BRACKET_END_TAB.length();
    
    // Line prefixes of the heap dump records
    public static final String CLS_SPACE = "CLS ";
    public static final String ROOT_SPACE = "ROOT ";
    public static final String ARR_SPACE = "ARR ";
    public static final String OBJ_SPACE = "OBJ ";
    
    // Lengths of the line prefixes
    public final static int CLS_SPACE_LEN = CLS_SPACE.length();
    public final static int ROOT_SPACE_LEN = ROOT_SPACE.length();
    public final static int OBJ_SPACE_LEN = OBJ_SPACE.length();
    public final static int ARR_SPACE_LEN = ARR_SPACE.length();
    
    static int counter = 0;

    /**
     * Tests prefixes in the order OBJ, ARR, ROOT, CLS. Each prefix includes its trailing space, so
     * a line starting 'OBJECT' is OTHER. The object and array parsers also call this to find where
     * their record ends. A null line throws inside the try and is reported as OTHER.
     */
    public static HDLineType whatTypeOfHDLine(String currentLine) {
        try {
            if(currentLine.startsWith(OBJ_SPACE)) {
                return HDLineType.OBJECT;
            }
            else if(currentLine.startsWith(ARR_SPACE)) {
                return HDLineType.ARRAY;
            }
            else if(currentLine.startsWith(ROOT_SPACE)) {
                return HDLineType.ROOT;
            }
            else if(currentLine.startsWith(CLS_SPACE)) {
                return HDLineType.CLASS;
            }
        }
        catch(Exception e) {
            s_logger.error("Failed to parse the Heap Dump line: " + currentLine + ", because of: " +  ExceptionUtil.getBriefDetails(e));
        }
        
        return HDLineType.OTHER;
    }
    
}
