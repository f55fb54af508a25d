/*
 * Fills a MetaData object from key=value lines like the sample below. For each line, the text
 * before '=' is trimmed and matched to a LineType, and the trimmed text after it is stored in the
 * matching field. Lines whose key matches no type, such as "who and id = weblogic 535", are
 * skipped. A failure ends the loop and returns the fields set so far.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.metadata.MetaData;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
hostName=host1.example
processId=16986
appName=app1
who and id = weblogic 535
javaVersion = jdk1.6.0_24
OS - Linux 2.6.18-8.el5 amd64
*/

public class MetaDataParser {

    private static final Logger s_logger = LogManager.getLogger(MetaDataParser.class);
    
    public static enum LineType {
        HOSTNAME("hostName"),
        PID("processId"),
        APPNAME("appName"),
        WHOAMI("whoami"),
        JAVA_VERSION("javaVersion"),
        OS_VERSION("osVersion");
        
        
        private LineType(String text) {
            this.text = text;
        }
        
        private String text;
        
        
        /**
         * Matching tests whether the constant's text contains the input, not whether they are
         * equal, and the first constant in declaration order wins. For example, the key "Name"
         * matches HOSTNAME before APPNAME, and "whoami" matches WHOAMI. A null input makes
         * contains throw.
         */
        public static LineType fromText(String input) {
            for (LineType lineType : LineType.values()) {
                if(lineType.text.contains(input)) {
                    return lineType;
                }
            }
                    
            return null;
        }
        
        public String getText() {
            return text;
        }
    }
    
    public static final String EQUALS = "=";
    
    public static MetaData parse(List<String> content) {
        MetaData data = new MetaData();
        try {
            for(String line: content) {
                // Key and value are both extracted before the type check. When getKey returns
                // null, fromText throws, and parse's catch ends the loop.
                String key = getKey(line);
                String value = getValue(line);
                LineType lineType = computeLineType(key);
                if(lineType == null) {
                    continue;
                }
                switch(lineType) {
                case HOSTNAME:
                    data.setHostName(value);
                    break;
                case PID:
                    data.setProcessId(value);
                    break;
                case APPNAME:
                    data.setAppName(value);
                    break;
                case WHOAMI:
                	data.setWhoami(value);
                	break;
                case JAVA_VERSION:
                    data.setJavaVersion(value);
                    break;
                case OS_VERSION:
                    data.setOSVersion(value);
                    break;
                }
            }
        }catch(Exception e) {
            s_logger.error("Failed to parse metadata: " + ExceptionUtil.getDetails(e));
        }
        return data;
    }

    public static LineType computeLineType(String value) {
        return LineType.fromText(value);
    }

    public static final int EQUALS_LEN = EQUALS.length();
    /**
     * Trims what ParserUtil.ploughFromStart returns for the '=' delimiter, so spaces around '=' as
     * in "javaVersion = jdk1.6.0_24" do not affect the key. Any exception gives null.
     */
    public static String getKey(String line) {
        try {
            String key = ParserUtil.ploughFromStart(line, EQUALS);
            return key.trim();
        }catch(Exception e) {
            
        }
        return null;
    }

    /**
     * Trims the text ParserUtil.plough returns after the '=' delimiter, skipping EQUALS_LEN
     * characters. Any exception gives null, which parse then stores as the field value.
     */
    public static String getValue(String line) {
        try {
            String value = ParserUtil.plough(line, EQUALS, EQUALS_LEN);
            return value.trim();
        }catch(Exception e) {
            
        }
        return null;
    }
}
