/*
 * Tests the text helpers in Utils (literal replace, camelCase, split, lastIndexOf, toString of
 * nested maps and lists) and stack traces that include their cause. It also checks the encrypt and
 * decrypt round trip, executor accessors backed by Server.EXE, and the small helpers
 * convertMapToList, NullCheck and AsonConstant.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.brivefen.nioserver.Server;
import org.junit.jupiter.api.Test;

class UtilsTextTest {

	@Test
	void textHelpers() {
		// The target is matched literally, so "." replaces only dots. The replaced text is not
		// scanned again: "aa" with a turned into aa gives "aaaa".
		assertEquals("a-b-c", Utils.replaceAll("a.b.c", ".", "-"));
		assertEquals("aaaa", Utils.replaceAll("aa", "a", "aa"));
		// Each word gets an upper-case first letter with the rest lower-cased, and the double
		// space is kept.
		assertEquals("Hello  World", Utils.camelCase("hELLO  wORLD"));
		// The trailing separator leaves one empty last piece. Empty input gives null rather than
		// an array.
		assertArrayEquals(new String[] {"a", "b", ""}, Utils.split("a::b::", "::"));
		assertNull(Utils.split("", ","));
		// The last dot in "a.b.c" is at index 3, and a missing character gives -1.
		assertEquals(3, Utils.lastIndexOf("a.b.c", '.'));
		assertEquals(-1, Utils.lastIndexOf("abc", '.'));
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("a", 1);
		map.put("l", List.of(Map.of("k", "v"), 2));
		// LinkedHashMap keeps insertion order, and nested maps and lists print with no spaces
		// after commas.
		assertEquals("{a=1,l=[{k=v},2]}", Utils.toString(map));
	}

	@Test
	void stackTraceIncludesTheCause() {
		String trace = Utils.stackTraceToString(new IllegalStateException("outer", new ArithmeticException("inner")));
		// The trace begins with the outer exception's class and message and also holds the cause's
		// line.
		assertTrue(trace.startsWith("java.lang.IllegalStateException: outer"));
		assertTrue(trace.contains("java.lang.ArithmeticException: inner"));
	}

	@Test
	void decryptReversesEncrypt() throws Exception {
		String secret = Utils.encrypt("some text");
		// The cipher text differs from the input, and decrypt restores it exactly.
		assertNotEquals("some text", secret);
		assertEquals("some text", Utils.decrypt(secret));
		// Equal plain blocks give different cipher blocks.
		byte[] blocks = Base64.getDecoder().decode(Utils.encrypt("A".repeat(32)));
		assertFalse(Arrays.equals(Arrays.copyOfRange(blocks, 0, 16), Arrays.copyOfRange(blocks, 16, 32)));
	}

	@Test
	void executorsComeFromTheServerClass() throws Exception {
		// Both getters return the very same Server.EXE, which must therefore also schedule tasks;
		// the scheduled callable's 2 comes back through its future.
		assertSame(Server.EXE, Utils.getServerExe());
		assertSame(Server.EXE, Utils.getServerScheduledExe());
		assertEquals(2, Utils.getServerScheduledExe().schedule(() -> 2, 1, TimeUnit.MILLISECONDS).get());
		// Both setters throw here, the first with the message "UnAuthorized method invoke!".
		RuntimeException e = assertThrows(RuntimeException.class, () -> Utils.setServerExe(Executors.newSingleThreadExecutor()));
		assertEquals("UnAuthorized method invoke!", e.getMessage());
		assertThrows(RuntimeException.class, () -> Utils.setServerScheduledExe(Executors.newSingleThreadScheduledExecutor()));
	}

	@Test
	void smallHelpers() {
		Map<Object, Object> byIndex = new HashMap<>(Map.of(0, "a", 1, "b"));
		// Keys 0 and 1 give a list in index order, and an empty map gives null.
		assertEquals(List.of("a", "b"), Utils.convertMapToList(byIndex));
		assertNull(Utils.convertMapToList(new HashMap<>()));
		// An empty string, list, map or array counts as empty, while an array holding one item
		// does not.
		assertTrue(NullCheck.isNullOrEmpty(""));
		assertTrue(NullCheck.isNullOrEmpty(new ArrayList<Object>()));
		assertTrue(NullCheck.isNullOrEmpty(new HashMap<Object, Object>()));
		assertTrue(NullCheck.isNullOrEmpty(new String[0]));
		assertFalse(NullCheck.isNullOrEmpty(new String[] {"x"}));
		// constant(null) returns the shared NULL_CONSTANT.
		assertSame(AsonConstant.NULL_CONSTANT, AsonConstant.constant(null));
	}
}
