/*
 * Checks the reflection helpers in Utils. getReflectionValues reads a bean's getters into a map.
 * setReflectionValues builds a bean from a map, converting nested maps, lists, sets, int arrays,
 * enum names and date text, and passes an optional date format down to nested beans. The deepclone
 * family copies objects and containers at every level, and the unmodifiable helpers reject
 * changes.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class UtilsReflectionTest {

	/**
	 * Serializable here, while Counter is Cloneable with a public clone; these are the two kinds
	 * of object the deepclone test copies.
	 */
	public static class Part implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Only name has a getter, so getReflectionValues on a Part yields just the name entry.
		 */
		String name;
		Date made;

		public void setMade(Date made) {
			this.made = made;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Each field holds a different shape that setReflectionValues must convert a map value into.
	 */
	public static class Machine {
		String name;
		Part main;
		List<Part> parts;
		Set<Part> spares;
		int[] sizes;
		TimeUnit unit;
		Date built;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setMain(Part main) {
			this.main = main;
		}

		public void setParts(List<Part> parts) {
			this.parts = parts;
		}

		public void setSpares(Set<Part> spares) {
			this.spares = spares;
		}

		public void setSizes(int[] sizes) {
			this.sizes = sizes;
		}

		public void setUnit(TimeUnit unit) {
			this.unit = unit;
		}

		public void setBuilt(Date built) {
			this.built = built;
		}
	}

	public static class Counter implements Cloneable {
		int n;

		@Override
		public Counter clone() {
			// Builds a new instance copying n, so a clone is a separate object with the same
			// count.
			Counter c = new Counter();
			c.n = n;
			return c;
		}
	}

	static Part part(String name) {
		Part p = new Part();
		p.name = name;
		return p;
	}

	@Test
	void getReflectionValuesReadsGetters() throws Exception {
		assertEquals(Map.of("name", "wheel"), Utils.getReflectionValues(part("wheel")));
	}

	@Test
	void setReflectionValuesFillsNestedValues() throws Exception {
		Date built = new Date(0);
		Map<String, Object> values = new HashMap<>();
		values.put("name", "cart");
		// Each value is given in a plain form. main is a map that becomes a Part, parts and spares
		// are lists of maps that become a List and a Set of Part, sizes is a list that becomes an
		// int[], and unit is an enum constant's name. built is Date.toString text to be parsed
		// back.
		values.put("main", new HashMap<>(Map.of("name", "axle")));
		values.put("parts", List.of(Map.of("name", "wheel"), Map.of("name", "seat")));
		values.put("spares", List.of(Map.of("name", "bolt")));
		values.put("sizes", List.of(1, 2));
		values.put("unit", "SECONDS");
		values.put("built", built.toString());
		Machine m = Utils.setReflectionValues(Machine.class, values, false);
		assertEquals("cart", m.name);
		assertEquals("axle", m.main.name);
		assertEquals("seat", m.parts.get(1).name);
		assertEquals("bolt", m.spares.iterator().next().name);
		assertArrayEquals(new int[] {1, 2}, m.sizes);
		assertEquals(TimeUnit.SECONDS, m.unit);
		// Seconds are compared because Date.toString carries no milliseconds.
		assertEquals(built.getTime() / 1000, m.built.getTime() / 1000);
	}

	@Test
	void nestedBeansUseTheCallersDateFormat() throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Map<String, Object> part = Map.of("made", "2020-01-02");
		// The format given at the top level also parses made in the Parts inside both the list and
		// the set.
		Machine m = Utils.setReflectionValues(Machine.class, Map.of("parts", List.of(part), "spares", List.of(part)), false, format);
		assertEquals(format.parse("2020-01-02"), m.parts.get(0).made);
		assertEquals(format.parse("2020-01-02"), m.spares.iterator().next().made);
	}

	@Test
	void deepcloneCopiesEveryLevel() {
		Part p = part("wheel");
		// The copy is a new object with equal field values.
		Part pc = Utils.deepclone(p);
		assertNotSame(p, pc);
		assertEquals("wheel", pc.name);

		Counter c = new Counter();
		c.n = 3;
		Counter cc = Utils.deepclone(c);
		assertNotSame(c, cc);
		assertEquals(3, cc.n);

		List<Object> list = new ArrayList<>(List.of(1, "a"));
		Set<Object> set = new HashSet<>(List.of("s"));
		Map<String, Object> map = new HashMap<>(Map.of("list", list, "set", set));
		// The nested list and set are copied, so adding to the originals afterwards leaves the
		// copy as it was.
		Map<String, Object> copy = Utils.deepcloneMap(map);
		assertEquals(map, copy);
		list.add(2);
		set.add("t");
		assertEquals(List.of(1, "a"), copy.get("list"));
		assertEquals(Set.of("s"), copy.get("set"));

		// Container keys and set elements are filled before they are hashed in.
		Map<List<Object>, Object> byList = new HashMap<>(Map.of(new ArrayList<>(List.of(1, 2)), "v"));
		// The copied key still finds its value through an equal list.
		assertEquals("v", Utils.deepcloneMap(byList).get(List.of(1, 2)));
		Set<Object> ofLists = new HashSet<>(List.of(new ArrayList<>(List.of(1, 2))));
		assertTrue(Utils.deepcloneSet(ofLists).contains(List.of(1, 2)));
	}

	@Test
	void readOnlyViewsRejectChanges() {
		// Each view throws UnsupportedOperationException on any change.
		Map<String, Object> map = Utils.unmodifiableMap(new HashMap<>(Map.of("a", 1)));
		List<Object> list = Utils.unmodifiableList(new ArrayList<>(List.of(1)));
		Set<Object> set = Utils.unmodifiableSet(new HashSet<>(List.of(1)));
		Collection<Object> coll = Utils.unmodifiableCollection(new ArrayList<>(List.of(1)));
		assertThrows(UnsupportedOperationException.class, () -> map.put("b", 2));
		assertThrows(UnsupportedOperationException.class, () -> list.add(2));
		assertThrows(UnsupportedOperationException.class, () -> set.add(2));
		assertThrows(UnsupportedOperationException.class, () -> coll.add(2));
	}
}
