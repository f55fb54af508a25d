/*
 * Parses df disk-usage dump lines with the parser that DiskUsageParserFactory chooses for those
 * lines, and returns the DFData list as a JSON string. Storage uses the bucket that S3FormBuilder
 * gives for App.GC_EASY and the org.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.entity.Org;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.App;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.ycrash.entity.df.DFData;
import com.renvalor.ycrash.parser.DiskUsageParser;
import com.renvalor.ycrash.parser.DiskUsageParserFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DFDataServlet extends BaseAPIServlet {
	
	private static final Logger s_logger = LogManager.getLogger(DFDataServlet.class); 
	
	/**
	 * Only dumpLines is used. The other arguments are ignored, and the JSON is returned as a
	 * String, not as an object for further serialising.
	 */
	protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, 
			String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits)  throws Exception {
				
		DiskUsageParser diskUsageParser = DiskUsageParserFactory.chooseDiskUsageParser(dumpLines);
		List<DFData> dfDatas = diskUsageParser.parse(dumpLines);
		
		return new Gson().toJson(dfDatas);
	}

	@Override
	public String getDefaultBucketName(Org org) {
		
		return S3FormBuilder.getBucketName(App.GC_EASY, org);
	}

	/**
	 * "top" is the XML root element name given for this servlet's output.
	 */
	public String getXMLRootElement() {

		return "top";
	}

}
