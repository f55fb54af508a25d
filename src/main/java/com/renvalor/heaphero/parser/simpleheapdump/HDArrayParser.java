/*
 * Turns one array record of a text heap dump into an ArrayUnit. The header line gives the address
 * and, inside parentheses, comma-separated key=value elements for size, element count and element
 * type. Each following line up to the next record header gives one element. Element lines are read
 * through a PeekingIterator shared with HDParser: they are consumed, but the next header is only
 * peeked at, so the caller still sees it. Element types become ids through the shared
 * ConcurrentHDParser dictionary, and a static threshold caps how many elements are kept per array.
 */
package com.renvalor.heaphero.parser.simpleheapdump;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.heaphero.analyzer.SOERetainedSizeComputer;
import com.renvalor.heaphero.entity.ArrayUnit;
import com.renvalor.heaphero.entity.Field;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDArrayParser {
    private static final Logger s_logger = LogManager.getLogger(HDArrayParser.class);
    
    private static enum ObjectHeaderElement {
        SIZE("sz"), TRACE("trace"),NELEMS("nelems"), ELEM_TYPE("elem type"), OTHER("other");

        private final String text;
        private final int length;

        private ObjectHeaderElement(final String content) {
            this.text = content;
            this.length = this.text.length();
        }
        
        public String text() {
            return text;
        }
        
        public int length() {
            return length;
        }
        
    }
    
    /**
     * Static, so a change through setArraySizeThreshold applies to every array parsed afterwards,
     * in any thread or parser instance.
     */
    private static int arraySizeThreshold = SOERetainedSizeComputer.DEFAULT_ARRAY_SIZE_THRESHOLD; 
    
    public static int getArraySizeThreshold() {
        return arraySizeThreshold;
    }
    
    public static void setArraySizeThreshold(int arraySizeThreshold) {
        HDArrayParser.arraySizeThreshold = arraySizeThreshold;
    }
    
    /**
     * Loops while the next line is not a record header, and consumes each element line whether it
     * is kept, trimmed or unparsable. With a threshold of 3 and five element lines, three fields
     * are added and the trimmed count is raised twice. A line for which parseField returns null
     * does not count toward the threshold. Any exception drops the whole array and returns null.
     */
    public static MemoryUnit parseArray(String currentLine, PeekingIterator<String> iterator, ConcurrentHDParser parser) {
        try {
            ArrayUnit arrayUnit = parseArrayHeader(currentLine, parser);
            HDParser.HDLineType hdLineType;
            int fieldCount = 0;
            while(iterator.hasNext()) {
                currentLine = iterator.peek();
                hdLineType = HDParser.whatTypeOfHDLine(currentLine);
                if(hdLineType != HDParser.HDLineType.OTHER) {
                    return arrayUnit;
                }
                
                if (fieldCount < getArraySizeThreshold()) {
                    Field field = parseField(currentLine);
                    if (field != null) {
                        arrayUnit.addField(field);
                        fieldCount++;
                    }
                } else {
                    arrayUnit.incTrimmedFieldCount();
                }
                
                iterator.next();
            }
            
            return arrayUnit;            
        }
        catch(Exception e) {
            s_logger.error("Failed to parseArray: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * The element name is read between '[' and ']'. If the address comes back null, new
     * String(null) throws; the catch logs it and returns null, so the caller skips that line.
     */
    private static Field parseField(String currentLine) {
        try {
            String fieldName = ParserUtil.plough(currentLine, HDParser.SQUARE_BRACKET_START, 1, HDParser.SQUARE_BRACKET_END);
            
            // To extract the address immediately after "]\t":
            String fieldAddress = ParserUtil.ploughFromLast(currentLine, HDParser.SQUARE_BRACKET_END_TAB, HDParser.SQUARE_BRACKET_END_TAB_LEN);
            fieldAddress = fieldAddress != null ? fieldAddress.trim() : null;
            
            return new Field(fieldName, new String(fieldAddress), Boolean.FALSE);
        }
        catch(Exception e) {
            s_logger.error("Failed to Array's field: " + currentLine + ", " + ExceptionUtil.getDetails(e));
        }
        
        return null;
    }
    
    /**
     * The address runs from after 'ARR ' to the next space. This method always returns the unit it
     * created. A value that StringUtil.isValid rejects sets 0, but a non-numeric value makes
     * Integer.valueOf throw. The catch then stops at that element, so only the elements before it
     * are set.
     */
    private static ArrayUnit parseArrayHeader(String currentLine, ConcurrentHDParser parser) {
        ArrayUnit arrayUnit = new ArrayUnit();
        try {
            String address = ParserUtil.plough(currentLine, HDParser.ARR_SPACE, HDParser.ARR_SPACE_LEN, HDParser.SPACE);
            arrayUnit.setAddress(new String(address));
            
            String elementsString = ParserUtil.plough(currentLine, HDParser.START_BRACE, 1, HDParser.END_BRACE);
            // For example, '(sz=40, nelems=3)' splits into 'sz=40' and 'nelems=3', which give size
            // 40 and element count 3.
            String[] elements = elementsString.split(HDParser.COMMA_SPACE);
            String value;
            int size;
            for(String element: elements) {
                ObjectHeaderElement elementType = whatTypeOfHeaderElement(element);
               // extract its value:
                value = ParserUtil.plough(element, "=", 1);
                
                // TRACE and OTHER elements match no case and are ignored.
                switch(elementType) {
                    case SIZE:
                        {
                            size = (StringUtil.isValid(value)) ? Integer.valueOf(value) : 0;
                            arrayUnit.setSize(size);
                            break;
                        }
                    case ELEM_TYPE:
                        {
                            // An object element type is cut at "@", like an object's class.
                            String elemType = value.contains(HDParser.AT) ? ParserUtil.ploughFromStart(value, HDParser.AT) : value;
                            // A null element type gets id 0 from getClassId.
                            Integer classId = parser.getClassId(elemType);
                            arrayUnit.setClassName(classId);
                            break;
                        }
                    case NELEMS:
                        {
                            int count = (StringUtil.isValid(value)) ? Integer.valueOf(value) : 0;
                            arrayUnit.setElementCount(count);
                            break;
                        }
                }
            }
        }
        catch(Exception e) {
            s_logger.error("Failed to parseArrayHeader: " + currentLine + ", " + ExceptionUtil.getBriefDetails(e));
        }
        
        return arrayUnit;
    }
    
    /**
     * Matches by substring in a fixed order, so an element that contains both 'sz' and 'elem type'
     * counts as SIZE. A null element throws inside the try and comes back as OTHER.
     */
    public static ObjectHeaderElement whatTypeOfHeaderElement(String string) {
        try {
            if (string.contains(ObjectHeaderElement.SIZE.text())) {
                return ObjectHeaderElement.SIZE;
            }
            else if (string.contains(ObjectHeaderElement.ELEM_TYPE.text())) {
                return ObjectHeaderElement.ELEM_TYPE;
            }
            else if (string.contains(ObjectHeaderElement.NELEMS.text())) {
                return ObjectHeaderElement.NELEMS;
            }
            else if (string.contains(ObjectHeaderElement.TRACE.text())) {
                return ObjectHeaderElement.TRACE;
            }
        }
        catch (Exception e) {
            s_logger.error("Failed to parse the whatTypeOfHeaderElement: " + string + ", because of: " +  ExceptionUtil.getBriefDetails(e));
        }

        return ObjectHeaderElement.OTHER;
    }
}
