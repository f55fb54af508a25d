/*
 * Jackson fills code and msg from the agent's reply and drops any other fields. If the reply has
 * no code, the primitive int stays at 0, which is not negative and so does not count as a failure.
 */
package com.renvalor.ycrash.entity.action;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The agent's reply to an Action API call, e.g. {"Code": 0, "Msg": "..."}; other
 * fields are ignored. A negative code is a failure; ActionAPIInvoker sets -1 when the call itself fails.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActionResponse {

	private int code;
	private String msg;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
