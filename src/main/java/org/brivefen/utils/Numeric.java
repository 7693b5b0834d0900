package org.brivefen.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Set;

/**
 * Integer kinds ordered by width: a value too wide for one kind goes to the next one declared, s to
 * i, i to l and l to bi, and bi holds any. The precedence values are 1 for s, 2 for i, 3 for l and 4
 * for bi.
 */
public enum Numeric implements ObjectParser, Arithmetics {
	s(Utils.newSet(Arrays.asList(Short.class, Short.TYPE, Short[].class, short[].class)), 1, Short.MIN_VALUE, Short.MAX_VALUE, Fraction.f) {
		Number convert(BigInteger bi) {
			return bi.shortValueExact();
		}
	},
	i(Utils.newSet(Arrays.asList(Integer.class, Integer.TYPE, Integer[].class, int[].class)), 2, Integer.MIN_VALUE, Integer.MAX_VALUE, Fraction.d) {
		Number convert(BigInteger bi) {
			return bi.intValueExact();
		}
	},
	l(Utils.newSet(Arrays.asList(Long.class, Long.TYPE, Long[].class, long[].class)), 3, Long.MIN_VALUE, Long.MAX_VALUE, Fraction.bd) {
		Number convert(BigInteger bi) {
			return bi.longValueExact();
		}
	},
	/**
	 * min and max are never read for bi, since its inRange is overridden.
	 */
	bi(Utils.newSet(Arrays.asList(BigInteger.class, BigInteger[].class)), 4, 0, 0, Fraction.bd) {
		Number convert(BigInteger bi) {
			return bi;
		}

		// Every value fits, so bi ends the widening walk in value().
		@Override
		boolean inRange(BigInteger bi) {
			return true;
		}
	};

	/**
	 * Matching is case-insensitive, and null or unknown names fall back to s.
	 */
	public static Numeric get(String klassName) {
		if ("int".equalsIgnoreCase(klassName) || "integer".equalsIgnoreCase(klassName)) {
			return i;
		} else if ("long".equalsIgnoreCase(klassName)) {
			return l;
		} else if ("biginteger".equalsIgnoreCase(klassName)) {
			return bi;
		} else {
			return s;
		}
	}

	/**
	 * Classes that parse() returns without conversion.
	 */
	final Set<Class<?>> types;
	final int precedence;
	final BigInteger min;
	final BigInteger max;
	/**
	 * The fractional kind that holds every value of this kind exactly.
	 */
	final Fraction fraction;

	Numeric(Set<Class<?>> types, int precedence, long min, long max, Fraction fraction) {
		this.types = types;
		this.precedence = precedence;
		this.min = BigInteger.valueOf(min);
		this.max = BigInteger.valueOf(max);
		this.fraction = fraction;
	}

	abstract Number convert(BigInteger bi);

	boolean inRange(BigInteger bi) {
		return min.compareTo(bi) <= 0 && max.compareTo(bi) >= 0;
	}

	/**
	 * Returns the value as the first kind from this one towards wider ones whose range holds it.
	 */
	public Number value(BigInteger bi) {
		Numeric n = this;
		while (!n.inRange(bi)) {
			// Relies on declaration order s, i, l, bi; bi accepts every value, so the index never
			// passes the end. Example: s.value(32768) gives the Integer 32768.
			n = values()[n.ordinal() + 1];
		}
		return n.convert(bi);
	}

	/**
	 * Any number or numeric text, a fraction cut toward zero; non-numeric text throws
	 * NumberFormatException.
	 */
	static BigInteger toBigInteger(Object obj) {
		// Text goes through BigDecimal, so "1.9" gives 1 and "-1.9" gives -1, while "0x1F" and a
		// null obj throw.
		return obj instanceof BigInteger ? (BigInteger) obj : new BigDecimal(obj.toString()).toBigInteger();
	}

	/**
	 * Null and the text "null" give null, or this kind's zero when NULLASZERO is set.
	 */
	@Override
	public Object parse(Object obj) {
		// The text "null" matches in any case, such as "NULL".
		if (obj == null || (CharSequence.class.isAssignableFrom(obj.getClass()) && "null".equalsIgnoreCase(obj.toString()))) {
			return Utils.NULLASZERO ? convert(BigInteger.ZERO) : null;
		} else if (types.contains(obj.getClass())) {
			return obj;
		} else {
			// convert is exact, so an out-of-range value throws ArithmeticException here rather
			// than widening; s.parse(40000) throws.
			return convert(toBigInteger(obj));
		}
	}

	public Arithmetics typeCast() {
		return fraction;
	}

	// Exact in BigInteger; value() hands a result that overflows this kind to a wider one.
	@Override
	public Object add(Object obj1, Object obj2) {
		return value(toBigInteger(obj1).add(toBigInteger(obj2)));
	}

	@Override
	public Object sub(Object obj1, Object obj2) {
		return value(toBigInteger(obj1).subtract(toBigInteger(obj2)));
	}

	@Override
	public Object mlt(Object obj1, Object obj2) {
		return value(toBigInteger(obj1).multiply(toBigInteger(obj2)));
	}

	/**
	 * The quotient is cut toward zero, and a zero divisor throws ArithmeticException.
	 */
	@Override
	public Object div(Object obj1, Object obj2) {
		// Example: -7 divided by 2 gives -3.
		return value(toBigInteger(obj1).divide(toBigInteger(obj2)));
	}

	@Override
	public Object mod(Object obj1, Object obj2) {
		// The sign follows the dividend: -7 mod 2 gives -1.
		return value(toBigInteger(obj1).remainder(toBigInteger(obj2)));
	}

	/**
	 * The exponent is truncated by intValue; a negative one throws ArithmeticException.
	 */
	@Override
	public Object pow(Object obj1, Object obj2) {
		// An exponent text of "2.9" is used as 2.
		return value(toBigInteger(obj1).pow(new BigDecimal(obj2.toString()).intValue()));
	}

	@Override
	public boolean lth(Object obj1, Object obj2) {
		// Both sides are truncated first, so 1.5 < 1.9 is false, as both become 1.
		return toBigInteger(obj1).compareTo(toBigInteger(obj2)) < 0;
	}

	@Override
	public boolean eq(Object obj1, Object obj2) {
		// Truncated as in lth, so 1.2 and 1.8 count as equal.
		return toBigInteger(obj1).compareTo(toBigInteger(obj2)) == 0;
	}

	@Override
	public int getPrecedence() {
		return precedence;
	}

	@Override
	public boolean isFraction() {
		return false;
	}
}
