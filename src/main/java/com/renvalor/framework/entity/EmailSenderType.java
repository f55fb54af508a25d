/*
 * Three sender choices; ordinals follow declaration order, AWS first, CMD_LINE last.
 */
package com.renvalor.framework.entity;

public enum EmailSenderType {
	AWS,
	SMTP, 
	CMD_LINE
}
