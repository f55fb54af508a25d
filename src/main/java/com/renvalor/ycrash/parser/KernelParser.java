/*
 * Groups key=value lines by their leading prefix into KernelData's map, with one list of Pair per
 * KernelParameterType and each list created on first use. Lines beginning with "error:" are split
 * on that prefix and stored under ERROR. Lines with no '=' that contain "error:" elsewhere are
 * also filed under ERROR, and other lines without '=' add nothing. A failure ends the loop, but
 * the pairs already stored are kept.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.KernelData;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class KernelParser {
    
    private static final Logger s_logger = LogManager.getLogger(KernelParser.class);

    public static enum KernelParameterType {
        ABI("abi."),
        CRYPTO("crypto."),
        DEBUG("debug."),
        DEV("dev."),
        FS("fs."),
        KERNEL("kernel."),
        NET("net."),
        SUNRPC("sunrpc."),
        USER("user."),
        VM("vm."),
        ERROR("error:"),
        OTHERS(null);
        
        private String startText;
        KernelParameterType(String stText) {
            this.startText = stText;
        }
        public String startText() {
            return startText;
        }
        /**
         * Returns the first type, in declaration order, whose prefix starts the text. The match is
         * case-sensitive and untrimmed, so "net.core.somaxconn = 128" gives NET, while the same
         * line with leading spaces gives OTHERS. OTHERS has no prefix, so the loop skips it and it
         * serves only as the fallback.
         */
        public static KernelParameterType find(String text) {
            try {
                if(!StringUtil.isValid(text)) {
                    return OTHERS;
                }
                for(KernelParameterType tunableClass: KernelParameterType.values()) {
                    if(tunableClass.startText() != null && text.startsWith(tunableClass.startText())) {
                        return tunableClass;
                    }
                }
            }catch(Exception e) {
                s_logger.error("Failed to find '" + text + "' : " + ExceptionUtil.getDetails(e));
            }
            
            
            return OTHERS;
        }
    }

    
    public static final String EQUALS = "=";
    public static KernelData parse(List<String> rawDump) {
    	KernelData kernelData = new KernelData();
    	try {
    		if(rawDump == null || rawDump.isEmpty()) {
    			return kernelData;
    		}
    		for(String line: rawDump) {
    			KernelParameterType parameterType = KernelParameterType.find(line);
    			switch(parameterType) {
    			case ERROR: {
    				// error[1] is the text after the prefix. A line with nothing after "error:"
    				// leaves no second element, and that throw ends the whole parse through the
    				// outer catch.
    				String[] error = line.split(KernelParameterType.ERROR.startText());
    				 if(kernelData.getMap().get(parameterType) == null) {
    	    				kernelData.getMap().put(parameterType, new ArrayList<Pair>());
    	    			}
    				kernelData.getMap().get(parameterType).add(new Pair(error[0], error[1]));
    	    		break;
    			}
    			default : {
    				 // The line is split on every '=' and the parts are not trimmed. For example,
    				 // "vm.swappiness = 60" yields the key "vm.swappiness " and the value " 60",
    				 // and any text after a second '=' is dropped. The list for the type is
    				 // created even when no pair is added.
    				 String[] tokens = line.split(EQUALS);
    				 if(kernelData.getMap().get(parameterType) == null) {
    	    				kernelData.getMap().put(parameterType, new ArrayList<Pair>());
    	    			}
    	    			if(tokens.length > 1) {
    	    				kernelData.getMap().get(parameterType).add(new Pair(tokens[0], tokens[1]));
    	    			}else {
    	    				// Error text that does not begin the line is stored under ERROR, with
    	    				// the ERROR constant itself as the pair's first element and the whole
    	    				// line as the second.
    	    				if(line.contains(KernelParameterType.ERROR.startText())) {
    	    					if(kernelData.getMap().get(KernelParameterType.ERROR) == null) {
    	    	    				kernelData.getMap().put(KernelParameterType.ERROR, new ArrayList<Pair>());
    	    	    			}
    	    					kernelData.getMap().get(KernelParameterType.ERROR).add(new Pair(KernelParameterType.ERROR, line));
    	    				}
    	    			}
    			}
    		   }
    		}
    	
    	}catch(Exception e) {
    		s_logger.error("Failed to parse KernelData: " + ExceptionUtil.getBriefDetails(e));
    	}
    	return kernelData;
    }
}
