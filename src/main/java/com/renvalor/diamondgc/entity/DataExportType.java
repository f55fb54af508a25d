/*
 * Names the single kind of data export, GC duration.
 */
package com.renvalor.diamondgc.entity;

public enum DataExportType 
{
	GC_DURATION;
}
