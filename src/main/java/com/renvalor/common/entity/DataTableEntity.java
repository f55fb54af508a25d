/*
 * Gson fills the fields by name from the posted JSON and maps the JSON key "order" to orders.
 * Lombok generates only getters, so other code can read these values but not change them.
 */
package com.renvalor.common.entity;

import com.google.gson.annotations.SerializedName;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.util.App;

import java.util.List;

import lombok.Getter;

/**
 * The JSON body that a DataTables table posts for server-side paging (read with Gson): the
 * DataTables fields (start, length, search, order, columns) plus the page's module, app, report
 * type and user id.
 */
@Getter
public class DataTableEntity {

	private GenericReturnType module;
	private App app;
	private ReportType reportType;
	private int userId;
	/**
	 * start is the offset of the first row to return, and length is the page size, both as
	 * DataTables sends them.
	 */
	private int start;
	private int length;
	private Search search;
	@SerializedName("order")
	private List<Order> orders;
	private List<Columns> columns;

	/**
	 * The DataTables global search box.
	 */
	@Getter
	public static class Search {
		private String value;
	}
}
