package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AppOfferingEnumTest {

	@AfterEach
	void clearEnterprise() {
		System.clearProperty("enterprise");
	}

	@Test
	void withoutALicenceTheProgramIsTheFreeEdition() {
		assertTrue(AppOfferingEnum.isFree());
		assertFalse(AppOfferingEnum.isTrial());
		assertFalse(AppOfferingEnum.isEnterprise());
		assertEquals("Feature_1", AppOfferingEnum.FEATURE_1);
	}

	@Test
	void enterpriseHostingIsTheDeploymentSetting() {
		assertFalse(AppOfferingEnum.isEnterpriseHosted());
		assertNull(AppOfferingEnum.getEnterpriseHostClient());
		System.setProperty("enterprise", " acme ");
		assertTrue(AppOfferingEnum.isEnterpriseHosted());
		assertEquals("acme", AppOfferingEnum.getEnterpriseHostClient());
	}
}
