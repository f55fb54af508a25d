package com.renvalor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OrgTest {

	@Test
	void orgWithoutLimitsHasNoIncidentOrAgentLimit() {
		// LLCFilter applies a limit only when it is 0 or more.
		Org org = new Org();
		assertEquals(-1, org.getICMonthlyLimit());
		assertEquals(-1, org.getACMonthlyLimit());
	}
}
