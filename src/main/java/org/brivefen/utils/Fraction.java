/*
 * Three number kinds, f, d and bd, parse operands, do arithmetic and compare at float, double and
 * exact BigDecimal precision. next() links them into a widening chain: f to d, d to bd, and bd
 * ends it. A float or double operation can overflow to infinity. It can also give zero (mlt, div)
 * or one operand unchanged (add, sub) although the other operand is nonzero. In these cases the
 * same call is repeated on the original operands by the next constant. value() walks the same
 * chain to store a BigDecimal in the narrowest kind whose integer and fraction bounds both admit
 * it.
 */
package org.brivefen.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.Set;

public enum Fraction implements ObjectParser, Arithmetics {
	/**
	 * End of the chain: next() returns null, both range checks accept everything so its null
	 * bounds are never compared, and value() hands back its argument unchanged.
	 */
	bd(Utils.newSet(Arrays.asList(BigDecimal.class, BigDecimal[].class)), 3) {
		Number convert(BigDecimal bd) {
			return bd;
		}

		public Number value(BigDecimal bi) {
			return bi;
		}

		Fraction next() {
			return null;
		}

		@Override
		BigDecimal getMin() {
			return null;
		}

		@Override
		BigDecimal getMax() {
			return null;
		}

		@Override
		BigDecimal getMinFP() {
			return null;
		}

		@Override
		BigDecimal getMaxFN() {
			return null;
		}

		@Override
		boolean realValueInRange(BigDecimal bd) {
			return true;
		}

		@Override
		boolean fractionInRange(BigDecimal bd) {
			return true;
		}


		// Operands go through toString into BigDecimal, so any Number or numeric string is
		// accepted and the sum is exact.
		public Object add(Object obj1, Object obj2) {
			return (new BigDecimal(obj1.toString()))
					.add(new BigDecimal(obj2.toString()));
		}

		public Object sub(Object obj1, Object obj2) {
			return (new BigDecimal(obj1.toString()))
					.subtract(new BigDecimal(obj2.toString()));
		}

		public Object mlt(Object obj1, Object obj2) {
			return (new BigDecimal(obj1.toString())).multiply(new BigDecimal(obj2
					.toString()));
		}

		// The exact quotient is tried first; on failure the handling is chosen by matching the
		// exception's message text.
		public Object div(Object obj1, Object obj2) {
			try {
				return (new BigDecimal(obj1.toString())).divide(new BigDecimal(obj2
						.toString()));
			} catch (ArithmeticException e) {
				if (e
						.getMessage()
						.contains(
								"Non-terminating decimal expansion; no exact representable decimal result.")) {
					// A quotient with no exact decimal is rounded to 34 digits, so 1/3 gives 0.333...
					return (new BigDecimal(obj1.toString())).divide(new BigDecimal(obj2.toString()), MathContext.DECIMAL128);
				}
				// A zero divisor gives an infinity signed by the dividend: -5/0 yields -Infinity
				// and 5/0 yields +Infinity; any other failure is rethrown.
				if (e.getMessage().contains("Division by zero")) {
					if (lth(obj1, "0")) {
						return Double.NEGATIVE_INFINITY;
					} else {
						return Double.POSITIVE_INFINITY;
					}
				} else {
					throw e;
				}
			}
		}

		public Object mod(Object obj1, Object obj2) {
			return (new BigDecimal(obj1.toString())).remainder(new BigDecimal(obj2
					.toString()));
		}

		// compareTo ignores scale, so "2.0" and "2.00" count as equal in eq and neither is less
		// than the other here.
		public boolean lth(Object obj1, Object obj2) {
			return (new BigDecimal(obj1.toString())).compareTo(new BigDecimal(obj2
					.toString())) < 0;
		}

		public boolean eq(Object obj1, Object obj2) {
			return (new BigDecimal(obj1.toString())).compareTo(new BigDecimal(obj2
					.toString())) == 0;
		}

	},
	d(Utils.newSet(Arrays.asList(Double.class, Double.TYPE, Double[].class, double[].class)), 2) {
		// Double instances pass through unchanged; other numbers and numeric strings are converted
		// through BigDecimal to a Double by the default convert.
		public Object parse(Object obj) {

			if (obj == null) {
				return super.parse(obj);
			} else if ("Infinity".equalsIgnoreCase(obj.toString())) {
				return Double.POSITIVE_INFINITY;
			} else if ("-Infinity".equalsIgnoreCase(obj.toString())) {
				return Double.NEGATIVE_INFINITY;
			} else if ("Nan".equalsIgnoreCase(obj.toString())) {
				return Double.NaN;
			} else if (types.contains(obj.getClass())) {
				return obj;
			} else {
				return super.parse(obj);
			}
		}

		// Example: 1e20 + 1 rounds to 1e20 in double, equal to d1 while d2 is nonzero, so bd
		// returns the exact 100000000000000000001.
		public Object add(Object obj1, Object obj2) {
			double d1 = ((Number) parse(obj1)).doubleValue();
			double d2 = ((Number) parse(obj2)).doubleValue();
			// An infinite operand is returned before adding, so +Infinity plus -Infinity yields
			// +Infinity rather than NaN.
			if (Double.isInfinite(d1)) {
				return d1;
			} else if (Double.isInfinite(d2)) {
				return d2;
			} else {
				double objd = d1 + d2;
				if (Double.isInfinite(objd)) {
					return next().add(obj1, obj2);
				} else if (objd == d2 && d1 != 0) {
					return next().add(obj1, obj2);
				} else if (objd == d1 && d2 != 0) {
					return next().add(obj1, obj2);
				} else
					return objd;
			}
		}

		public Object sub(Object obj1, Object obj2) {
			double d1 = ((Number) parse(obj1)).doubleValue();
			double d2 = ((Number) parse(obj2)).doubleValue();
			if (Double.isInfinite(d1)) {
				return d1;
			} else if (Double.isInfinite(d2)) {
				if (d2 == Double.NEGATIVE_INFINITY) {
					return Double.POSITIVE_INFINITY;
				} else {
					return Double.NEGATIVE_INFINITY;
				}
			} else {
				double objd = d1 - d2;
				if (Double.isInfinite(objd)) {
					return next().sub(obj1, obj2);
				} else if (objd == (d2 * (-1)) && d1 != 0) {
					return next().sub(obj1, obj2);
				} else if (objd == d1 && d2 != 0) {
					return next().sub(obj1, obj2);
				} else {
					return objd;
				}
			}
		}

		public Object mlt(Object obj1, Object obj2) {
			double d1 = ((Number) parse(obj1)).doubleValue();
			double d2 = ((Number) parse(obj2)).doubleValue();
			if (Double.isInfinite(d1)) {
				return d1;
			} else if (Double.isInfinite(d2)) {
				return d2;
			} else {
				double obj = d1 * d2;
				// Example: 1e200 * 1e200 overflows double, so bd returns the exact 1E+400; 1e-200
				// * 1e-200 underflows to 0 and takes the same path.
				if (Double.isInfinite(obj)) {
					return next().mlt(obj1, obj2);
				} else if (obj == 0 && d1 != 0 && d2 != 0) {
					return next().mlt(obj1, obj2);
				} else
					return obj;
			}
		}

		public Object div(Object obj1, Object obj2) {
			double d1 = ((Number) parse(obj1)).doubleValue();
			double d2 = ((Number) parse(obj2)).doubleValue();
			if (Double.isInfinite(d1)) {
				return d1;
			} else if (Double.isInfinite(d2)) {
				return 0.0d;
			} else {
				double obj = d1 / d2;
				// The d2 != 0 guard keeps division by zero in double, so 1/0 returns Infinity and
				// 0/0 NaN instead of reaching bd.
				if (Double.isInfinite(obj) && d2 != 0) {
					return next().div(obj1, obj2);
				} else if (obj == 0 && d1 != 0 && d2 != 0) {
					return next().div(obj1, obj2);
				} else
					return obj;
			}
		}

		public Object mod(Object obj1, Object obj2) {
			String num1 = obj1.toString();
			String num2 = obj2.toString();
			// The remainder is exact, and d's value() then returns a Double when double bounds
			// admit it, else the BigDecimal.
			return value((new BigDecimal(num1)).remainder(new BigDecimal(num2)));
		}

		// Both sides are compared after conversion to double, so inputs rounding to the same
		// double are equal in eq.
		public boolean lth(Object obj1, Object obj2) {
			double d1 = ((Number) parse(obj1)).doubleValue();
			double d2 = ((Number) parse(obj2)).doubleValue();
			return d1 < d2;
		}

		public boolean eq(Object obj1, Object obj2) {
			double d1 = ((Number) parse(obj1)).doubleValue();
			double d2 = ((Number) parse(obj2)).doubleValue();
			return d1 == d2;
		}

	},
	f(Utils.newSet(Arrays.asList(Float.class, Float.TYPE, Float[].class, float[].class)), 1) {

		Number convert(BigDecimal bd) {
			return bd.floatValue();
		}

		@Override
		BigDecimal getMin() {
			return FLT_MIN;
		}

		@Override
		BigDecimal getMax() {
			return FLT_MAX;
		}

		@Override
		BigDecimal getMinFP() {
			return FLT_MIN_FRC_P;
		}

		@Override
		BigDecimal getMaxFN() {
			return FLT_MIN_FRC_N;
		}

		// Float fallbacks go to d, which may go on to bd, so a float operation can return a Double
		// or a BigDecimal.
		Fraction next() {
			return d;
		}

		public Object parse(Object obj) {

			if (obj == null) {
				return super.parse(obj);
			} else if ("Infinity".equalsIgnoreCase(obj.toString())) {
				return Float.POSITIVE_INFINITY;
			} else if ("-Infinity".equalsIgnoreCase(obj.toString())) {
				return Float.NEGATIVE_INFINITY;
			} else if ("Nan".equalsIgnoreCase(obj.toString())) {
				return Float.NaN;
			} else if (types.contains(obj.getClass())) {
				return obj;
			} else {
				return super.parse(obj);
			}
		}

		public Object add(Object obj1, Object obj2) {
			float f1 = ((Number) parse(obj1)).floatValue();
			float f2 = ((Number) parse(obj2)).floatValue();
			if (Float.isInfinite(f1)) {
				return f1;
			} else if (Float.isInfinite(f2)) {
				return f2;
			} else {
				float obj = f1 + f2;
				// Example: 3e38f + 3e38f overflows float, so d.add receives the original operands
				// and returns 6.0E38 as a Double.
				if (Float.isInfinite(obj)) {
					return next().add(obj1, obj2);
				} else if (obj == f2 && f1 != 0) {
					return next().add(obj1, obj2);
				} else if (obj == f1 && f2 != 0) {
					return next().add(obj1, obj2);
				} else
					return parse(obj);
			}
		}

		public Object sub(Object obj1, Object obj2) {
			float f1 = ((Number) parse(obj1)).floatValue();
			float f2 = ((Number) parse(obj2)).floatValue();
			if (Float.isInfinite(f1)) {
				return f1;
			} else if (Float.isInfinite(f2)) {
				if (f2 == Float.NEGATIVE_INFINITY) {
					return Float.POSITIVE_INFINITY;
				} else {
					return Float.NEGATIVE_INFINITY;
				}
			} else {
				float obj = f1 - f2;
				if (Float.isInfinite(obj)) {
					return next().sub(obj1, obj2);
				} else if (obj == (f2 * (-1)) && f1 != 0) {
					return next().sub(obj1, obj2);
				} else if (obj == f1 && f2 != 0) {
					return next().sub(obj1, obj2);
				} else {
					return parse(obj);
				}
			}
		}

		public Object mlt(Object obj1, Object obj2) {
			float f1 = ((Number) parse(obj1)).floatValue();
			float f2 = ((Number) parse(obj2)).floatValue();
			if (Float.isInfinite(f1)) {
				return f1;
			} else if (Float.isInfinite(f2)) {
				return f2;
			} else {
				float obj = f1 * f2;
				if (Float.isInfinite(obj)) {
					return next().mlt(obj1, obj2);
				} else if (obj == 0 && f1 != 0 && f2 != 0) {
					return next().mlt(obj1, obj2);
				} else
					return parse(obj);
			}
		}

		public Object div(Object obj1, Object obj2) {
			float f1 = ((Number) parse(obj1)).floatValue();
			float f2 = ((Number) parse(obj2)).floatValue();
			if (Float.isInfinite(f1)) {
				return f1;
			} else if (Float.isInfinite(f2)) {
				return 0.0f;
			} else {
				float obj = f1 / f2;
				if (Float.isInfinite(obj) && f2 != 0) {
					return next().div(obj1, obj2);
				} else if (obj == 0 && f1 != 0 && f2 != 0) {
					return next().div(obj1, obj2);
				} else
					return parse(obj);
			}
		}

		public Object mod(Object obj1, Object obj2) {
			// The exact remainder is narrowed by f's value(), giving a Float when float bounds
			// admit it, otherwise a Double or BigDecimal.
			return value((new BigDecimal(obj1.toString())).remainder(new BigDecimal(obj2.toString())));
		}

		public boolean lth(Object obj1, Object obj2) {
			float f1 = ((Number) parse(obj1)).floatValue();
			float f2 = ((Number) parse(obj2)).floatValue();
			return f1 < f2;
		}

		// Float precision decides: 0.1 and 0.1000000001 round to the same float and are equal
		// here.
		public boolean eq(Object obj1, Object obj2) {
			float f1 = ((Number) parse(obj1)).floatValue();
			float f2 = ((Number) parse(obj2)).floatValue();
			return f1 == f2;
		}
	};

