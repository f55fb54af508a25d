/*
 * Maps each report kind to a newly built DAO and to the name of its database table, so one
 * constant selects both.
 */
package com.renvalor.common.entity;

import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.fastthread.dao.FTReportDAO;

public enum GenericReturnType {
	
	GC_REPORT,
	FT_REPORT,
	PAYMENT_HISTORY;
	
	/**
	 * The cast is unchecked, so the caller's target type fixes T, and a type that doesn't match
	 * fails with a ClassCastException where the result is assigned.
	 */
	public <T> T returnType()
	{
		switch(this)
		{
			case GC_REPORT:
				return (T) new GCReportDAO();
			case FT_REPORT:
				return (T) new FTReportDAO();
			case PAYMENT_HISTORY:
				return (T) new GCBillDAO();
			default :
				return null;
		}
	}
	
	public String getTableName()
	{
		switch (this) 
		{
			case GC_REPORT:
				return "gc_report";
			case FT_REPORT:
				return "ft_report";
			case PAYMENT_HISTORY:
				return "bill";
			default :
				return null;
		}
	}

}
