/*
 * Checks two Utils wrappers. proxy returns an interface proxy whose target is made by the supplier
 * on first use and then reused. deepunmodifiableMap returns a read-only copy in which nested lists
 * and maps are read-only too.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ProxiesTest {

	@Test
	void proxyMakesItsObjectOnceOnFirstUse() {
		AtomicInteger made = new AtomicInteger();
		@SuppressWarnings("unchecked")
		List<String> list = Utils.proxy(() -> {
			made.incrementAndGet();
			return new ArrayList<String>();
		}, List.class);
		// No object is made when the proxy is created; the two adds and size all reach a single
		// ArrayList, so the supplier ran exactly once.
		assertEquals(0, made.get());
		list.add("a");
		list.add("b");
		assertEquals(2, list.size());
		assertEquals(1, made.get());
		// The object's own exception reaches the caller unwrapped.
		assertThrows(IndexOutOfBoundsException.class, () -> list.get(5));
	}

	@Test
	void deepUnmodifiableMapIsAReadOnlyCopy() {
		Map<String, Object> inner = new HashMap<>(Map.of("k", 1));
		List<Object> list = new ArrayList<>(List.of(inner));
		Map<String, Object> src = new HashMap<>(Map.of("list", list));
		Map<String, Object> copy = Utils.deepunmodifiableMap(src);
		assertEquals(src, copy);

		// The copy rejects put, adds to the nested list, puts into the nested map, and removal
		// through its iterator or setValue through its entries.
		assertThrows(UnsupportedOperationException.class, () -> copy.put("x", 1));
		@SuppressWarnings("unchecked")
		List<Object> copiedList = (List<Object>) copy.get("list");
		assertThrows(UnsupportedOperationException.class, () -> copiedList.add(2));
		@SuppressWarnings("unchecked")
		Map<String, Object> copiedInner = (Map<String, Object>) copiedList.get(0);
		assertThrows(UnsupportedOperationException.class, () -> copiedInner.put("k", 2));
		Iterator<String> it = copy.keySet().iterator();
		it.next();
		assertThrows(UnsupportedOperationException.class, it::remove);
		assertThrows(UnsupportedOperationException.class, () -> copy.entrySet().iterator().next().setValue(3));

		// Changes to the source after copying do not reach the copy, so the copy is not a view:
		// the inner value stays 1.
		inner.put("k", 5);
		list.add("more");
		assertNotEquals(src, copy);
		assertEquals(1, copiedInner.get("k"));
	}
}
