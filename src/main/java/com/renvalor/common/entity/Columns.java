/*
 * Gson fills this from the posted JSON inside DataTableEntity, and Lombok adds only a getter.
 */
package com.renvalor.common.entity;

import lombok.Getter;

/**
 * One entry of the DataTables "columns" list; name is the table column it orders by.
 */
@Getter
public class Columns {

	private String name;
}
