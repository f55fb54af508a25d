/*
 * Holds one row of a paged report table, each cell filled by PaginationUtility. The string cells
 * hold ready-made HTML, while dataOrderStatus and the dataOrder pause times give the table plain
 * values to sort by instead of markup.
 */
package com.renvalor.common.pagination.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of a paged GC or thread dump report table: the cells as HTML, with the raw values the
 * table orders by in the dataOrder fields.
 */
@Getter
@Setter
public class PaginationTableRow {

	private String checkBox;
	private String date;
	private String origin;
	private String fileName;
	private String tags;
	private String deleteBttn;
	private String status;
	private String dataOrderStatus;

	// GC reports
	private String throughput;
	private String avgPauseTime;
	private String maxPauseTime;
	/**
	 * These are Float, not float, so a row without the value can leave it null.
	 */
	private Float dataOrderAvgPauseTime;
	private Float dataOrderMaxPauseTime;

	// thread dump reports
	private int threadDumps;
	private int threadCount;
	private int threadGroups;
}
