/*
 * Selects which text form of a ProblemCountDescription to read. Each constant maps to one of its
 * getters, so callers can pass the wanted form around as a value.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.util.ExceptionUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ProblemCountDescriptionType {
	HEADER, 
	YC_HEADER, 
	INLINE_DESCRIPTION, 
	DETAILED_DESCRIPTION, 
	API_DESCRIPTION;
	
	/**
	 * The logger is named after FastThreadAPIServlet, so failures here appear under that servlet's
	 * logger.
	 */
	private static final Logger s_logger = LogManager.getLogger(FastThreadAPIServlet.class);

	/*
	 * This method will return the description of input ProblemCountDescription 
	 * object based on concrete type.
	 */
	public String getDescription(ProblemCountDescription pcDesc) {
		try {	
			if(pcDesc == null) return null;
			
			switch(this) {
				case HEADER: return pcDesc.getHeaderDescription();
				
				case YC_HEADER: return pcDesc.getYCHeaderDescription();
				
				case INLINE_DESCRIPTION: return pcDesc.getDescription();
				
				case DETAILED_DESCRIPTION: return pcDesc.getDetailedDescription();
				
				// Strips every literal "<A>" marker. If both the api and header texts are null,
				// this call throws; the catch logs the error and the method returns null.
				case API_DESCRIPTION: return pcDesc.getApiDescription().replace("<A>", "");
				
				default: return null;
			}
		}
		
		catch (Exception e){
			s_logger.error("Failed to getDescription: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
}
