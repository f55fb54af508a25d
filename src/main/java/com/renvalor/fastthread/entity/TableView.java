package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.analyzer.CallTreeBuilder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <pre>
 * Table mapping a single thread across various thread dumps
 * 
 * Thread 1   ACTIVE 		SAME
 * Thread 2   ACTIVE 		SAME
 * Thread 3   RUNNABLE 		NOT-SAME
 * Thread 4   RUNNABLE 		NOT-SAME
 * Thread 5   PARKED 		NOT-SAME
 * </pre>
 */
public 	class TableView {
	/**
	 * Logs under the CallTreeBuilder logger's name, not this class's.
	 */
	protected static final Logger s_logger = LogManager.getLogger(CallTreeBuilder.class);
	private Map<String, TVAttributes[]> data = new HashMap<String, TVAttributes[]>();

	/**
	 * The row is sized to tDumpCount the first time basicThreadId is seen, and later calls never
	 * resize it. index must stay below that first count, or ArrayIndexOutOfBoundsException is
	 * thrown. Dumps missing the thread stay null in the row.
	 */
	public void addThread(String basicThreadId, int index, TVAttributes tvAttributes, int tDumpCount)
	{
		TVAttributes[] tvAttributesList = data.get(basicThreadId);

		if(basicThreadId.contains("nativeId:0x53b")){
			System.out.println("0x5b can be found in: " + tDumpCount + ", adding it to index: " + index + ", tvAttribue: " + tvAttributes);
		}
		if(tvAttributesList == null)
		{
			tvAttributesList = new TVAttributes[tDumpCount];
			data.put(basicThreadId, tvAttributesList);
		}
		tvAttributesList[index] = tvAttributes;

		if(basicThreadId.contains("nativeId:0x53b")){
			System.out.println("0x5b can be found in: " + tDumpCount + ", adding it to index: " + index + ", tvAttribue: " + tvAttributes);
		}
	}

	/**
	 * Returns the attributes of the given thread across the thread dumps, or null if unknown
	 */
	public TVAttributes[] lookupByThreadName(String uniqueThreadId) {
		if(data == null)
			return null;

		// Scans the keys with equals; a null id matches nothing.
		Set<String> keySet = data.keySet();

		Iterator<String> iterator = keySet.iterator();


		while(iterator.hasNext())
		{
			String threadId = iterator.next();
			if(threadId.equals(uniqueThreadId))
			{
				return data.get(threadId);
			}

		}

		return null;
	}
		
	public Map<String, TVAttributes[]> getData() {
		return data;
	}

	/**
	 * TVAttribute data for a single thread across various thread dumps
	 */
	public void setData(Map<String, TVAttributes[]> data) {
		this.data = data;
	}
}
