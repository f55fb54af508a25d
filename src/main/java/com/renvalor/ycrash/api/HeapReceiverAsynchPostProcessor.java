/*
 * Runs heap dump analysis as a RunnableJob, away from the request that received the dump. The
 * constructor keeps the parent request and derives a child request from it. doWork calls
 * HeapHeroAPIServlet.analyze and turns any Throwable into an error JSON. In both cases it stores
 * the JSON next to the dump, updates the heap error count in notes, and removes the in-progress
 * marker file. The three writeHDAPIResponseToStorage overloads all end in the one that takes an
 * explicit storage directory.
 */
package com.renvalor.ycrash.api;

import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.framework.executor.RunnableJob;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

public class HeapReceiverAsynchPostProcessor extends RunnableJob {
	
	private static final Logger s_logger = LogManager.getLogger(HeapReceiverAsynchPostProcessor.class);
	
	private FileIdentifier fid;
	private HttpServletRequest parentRequest;
	private HttpServletRequest childRequest;
	private HttpServletResponse response;
	private AuthData authData;
	private HDMetaData metaData;
	
	public HeapReceiverAsynchPostProcessor(FileIdentifier fid, HttpServletRequest request, HttpServletResponse response, AuthData authData, HDMetaData metaData) {
		this.fid = fid;
		this.parentRequest = request;
		// The next statement casts the child to MockHttpServletRequest, so buildChildRequest must
		// return that type or construction fails with a ClassCastException.
		this.childRequest = YCReceiverServlet.buildChildRequest(this.parentRequest);   //returns MockHttpServletRequest
		((MockHttpServletRequest)this.childRequest).setParameter("y", "t");
		this.response = response;
		this.authData = authData;
		this.metaData = metaData;
	}
	
	
	@Override
	public Object doWork() {
		
		String json = null;
		
		try {
			
			
			if(TContext.isSleep()) {
				// The delay only happens when TContext.isSleep() reports true.
				Thread.sleep(5000);
			}
			
			//Call HD Analyze API
			json = new HeapHeroAPIServlet().analyze(fid, childRequest, response, authData, metaData);
		} catch(Throwable e) {
			s_logger.error("Failed to analyze Heap Dump: "+ExceptionUtil.getDetails(e));
        	// The failure is turned into error JSON instead of being rethrown, so the storage
        	// write below runs on both success and failure.
        	json = (String) APIResponseBuilder.buildErrorResponse(e, e.getMessage(), AcceptType.JSON, "ycrashReceiver"); 
		} 
		
		//write Analysis (JSON) to storage
		writeHDAPIResponseToStorage(childRequest, metaData, json);
		
		return json;
	}
	
	
	/**
	 * Uses the RCA storage directory computed from the request instead of the dump file's
	 * location.
	 */
	public void writeHDAPIResponseToStorage(String json, HttpServletRequest request) {
		StoreMan storeMan = StoreMan.getInstance(request);
		StringBuilder storageDir = storeMan.computeStorageDir(request, Workflow.RCA);
		writeHDAPIResponseToStorage(request, json, storageDir);
	}
	
	public void writeHDAPIResponseToStorage(HttpServletRequest request, HDMetaData metaData, String json) {
		StoreMan storeMan = StoreMan.getInstance(request);
		// With remote storage the S3 path is used, otherwise the local path. The result is written
		// to the parent directory of that dump file.
		String shareFilePath = storeMan.isRemoteStorage() ? metaData.getS3FilePath() : metaData.getLocalFilePath();
		String storageDir = storeMan.getParentDir(shareFilePath);
		writeHDAPIResponseToStorage(request, json, new StringBuilder(storageDir));
	}
	
	public void writeHDAPIResponseToStorage(HttpServletRequest request, String json, StringBuilder storageDir) {
		StoreMan storeMan = StoreMan.getInstance(request);
		String storageFilePath = YCReceiverServlet.computeCrashRecordFilePath(storageDir, YCrashDataType.HEAP_DUMP) ;
		s_logger.info("Writing to: "+storageFilePath+", content: "+json);
		// The analysis is stored as a single-line file.
		storeMan.create(storageFilePath, Arrays.asList(new String[]{json}));
		
		//write error to notes
		NotesUtil.writeHeapErrorCount(storeMan, json, storageDir);
		// The marker path is the record path with the HEAP_DUMP file name cut off the end and
		// "hd-analysis-in-progress.txt" appended. For example, dir/<heap file name> becomes
		// dir/hd-analysis-in-progress.txt. It is deleted only after the result and notes are
		// written, so the marker stays in place until results exist.
		storeMan.delete(storageFilePath.substring(0, storageFilePath.length()-YCrashDataType.HEAP_DUMP.fileName().length())+"hd-analysis-in-progress.txt");
	}
}
