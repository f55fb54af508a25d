/*
 * Two constants; ordinal 0 is GC_DASHBOARD_BANNER, ordinal 1 is FT_DASHBOARD_BANNER.
 */
package com.renvalor.framework.entity;

public enum DynamicContentType {
	GC_DASHBOARD_BANNER,
	FT_DASHBOARD_BANNER
}