	/**
	 * Case-insensitive lookup; null or any other name falls back to f.
	 */
	public static Fraction get(String klassName) {
		if ("float".equalsIgnoreCase(klassName)) {
			return f;
		} else if ("double".equalsIgnoreCase(klassName)) {
			return d;
		} else if ("bigdecimal".equalsIgnoreCase(klassName)) {
			return bd;
		} else {
			return f;
		}
	}

	/**
	 * Bounds are built from the printed decimal, e.g. 3.4028235E38, not the exact binary value;
	 * FLT_MIN is the most negative finite float, and FLT_MIN_FRC_P/N are plus and minus the
	 * smallest positive float, 1.4E-45.
	 */
	static final BigDecimal FLT_MAX = new BigDecimal(String
			.valueOf(Float.MAX_VALUE));
	static final BigDecimal FLT_MIN = (new BigDecimal(String
			.valueOf(Float.MAX_VALUE))).multiply(new BigDecimal("-1"));
	static final BigDecimal FLT_MIN_FRC_P = new BigDecimal(String
			.valueOf(Float.MIN_VALUE));
	static final BigDecimal FLT_MIN_FRC_N = (new BigDecimal(String
			.valueOf(Float.MIN_VALUE)))
			.multiply(new BigDecimal("-1"));

	static final BigDecimal DBL_MAX = new BigDecimal(String
			.valueOf(Double.MAX_VALUE));
	static final BigDecimal DBL_MIN = (new BigDecimal(String
			.valueOf(Double.MAX_VALUE))).multiply(new BigDecimal("-1"));
	static final BigDecimal DBL_MIN_FRC_P = new BigDecimal(String
			.valueOf(Double.MIN_VALUE));
	static final BigDecimal DBL_MIN_FRC_N = (new BigDecimal(String
			.valueOf(Double.MIN_VALUE)))
			.multiply(new BigDecimal("-1"));

