/*
 * Carries a page title and content as public mutable fields, optionally set by the constructor.
 */
package com.renvalor.heaphero.api.pojo;

public class PageDetail {
	public String title;
	public String content;
	
	public PageDetail() {
		
	}
	
	public PageDetail(String title, String content) {
		this.title = title;
		this.content = content;
	}
}
