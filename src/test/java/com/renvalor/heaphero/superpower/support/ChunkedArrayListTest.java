package com.renvalor.heaphero.superpower.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The frontier list the object-graph scan relies on, over several chunks.
 */
class ChunkedArrayListTest {

	private static final int N = 40_000;   // more than two chunks

	@Test
	void sortOrdersAllElementsAcrossChunks() {
		ChunkedArrayList<Integer> list = new ChunkedArrayList<>();
		List<Integer> expected = new ArrayList<>();
		Random random = new Random(1);
		for (int i = 0; i < N; i++) {
			int v = random.nextInt();
			list.add(v);
			expected.add(v);
		}
		list.sort(Comparator.reverseOrder());
		expected.sort(Comparator.reverseOrder());
		assertEquals(expected, toList(list.nonDestructiveIterable()));
	}

	@Test
	void plainIterationEmptiesTheListButNonDestructiveDoesNot() {
		ChunkedArrayList<Integer> list = filled();
		assertEquals(N, toList(list.nonDestructiveIterable()).size());
		assertFalse(list.isEmpty());
		List<Integer> seen = toList(list);
		assertEquals(N, seen.size());
		assertEquals(N - 1, (int) seen.get(N - 1));
		assertTrue(list.isEmpty());
	}

	@Test
	void addAllKeepsTheElementsWhenTheSourceIsReset() {
		ChunkedArrayList<Integer> source = filled();
		ChunkedArrayList<Integer> target = new ChunkedArrayList<>();
		target.add(-1);
		target.addAll(source);
		source.reset();
		assertTrue(source.isEmpty());
		List<Integer> all = toList(target);
		assertEquals(N + 1, all.size());
		assertEquals(-1, (int) all.get(0));
		assertEquals(Collections.max(all), all.get(N));
	}

	private static ChunkedArrayList<Integer> filled() {
		ChunkedArrayList<Integer> list = new ChunkedArrayList<>();
		for (int i = 0; i < N; i++) {
			list.add(i);
		}
		return list;
	}

	private static List<Integer> toList(Iterable<Integer> it) {
		List<Integer> result = new ArrayList<>();
		it.forEach(result::add);
		return result;
	}
}
