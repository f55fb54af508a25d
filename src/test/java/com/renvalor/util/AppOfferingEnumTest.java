package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppOfferingEnumTest {

	@Test
	void withoutALicenceTheProgramIsTheFreeEdition() {
		assertTrue(AppOfferingEnum.isFree());
		assertFalse(AppOfferingEnum.isTrial());
		assertFalse(AppOfferingEnum.isEnterprise());
	}
}