	final Set<Class<?>> types;
	/**
	 * Returned by getPrecedence: f 1, d 2, bd 3, rising along the chain.
	 */
	final int precedence;

	Fraction(Set<Class<?>> types, int precedence) {
		this.types = types;
		this.precedence = precedence;
	}

	Number convert(BigDecimal bd) {
		return bd.doubleValue();
	}

	@Override
	public int getPrecedence() {
		return precedence;
	}

	BigDecimal getMin() {
		return DBL_MIN;
	}

	BigDecimal getMax() {
		return DBL_MAX;
	}

	BigDecimal getMinFP() {
		return DBL_MIN_FRC_P;
	}

	BigDecimal getMaxFN() {
		return DBL_MIN_FRC_N;
	}

	/**
	 * Accepts zero or any value from getMin() to getMax() inclusive; the -1 and 1 tests rely on
	 * BigDecimal.compareTo returning only -1, 0 or 1.
	 */
	boolean realValueInRange(BigDecimal bd) {
		if (bd.compareTo(BigDecimal.ZERO) == 0) {
			return true;
		} else {
			int compareToMin = getMin().compareTo(bd);
			int compareToMax = getMax().compareTo(bd);
			if (compareToMin == 0 || compareToMax == 0) {
				return true;
			} else if (compareToMin == -1 && compareToMax == 1) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Rejects only a nonzero value strictly between getMaxFN() and getMinFP(), that is too small
	 * in magnitude: for f, 1E-50 is rejected while 0.5 and 2E-45 pass.
	 */
	boolean fractionInRange(BigDecimal bd) {
		if (bd.compareTo(BigDecimal.ZERO) == 0) {
			return true;
		} else {
			int compareToMax = getMinFP().compareTo(bd);
			int compareToMin = getMaxFN().compareTo(bd);
			if (compareToMin == 0 || compareToMax == 0) {
				return true;
			} else if (compareToMin == -1 && compareToMax == 1) {
				return false;
			} else {
				return true;
			}
		}
	}

	public Number valueObj(Object bd) {
		return value(new BigDecimal(bd.toString()));
	}

	/**
	 * Example: f.value(1E40) finds the integer part above 3.4028235E38, moves to d, whose bounds
	 * admit it, and returns a Double 1.0E40; f.value(1E-50) also becomes a Double because its
	 * fraction is too small for float.
	 */
	public Number value(BigDecimal bd) {
		Fraction n = this;
		Fraction nn = null;
		boolean realValueInRange = false;
		boolean fractionInRange = false;

		// toBigInteger truncates toward zero and the remainder keeps the sign, so -2.50 splits
		// into -2 and -0.5.
		BigDecimal rv = new BigDecimal(bd.toBigInteger());
		BigDecimal fr = bd.remainder(BigDecimal.ONE).stripTrailingZeros();

		// walk towards wider types until both the integer and fraction parts fit
		while ((nn = n.next()) != null) {
			realValueInRange = n.realValueInRange(rv);
			fractionInRange = n.fractionInRange(fr);
			if (realValueInRange && fractionInRange) {
				return n.convert(bd);
			}
			n = nn;
		}
		// Reached when no constant before bd accepts the value, so the BigDecimal is returned as
		// given.
		return bd;
	}

	Fraction next() {
		return bd;
	}

	/**
	 * null and the string "null" map to 0 or null depending on Utils.NULLASZERO; a non-numeric
	 * string makes the BigDecimal constructor throw NumberFormatException.
	 */
	public Object parse(Object obj) {
		if (obj == null) {
			return Utils.NULLASZERO ? 0 : null;
		} else if ("Infinity".equalsIgnoreCase(obj.toString())) {
			return Double.POSITIVE_INFINITY;
		} else if ("-Infinity".equalsIgnoreCase(obj.toString())) {
			return Double.NEGATIVE_INFINITY;
		} else if ("Nan".equalsIgnoreCase(obj.toString())) {
			return Double.NaN;
		} else if (types.contains(obj.getClass())) {
			return obj;
		} else if (CharSequence.class.isAssignableFrom(obj.getClass()) && "null".equalsIgnoreCase(obj.toString())) {
			return Utils.NULLASZERO ? 0 : null;
		} else {
			return convert(new BigDecimal(obj.toString()));
		}
	}

	/**
	 * The exponent is truncated by intValue, so 2 to the 2.9 is computed as 4; a negative exponent
	 * makes BigDecimal.pow throw ArithmeticException, and the result goes through this constant's
	 * parse.
	 */
	public Object pow(Object obj1, Object obj2) {
		return parse(new BigDecimal(obj1.toString())
				.pow(new BigDecimal(obj2.toString()).intValue()));
	}

	@Override
	public boolean isFraction() {
		return true;
	}

}
