/*
 * Bundles what PaginationUtility needs to build report links. The request supplies the URL prefix
 * and the app picks GC or thread dump links. The fields are final, and Lombok's all-fields
 * constructor takes them in field order.
 */
package com.renvalor.common.pagination.entity;

import com.renvalor.common.entity.GenericReturnType;
import com.renvalor.util.App;

import javax.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A server-side paging request: which table (module) of which app, and the HTTP request the
 * report links are built from.
 */
@Getter
@AllArgsConstructor
public class DataTableRequest {

	private final HttpServletRequest request;
	private final GenericReturnType module;
	private final App app;
}
