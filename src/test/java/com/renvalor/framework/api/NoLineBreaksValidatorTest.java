package com.renvalor.framework.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class NoLineBreaksValidatorTest {

	@Test
	void onlyASingleNonBlankLineCounts() {
		assertTrue(NoLineBreaksValidator.isNoLineBreaks(List.of("0.1: [GC 100K->50K(200K), 0.01 secs] 0.2: [GC 120K->60K(200K), 0.01 secs]")));
		assertTrue(NoLineBreaksValidator.isNoLineBreaks(Arrays.asList("", "one line", "  ", null)));
		assertFalse(NoLineBreaksValidator.isNoLineBreaks(List.of("first line", "second line")));
		assertFalse(NoLineBreaksValidator.isNoLineBreaks(List.of()));
		assertFalse(NoLineBreaksValidator.isNoLineBreaks(null));
	}
}
