/*
 * Turns one class record into a ClassUnit. The header line yields the class address and name, and
 * the name is swapped for an id from the shared ConcurrentHDParser dictionary. The tab-indented
 * lines after the header add static fields or set the super, loader and domain addresses.
 * parseClass peeks at each following line and stops, without consuming it, at the first line that
 * whatTypeOfClassLine does not recognise, leaving that line for HDParser's main loop.
 */
package com.renvalor.heaphero.parser.simpleheapdump;

import com.google.common.collect.PeekingIterator;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.heaphero.entity.ClassUnit;
import com.renvalor.heaphero.entity.Field;
import com.renvalor.heaphero.entity.MemoryUnit;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDClassParser {
    private static final Logger s_logger = LogManager.getLogger(HDClassParser.class);
    
    /**
     * Markers are searched for anywhere in a line; OTHER's text is not tested by
     * whatTypeOfClassLine and only serves as the fallback.
     */
    public enum ClassLineType {
        SUPER("\tsuper\t"), LOADER("\tloader\t"), DOMAIN("\tdomain\t"), STATIC("\tstatic "), OTHER("\tother\t");

        private final String text;
        private final int length;

        private ClassLineType(final String content) {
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
     * Unlike the object and array parsers, any unrecognised line ends the class, not only a record
     * header; HDParser then skips such a line as OTHER. An exception on any line, such as a trim
     * on a null address, discards the whole class and returns null.
     */
    public static MemoryUnit parseClass(String currentLine, PeekingIterator<String> iterator, ConcurrentHDParser parser) {
        ClassLineType type;
        try {
            ClassUnit classUnit = parseClassHeader(currentLine, parser);
            while(iterator.hasNext()) {
                currentLine = iterator.peek();
                
                type = whatTypeOfClassLine(currentLine);
                
                switch(type ) {
                    case STATIC:
                        {
                            // The name runs from after '\tstatic ' to the next tab.
                            String fieldName = ParserUtil.plough(currentLine, type.text(), type.length(), HDParser.TAB);
                            
                            // To extract the address immediately after last "\t":
                            String fieldAddress = ParserUtil.ploughFromLast(currentLine, HDParser.TAB, HDParser.TAB_LEN);
                            // TRUE marks a static field; object and array element fields pass
                            // FALSE.
                            classUnit.addField(new Field(fieldName, new String(fieldAddress.trim()), Boolean.TRUE));
                            break;
                        }
                    // super, loader and domain lines give the address after their last tab
                    case SUPER:
                    case LOADER:
                    case DOMAIN:
                        classUnit.setAddress(type, ParserUtil.ploughFromLast(currentLine, HDParser.TAB, HDParser.TAB_LEN).trim());
                        break;
                    // The next record header, or any other unrecognised line, ends the class
                    // without being consumed.
                    default:
                        return classUnit;
                }
                
                iterator.next();
            }
            return classUnit;            
        }
        catch(Exception e) {
            s_logger.error("Failed to parseClass: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }
    
    public final static String NAME_EQUALS = "name=";
    public final static int NAME_EQUALS_LEN = NAME_EQUALS.length();
    
    public final static String COMMA_SPACE = ", ";
    
    public final static String TRACE_EQUALS = "trace=";
    public final static int TRACE_EQUALS_LEN = TRACE_EQUALS.length();
    
    /**
     * This method has no try of its own, so a failure here propagates to parseClass, which returns
     * null. The address runs from after 'CLS ' to the first space, and the name from after 'name='
     * to the next ', '.
     */
    public static ClassUnit parseClassHeader(String currentLine, ConcurrentHDParser parser) {
        String address = ParserUtil.plough(currentLine, HDParser.CLS_SPACE, HDParser.CLS_SPACE_LEN, HDParser.SPACE);
        
        String className = ParserUtil.plough(currentLine, NAME_EQUALS, NAME_EQUALS_LEN, COMMA_SPACE);
        Integer classId = parser.getClassId(className);
        
        return new ClassUnit(address, classId);
    }
    
    /**
     * STATIC is tested first and every test is a substring search, so a line takes the first
     * marker it contains in the order static, super, loader, domain. A null line throws inside the
     * try and becomes OTHER, which ends the class.
     */
    public static ClassLineType whatTypeOfClassLine(String currentLine) {
        
        try {
            if(currentLine.contains(ClassLineType.STATIC.text())) {
                return ClassLineType.STATIC;
            }
            else if(currentLine.contains(ClassLineType.SUPER.text())) {
                // no processing for super, loader and domain -- we may skip it here itself:
                return ClassLineType.SUPER;
            }
            else if(currentLine.contains(ClassLineType.LOADER.text())) {
                return ClassLineType.LOADER;
            }
            else if(currentLine.contains(ClassLineType.DOMAIN.text())) {
                return ClassLineType.DOMAIN;
            }
        } catch (Exception e) {
            s_logger.error("Failed to parse the Heap Dump line: " + currentLine + ", because of: " + ExceptionUtil.getBriefDetails(e));
        }

        return ClassLineType.OTHER;
    }
}
