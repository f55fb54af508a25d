/*
 * Gson fills this from the posted JSON, and column is an index into the columns list of
 * DataTableEntity.
 */
package com.renvalor.common.entity;

import lombok.Getter;

/**
 * One entry of the DataTables "order" list: the index of the sorted column and "asc" or "desc".
 */
@Getter
public class Order {

	private int column;
	private String dir;
}
