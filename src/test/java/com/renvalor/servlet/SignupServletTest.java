package com.renvalor.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SignupServletTest {

	@Test
	void acceptsOnlyWellFormedCorporateAddresses() {
		assertTrue(SignupServlet.validateEmail("jane.doe@acme.example"));
		assertFalse(SignupServlet.validateEmail("jane.doe@acme"));
		assertFalse(SignupServlet.validateEmail("jane doe@acme.example"));
		assertFalse(SignupServlet.validateEmail(null));

		assertTrue(SignupServlet.isCorporateEmailId("jane@acme.example"));
		assertFalse(SignupServlet.isCorporateEmailId("jane@Gmail.com"));
		assertFalse(SignupServlet.isCorporateEmailId("jane"));
	}
}
