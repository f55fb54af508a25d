package com.renvalor.fastthread.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Match;
import com.renvalor.fastthread.entity.MatchType;
import com.renvalor.fastthread.entity.ThreadState;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ThreadAttributesMatcherTest {

	private static FThread worker() {
		FThread thread = new FThread();
		thread.setName("http-nio-8080-exec-1");
		thread.setThreadId("0x00007f53d00a9090");
		thread.setNativeId("0x6a91");
		thread.setPriority("15");
		thread.setState(ThreadState.BLOCKED);
		thread.addStackTraceLine("java.lang.Thread.State: BLOCKED (on object monitor)");
		thread.addStackTraceLine("at com.example.Cache.put(Cache.java:51)");
		return thread;
	}

	@Test
	void eachAttributeAddsItsMatchType() {
		FThread thread = worker();
		assertTrue(ThreadAttributesMatcher.isNameMatch(thread, "EXEC", MatchCriteria.NONE));
		assertFalse(ThreadAttributesMatcher.isNameMatch(thread, "EXEC", MatchCriteria.CASE_SENSITIVE));
		assertTrue(ThreadAttributesMatcher.isIdMatch(thread, "27281", MatchCriteria.WHOLE_WORD));
		assertTrue(ThreadAttributesMatcher.isStateMatch(thread, "blocked", MatchCriteria.NONE));
		assertTrue(ThreadAttributesMatcher.isStacktraceMatch(thread, "Cache\\.put", MatchCriteria.REGEX));
		assertTrue(ThreadAttributesMatcher.isPriorityMatch(thread, "15"));
		assertFalse(ThreadAttributesMatcher.isPriorityMatch(thread, "5"), "the priority must equal the word");

		assertEquals(Arrays.asList(MatchType.IDENTITY_NAME, MatchType.IDENTITY_NATIVEID_DECIMAL, MatchType.STATE,
				MatchType.STACKTRACE, MatchType.PRIORITY),
				thread.getMatches().stream().map(Match::getMatchType).collect(Collectors.toList()));
	}
}
