/*
 * Checks Ason against a fixed store document and a few small ones. The tests cover how numbers,
 * constants and references parse, the JSONPath forms and array functions, and custom functions.
 * They also cover cycle detection, setJson building missing parts, toJson round trips, comments
 * and escapes in the input, and strict against lenient parsing. Most cases read the store, which
 * each test instance parses anew, through get.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AsonTest {

	/**
	 * Holds a line comment after the bicycle, hex and binary integers, a float, an exponent, NaN
	 * and a string that reads as a reference to the bicycle's color.
	 */
	static final String STORE = "{\"store\":{\"book\":["
			+ "{\"title\":\"A\",\"price\":8.95,\"category\":\"reference\"},"
			+ "{\"title\":\"B\",\"price\":12.99,\"category\":\"fiction\"},"
			+ "{\"title\":\"C\",\"price\":8.99,\"category\":\"fiction\"},"
			+ "{\"title\":\"D\",\"price\":22.99,\"category\":\"fiction\"}],\n"
			+ "\"bicycle\":{\"color\":\"red\",\"price\":19.95}}, // the shop\n"
			+ "\"hex\":0x1F,\"bin\":0b101,\"f\":1.5,\"e\":1e3,\"nan\":NaN,\"color\":\"$.store.bicycle.color\"}";

	final Object store = new Ason().fromJson(STORE);

	Object get(String path) throws InvalidJsonPathException {
		return Ason.getJson(store, path);
	}

	/**
	 * A multi-book result may arrive as an Object[] or a List, so both are walked to pick out the
	 * titles.
	 */
	List<Object> titles(String path) throws InvalidJsonPathException {
		Object r = get(path);
		List<Object> titles = new ArrayList<>();
		for(Object book : r instanceof Object[] ? List.of((Object[]) r) : (List<?>) r) {
			titles.add(((Map<?, ?>) book).get("title"));
		}
		return titles;
	}

	@Test
	void parsesValues() throws Exception {
		// Whole numbers come back as Short and fractions as Float, so 0x1F is 31 and 0b101 is 5.
		assertEquals((short) 31, get("$.hex"));
		assertEquals((short) 5, get("$.bin"));
		assertEquals(1.5f, get("$.f"));
		assertEquals(1000f, get("$.e"));
		assertTrue(Double.isNaN((Double) get("$.nan")));
		assertEquals("red", get("$.color"));
	}

	@Test
	void pathForms() throws Exception {
		assertEquals("A", get("$.store.book[0].title"));
		// A negative index counts from the end, so -1 is the fourth book, D.
		assertEquals("D", get("$.store.book[-1].title"));
		// A slice end past the four books is clipped, so 2:10 gives C and D.
		assertEquals(List.of("C", "D"), titles("$.store.book[2:10]"));
		assertEquals(List.of("B", "C"), titles("$.store.book[1:3]"));
		assertEquals(List.of("A", "C"), titles("$.store.book[0,2]"));
		assertEquals(4, ((List<?>) get("$.store.book[*]")).size());
		// The deep scan finds the four book prices first and then the bicycle's 19.95.
		assertEquals(List.of(8.95f, 12.99f, 8.99f, 22.99f, 19.95f), get("$..price"));
		// The expected 5 equals the four books plus the bicycle.
		assertEquals(5, ((List<?>) get("$.store.*")).size());
		// @.length-1 is 4-1=3, the last book.
		assertEquals("D", ((Map<?, ?>) get("$.store.book[(@.length-1)]")).get("title"));
		assertEquals(List.of("B", "D"), titles("$.store.book[?(@.price > 10 && @.category == 'fiction')]"));
		assertEquals(List.of("A", "C", "D"), titles("$.store.book[?(@.price < 9 || @.price > 20)]"));
		// A map in brackets keeps the books whose keys match the pattern by Ason.match, so every
		// fiction book passes.
		assertEquals(List.of("B", "C", "D"), titles("$.store.book[{\"category\":\"fiction\"}]"));
		assertEquals("obj", get("$.store.type()"));
		assertEquals(4, get("$.store.book.size()"));
		// The projection keeps color and renames price to cost.
		assertEquals(Map.of("color", "red", "cost", 19.95f), get("$.store.bicycle.{color,price->cost}"));
	}

	@Test
	void arrayFunctions() throws Exception {
		// sort orders by price from high to low: D 22.99, B 12.99, C 8.99, A 8.95. rsrt gives the
		// reverse.
		assertEquals(List.of("D", "B", "C", "A"), titles("$.store.book[sort(@.price)]"));
		assertEquals(List.of("A", "C", "B", "D"), titles("$.store.book[rsrt(@.price)]"));
		assertEquals(List.of("D", "B"), titles("$.store.book[top(@.price,2)]"));
		assertEquals(List.of("A"), titles("$.store.book[min(@.price)]"));
		assertEquals(List.of("A", "B"), titles("$.store.book[first(2)]"));
		assertEquals(List.of("D"), titles("$.store.book[last()]"));
		// 8.95+12.99+8.99+22.99 = 53.92, and divided by 4 that gives 13.48.
		assertEquals(53.92, (Double) get("$.store.book[sum(@.price)]"), 1e-4);
		assertEquals(13.48, (Double) get("$.store.book[avg(@.price)]"), 1e-4);
		// Titles are not numbers, so mean gives NaN.
		assertTrue(Double.isNaN((Double) get("$.store.book[mean(@.title)]")));
		// sum with no argument throws.
		assertThrows(IllegalArgumentException.class, () -> get("$.store.book[sum()]"));
	}

	@Test
	void customFunction() throws Exception {
		// onFilter claims the token twice() and apply gets the value before it, so 0x1F gives
		// 31*2=62.
		AsonCustomFunction twice = new AsonCustomFunction() {
			@Override
			public boolean onFilter(String jpath) {
				return "twice()".equals(jpath);
			}

			@Override
			public Object apply(String jpath, Object values) {
				return ((Number) values).intValue() * 2;
			}
		};
		Ason.ASON_CUSTOM_FNS.add(twice);
		try {
			assertEquals(62, get("$.hex.twice()"));
		} finally {
			// ASON_CUSTOM_FNS is static and shared, so the function is taken out in finally to
			// keep it from reaching other tests.
			Ason.ASON_CUSTOM_FNS.remove(twice);
		}
	}

	@Test
	void references() throws Exception {
		// a points to b and b back to a, so reading a must stop with a cycle error.
		Object doc = new Ason().fromJson("{\"a\":\"$.b\",\"b\":\"$.a\",\"x\":5,\"r\":\"$.x\"}");
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Ason.getJson(doc, "$.a"));
		assertTrue(e.getMessage().startsWith("CyclicReference Detected"));
		// Repeated lookups through r must not pile up in the thread's reference record, since
		// getJsonInternal removes each one when it ends.
		for(int i = 0; i < 500; i++) {
			assertEquals((short) 5, Ason.getJson(doc, "$.r"));
		}
	}

	@Test
	void arrayValuesResolveLikeGet() throws Exception {
		// A reference inside an array resolves as element reads, iteration, toArray, slices and
		// index lists return it.
		Object doc = new Ason().fromJson("{\"x\":5,\"arr\":[1,2,\"$.x\"],\"s\":[\"a\",\"q\",\"b\",\"c\",\"z\"],\"t\":[1,1]}");
		assertEquals((short) 2, Ason.getJson(doc, "$.arr[1]"));
		assertEquals((short) 5, Ason.getJson(doc, "$.arr[2]"));
		List<Object> seen = new ArrayList<>();
		for(Object o : (List<?>) Ason.getJson(doc, "$.arr")) {
			seen.add(o);
		}
		assertEquals(List.of((short) 1, (short) 2, (short) 5), seen);
		assertArrayEquals(new Object[] {(short) 1, (short) 2, (short) 5}, ((List<?>) Ason.getJson(doc, "$.arr")).toArray());
		assertEquals(List.of("a", "q", "b", "c", "z"), Ason.getJson(doc, "$.s[0:5]"));
		assertEquals(List.of((short) 1, (short) 1), Ason.getJson(doc, "$.t[0,1]"));
	}

	@Test
	void setJson() throws Exception {
		Object doc = new Ason().fromJson("{\"a\":1}");
		Ason.setJson(doc, "$.a", 2);
		Ason.setJson(doc, "$.n", "v");
		Ason.setJson(doc, "$.b.c.d", 3);
		// The wildcard over the missing w leaves an empty list there, as the expected text shows.
		Ason.setJson(doc, "$.w[*].c", 4);
		// Keys come out in the order they were set.
		assertEquals("{\"a\":2,\"n\":\"v\",\"b\":{\"c\":{\"d\":3}},\"w\":[]}", Ason.toJson(doc));
	}

	@Test
	void notNullFilterCountsEmptyPrimitiveArraysAsNull() throws Exception {
		// An empty int[] counts as null for the not-null filter, so only the first item passes.
		Object doc = Map.of("items", List.of(Map.of("name", "set", "codes", new int[] {1}), Map.of("name", "empty", "codes", new int[0])));
		assertEquals(List.of("set"), Ason.getJson(doc, "$.items[?(@.codes)].name"));
	}

	@Test
	void toJsonRoundTrips() {
		String once = Ason.toJson(store);
		// Constants keep their source text, and a second round trip gives the same text.
		assertTrue(once.contains("\"hex\":0x1F") && once.contains("\"nan\":NaN"), once);
		assertEquals(once, Ason.toJson(new Ason().fromJson(once)));
	}

	@Test
	void parserSlips() {
		// Line comments, a comma inside a comment, a block comment, an escaped backslash and a
		// signed hex number must not break parsing.
		assertEquals("{\"a\":1}", Ason.toJson(new Ason().fromJson("{\"a\":1// c\n}")));
		assertEquals("{\"a\":1,\"b\":2}", Ason.toJson(new Ason().fromJson("{\"a\":1, // note: x, y\n\"b\":2}")));
		assertEquals("{\"a\":1}", Ason.toJson(new Ason().fromJson("{\"a\":1 // c\n}")));
		assertEquals("{\"a\":1}", Ason.toJson(new Ason().fromJson("{\"a\": /* c */ 1}")));
		assertEquals("{\"p\":\"C:\\\\\"}", Ason.toJson(new Ason().fromJson("{\"p\":\"C:\\\\\"}")));
		assertEquals((short) -31, ((Map<?, ?>) new Ason().fromJson("{\"n\":-0x1F}")).get("n"));
		assertEquals((short) 31, ((Map<?, ?>) new Ason().fromJson("{\"n\":+0x1F}")).get("n"));
	}

	@Test
	void strictAndLenient() {
		// A missing value, a trailing comma, an unclosed object, two values without a comma and
		// bare text all throw.
		for(String bad : new String[] {"{\"a\":}", "[1,]", "{\"a\":1", "{\"a\":1 2}", "text"}) {
			assertThrows(IllegalArgumentException.class, () -> new Ason().fromJson(bad), bad);
		}
		// In lenient mode the missing value becomes an empty string and the trailing comma is
		// dropped.
		assertEquals("{\"a\":\"\"}", Ason.toJson(new Ason('"', true).fromJson("{\"a\":}")));
		assertEquals("[1]", Ason.toJson(new Ason('"', true).fromJson("[1,]")));
		// A path with an unclosed bracket throws InvalidJsonPathException.
		assertThrows(InvalidJsonPathException.class, () -> get("$.a["));
	}
}
