package com.renvalor.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class UserTest {

	@Test
	void emailPrefixIsThePartBeforeTheAt() {
		User user = new User();
		assertNull(user.getEmailPrefix());

		user.setEmail("jane.doe@acme.example");
		assertEquals("jane.doe", user.getEmailPrefix());

		user.setEmail("jane");
		assertEquals("jane", user.getEmailPrefix());
	}
}
