/*
 * Holds the seven folder coordinates of an incident as public fields. Callers set them directly,
 * or all at once through the full constructor.
 */
package com.renvalor.ycrash.entity.storage;

/**
 * Where, when and who of one incident: the coordinates its folder is named by,
 * &lt;root&gt;/&lt;ou&gt;/&lt;yy&gt;/&lt;mm&gt;/&lt;dd&gt;/&lt;de&gt;/&lt;app&gt;/&lt;ts&gt;. yy is four digits, mm and dd two,
 * ts the time of day as HH-mm-ss.
 */
public class WhereWhenWho {

	public String ou;
	public String yy;
	public String mm;
	public String dd;
	public String de;
	public String app;
	public String ts;

	public WhereWhenWho() {
	}

	public WhereWhenWho(String ou, String yy, String mm, String dd, String de, String app, String ts) {
		this.ou = ou;
		this.yy = yy;
		this.mm = mm;
		this.dd = dd;
		this.de = de;
		this.app = app;
		this.ts = ts;
	}

	/**
	 * @return the capture time as the agents send it, yyyy-MM-ddTHH-mm-ss.
	 */
	public String timestamp() {
		// Joins the parts as yy-mm-ddTts. Nothing checks that any part is set, so a null part
		// appears as the text "null" in the result.
		return yy + "-" + mm + "-" + dd + "T" + ts;
	}

	@Override
	public String toString() {
		return "WhereWhenWho [ou=" + ou + ", de=" + de + ", app=" + app + ", ts=" + timestamp() + "]";
	}
}
