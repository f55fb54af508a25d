/*
 * Turns one plain object record into an ObjectUnit. The header line gives the object's address
 * and, in parentheses, its size and class. Each following line up to the next record header gives
 * one field as a name and an address. Like the array parser, it shares HDParser's PeekingIterator,
 * consuming field lines and only peeking at the next header. The class name is cut at '@' and
 * replaced by an id from the shared ConcurrentHDParser dictionary; unlike arrays, every field line
 * is kept with no cap.
 */
package com.renvalor.heaphero.parser.simpleheapdump;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.heaphero.entity.Field;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.heaphero.entity.ObjectUnit;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDObjectParser {
    private static final Logger s_logger = LogManager.getLogger(HDObjectParser.class);
    
    // ObjectHeaderElement: elements in header, such as sz, trace, class
    private static enum ObjectHeaderElement {
        SIZE("sz"), TRACE("trace"), CLASS("class"), OTHER("other");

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
     * A field line that fails to parse is skipped but still consumed, so one bad line does not end
     * the record. An exception outside parseField drops the whole object and returns null, logging
     * the line last peeked.
     */
    public static MemoryUnit parseObject(String currentLine, PeekingIterator<String> iterator, ConcurrentHDParser parser) {
        try {
            ObjectUnit objectUnit = parseObjectHeader(currentLine, parser);
            HDParser.HDLineType hdLineType;
            while(iterator.hasNext()) {
                currentLine = iterator.peek();
                hdLineType = HDParser.whatTypeOfHDLine(currentLine);
                if(hdLineType != HDParser.HDLineType.OTHER) {
                    return objectUnit;
                }
                
                Field field = parseField(currentLine);
                if (field != null) {
                    objectUnit.addField(field);
                }
                
                iterator.next();
            }
            
            return objectUnit;            
        }
        catch(Exception e) {
            s_logger.error("Failed to parseObject: " + currentLine + ", " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * The name is the text between the first and second tab. The address is the text after the
     * last tab and, unlike array elements, it is not trimmed. Any exception yields null, and the
     * caller skips the line.
     */
    private static Field parseField(String currentLine) {
        try {
            String fieldName = ParserUtil.plough(currentLine, HDParser.TAB, HDParser.TAB_LEN, HDParser.TAB);
            // To extract the address immediately after last "\t":
            String fieldAddress = ParserUtil.ploughFromLast(currentLine, HDParser.TAB, HDParser.TAB_LEN);
            
            return new Field(fieldName, fieldAddress, Boolean.FALSE);
        }
        catch(Exception e) {
            s_logger.error("Failed to parse the field: " + ExceptionUtil.getBriefDetails(e));
        }
        
        return null;
    }
    
    /**
     * Always returns the unit it created; a failure stops the element loop and leaves later
     * elements unset. For example, '(sz=24, class=Foo@7)' sets size 24 and the id of 'Foo'. A size
     * value that StringUtil.isValid rejects sets 0, while a non-numeric one throws and is caught
     * below.
     */
    private static ObjectUnit parseObjectHeader(String currentLine, ConcurrentHDParser parser) {
        ObjectUnit objectUnit = new ObjectUnit();
        try {
            String address = ParserUtil.plough(currentLine, HDParser.OBJ_SPACE, HDParser.OBJ_SPACE_LEN, HDParser.SPACE);
            objectUnit.setAddress(address);
            
            String elementsString = ParserUtil.plough(currentLine, HDParser.START_BRACE, 1, HDParser.END_BRACE);
            String[] elements = elementsString.split(HDParser.COMMA_SPACE);
            String value;
            int size;
            for(String element: elements) {
                ObjectHeaderElement elementType = whatTypeOfHeaderElement(element);
               // extract its value:
                value = ParserUtil.plough(element, "=", 1);
                
                // Elements classed OTHER, including trace, are ignored.
                switch(elementType) {
                    case SIZE:
                        {
                            size = (StringUtil.isValid(value)) ? Integer.valueOf(value) : 0;
                            objectUnit.setSize(size);
                            break;
                        }
                    case CLASS:
                        {
                            // Unlike the array header, the value is cut at '@' without first
                            // checking that it contains one.
                            String className = ParserUtil.ploughFromStart(value, HDParser.AT);
                            Integer classId = parser.getClassId(className);
                            objectUnit.setClassName(classId);
                            break;
                        }
                }
            }
        }
        catch(Exception e) {
            s_logger.error("Failed to parseObjectHeader: " + currentLine + ", " + ExceptionUtil.getBriefDetails(e));
        }
        
        return objectUnit;
    }
    
    /**
     * Only 'sz' and 'class' are tested, in that order. So trace elements come back as OTHER, and
     * an element containing both substrings counts as SIZE. A null element throws inside the try
     * and also becomes OTHER.
     */
    public static ObjectHeaderElement whatTypeOfHeaderElement(String string) {
        try {
            if (string.contains(ObjectHeaderElement.SIZE.text())) {
                return ObjectHeaderElement.SIZE;
            }
            else if (string.contains(ObjectHeaderElement.CLASS.text())) {
                return ObjectHeaderElement.CLASS;
            }  
        }
        catch (Exception e) {
            s_logger.error("Failed to parse the whatTypeOfHeaderElement: " + string + ", because of: " +  ExceptionUtil.getBriefDetails(e));
        }

        return ObjectHeaderElement.OTHER;
    }
}
