/*
 * Checks the Numeric integer kinds and the Fraction kinds. Integer text is parsed into the
 * narrowest type that holds it, and results widen to a larger kind instead of overflowing.
 * Division and remainder stay integral. getPrecision picks a Fraction kind when either operand is
 * fractional, and parse converts to exactly one kind. Numbers parsed by Ason also fill int and
 * long setters.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NumericTest {

	/**
	 * Bean that setReflectionValues fills from a parsed JSON map through its int and long setters.
	 */
	public static class Counts {
		int count;
		long total;

		public void setCount(int count) {
			this.count = count;
		}

		public void setTotal(long total) {
			this.total = total;
		}
	}

	@Test
	void integerTextTakesTheNarrowestKindThatHoldsIt() {
		// 5 fits in a short; 40000 is past 32767, so it becomes an Integer; the 20-digit value is
		// past Long.MAX_VALUE, so it becomes a BigInteger. i.value gives a Long for -3000000000
		// because that is below the int range.
		assertEquals(Short.valueOf((short) 5), Utils.getNum("5"));
		assertEquals(Integer.valueOf(40000), Utils.getNum("40000"));
		assertEquals(new BigInteger("12345678901234567890"), Utils.getNum("12345678901234567890"));
		assertEquals(Long.valueOf(-3000000000L), Numeric.i.value(BigInteger.valueOf(-3000000000L)));
	}

	@Test
	void arithmeticWidensOnOverflow() {
		// 32767 + 1 = 32768 overflows short and becomes an Integer. Long.MAX_VALUE + 1 becomes a
		// BigInteger. -20000 - 20000 = -40000, 300 * 300 = 90000 and 2^16 = 65536 all leave the
		// short range.
		assertEquals(Integer.valueOf(32768), Utils.getPrecision((short) 32767, (short) 1).add((short) 32767, (short) 1));
		assertEquals(BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.ONE), Numeric.l.add(Long.MAX_VALUE, 1));
		assertEquals(Integer.valueOf(-40000), Numeric.s.sub((short) -20000, (short) 20000));
		assertEquals(Integer.valueOf(90000), Numeric.s.mlt((short) 300, (short) 300));
		assertEquals(Integer.valueOf(65536), Numeric.s.pow(2, 16));
	}

	@Test
	void divisionIsIntegral() {
		// 7 / 2 truncates to 3, and -7 mod 2 keeps the dividend's sign as -1. The comparisons
		// accept mixed Integer and Long operands.
		assertEquals(Short.valueOf((short) 3), Numeric.s.div(7, 2));
		assertEquals(Short.valueOf((short) -1), Numeric.s.mod(-7, 2));
		assertThrows(ArithmeticException.class, () -> Numeric.i.div(1, 0));
		assertTrue(Numeric.l.lth(1, 2L));
		assertFalse(Numeric.l.eq(1, 2));
		assertTrue(Numeric.bi.gthe(new BigInteger("99999999999999999999"), 5));
	}

	@Test
	void aFractionOnEitherSideWins() {
		// An int with a float gives Fraction.d, while a short with a float gives f and a long with
		// a double gives bd; 3 + 1.5 = 4.5.
		Arithmetics a = Utils.getPrecision(3, 1.5f);
		assertSame(Fraction.d, a);
		assertEquals(4.5, a.add(3, 1.5f));
		assertSame(Fraction.f, Utils.getPrecision((short) 1, 1.5f));
		assertSame(Fraction.bd, Utils.getPrecision(1L, 1.5));
		// 1 / 3 is rounded to 34 significant digits.
		assertEquals(new BigDecimal("0.3333333333333333333333333333333333"), Fraction.bd.div(1, 3));
	}

	@Test
	void parseConvertsToExactlyThisKind() {
		// A Short 5 becomes an Integer, and "12" becomes a Long. Both the text "null" and null
		// give null, and 40000 into a short throws instead of wrapping. get ignores case, and
		// "decimal" maps to s.
		assertEquals(Integer.valueOf(5), Numeric.i.parse((short) 5));
		assertEquals(Long.valueOf(12), Numeric.l.parse("12"));
		assertNull(Numeric.s.parse("null"));
		assertNull(Numeric.s.parse(null));
		assertThrows(ArithmeticException.class, () -> Numeric.s.parse(40000));
		assertSame(Numeric.i, Numeric.get("Integer"));
		assertSame(Numeric.bi, Numeric.get("BIGINTEGER"));
		assertSame(Numeric.s, Numeric.get("decimal"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void parsedNumbersFillIntAndLongFields() throws Exception {
		// Whatever kinds the JSON numbers are parsed into, setReflectionValues must convert them
		// to the setters' int and long types.
		Map<String, Object> map = (Map<String, Object>) new Ason().fromJson("{\"count\":7,\"total\":40000}");
		Counts c = Utils.setReflectionValues(Counts.class, map, false);
		assertEquals(7, c.count);
		assertEquals(40000L, c.total);
	}
}
