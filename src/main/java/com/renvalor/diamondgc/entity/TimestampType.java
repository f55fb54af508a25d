package com.renvalor.diamondgc.entity;

/**
 * Each constant names one GC log line layout. The comment beside it shows a sample line in that
 * layout, so the samples should be kept matching the constants.
 */
public enum TimestampType {

	CLASSIC, // 2017-05-31T05:05:46.339+0800: 0.558: GC (Allocation Failure)

	ANDROID, // 6.822: GC concurrent mark sweep, 9%free, 5.6(41.4)MB, 0.7/1.4ms

	IBM, // 04:24:19.814 *0x1bf397f8 j9vmem.1031 I Allocation failure end:
			// newspace=116264/3941888
	// oldspace=592555/6225920 loa=60425/-800000

	IBM_OLD,	//<j9vmem j9totalmem="533200896" j9freemem="371736192" j9vmThreads="9" j9mainThreadTimestamp="15-09-04T15:21:17" j9mainThreadCpuMillis="29300" j9javahome="/usr/java/jdk/ibm-93/jre" j9vmargs="vmargs defined here" j9javahomeattr="java.home from properties" j9execname="/usr/java/jdk/ibm-93/jre/bin/java" j9execnameattr="java.command from properties">
	
	HP, //0.356: [GC (Allocation Failure) 218624K->48K(251392K), 0.0001244 secs]

	COMPACT, // 1.779: [GC[PSYoungGen: 470871K->40333K(484864K)] 1735501K->1338744K(1981952K),
				// 0.0631124 secs] [Times: user=0.28 sys=0.02, real=0.06 secs] //No
				// date(java8)
	UNIFIED, // [2019-04-08T12:45:02,907][INFO ][o.e.m.j.JvmGcMonitorService] [ueX3_FK]
				// [gc][78022] overhead, spent [353ms] collecting in the last [1s]
}
