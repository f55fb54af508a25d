package com.renvalor.lang.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ContentProviderTest {

	@AfterEach
	void clearChinese() {
		System.clearProperty("chinese");
	}

	@Test
	void englishTextStaysAsItIsWithoutATranslation() {
		assertFalse(ChinaUtil.isChinese());
		assertEquals("Analyze", new ContentProvider().getContent("Analyze"));
		System.setProperty("chinese", "true");
		assertTrue(ChinaUtil.isChinese());
		assertEquals("Latency", new ContentProvider().getContent("Latency"));
	}
}
