/*
 * Masks strings for logging or display: one replaces all-digit-and-dash values with fixed text,
 * the other hides all but the last four characters.
 */
package com.renvalor.util;

import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SF {
    /** For logger  */
    private final static Logger s_logger = LogManager.getLogger(SF.class);

    private static Pattern NUMERIC = Pattern.compile("[0-9-]+");
    public static String maskSensitiveInfo(String data){
        // The pattern must match the whole string, so "12-34" is replaced but "12a" is not; an
        // empty string does not match.
        if(NUMERIC.matcher(data).matches()){
            return "Dummy Data";
        }
        return data;
    }
    
    public static String maskSensitiveData(String data){
        try{
            if( !StringUtil.isValid(data)){
                return data;
            }
            
            char[] chars = data.toCharArray();
            
            // With the pre-decrement the first index changed is length minus five, so the last
            // four characters stay visible: "1234-5678" becomes "xxxx-5678", and strings under
            // five characters are unchanged.
            int endIndex = chars.length - 4;
            while( --endIndex >= 0){
                if( Character.isAlphabetic(chars[endIndex]) || Character.isDigit(chars[endIndex])){
                    chars[endIndex] = 'x';
                }           
            }
            
            return new String(chars);
        }
        catch(Exception e){
            s_logger.error("Failed to mask the data: "+ExceptionUtil.getDetails(e));
            return data;
        }
    }
}
