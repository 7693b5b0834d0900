/*
 * Comparison operators for filter conditions. Each constant holds its textual symbol and an inExp
 * flag, and compares a left value with a right value. The shared eval compares two Numbers as
 * doubles and two Booleans by value. It decides any other pair with b.equals(a), so operand order
 * matters only in that last step. The ordering operators override eval with the same three steps,
 * while NEQ, NNULL and MATCHMAP first handle null operands and then defer to EQ or Ason.match.
 */
package org.brivefen.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

enum Condition {
  /**
   * Uses the shared eval unchanged, so it behaves exactly like EQ and differs only in symbol.
   */
  EEQ("===", true),

  EQ("==", true),
  LTHE("<=", true) {

    @SuppressWarnings("rawtypes")
    @Override
    boolean eval(Object a, Object b) {

      // Mixed numeric types compare as doubles, e.g. Integer 3 against Double 3.5 gives 3.0 <=
      // 3.5, true.
      if (a != null && Number.class.isAssignableFrom(a.getClass()) && b != null
          && Number.class.isAssignableFrom(b.getClass()))
        return ((Number) a).doubleValue() <= ((Number) b).doubleValue();

      // Boolean.compareTo orders false before true, so false <= true holds.
      if (a != null && Boolean.class.isAssignableFrom(a.getClass()) && b != null
          && Boolean.class.isAssignableFrom(b.getClass()))
        return ((Boolean) a).compareTo((Boolean) b) <= 0;

      // Any other pair comes down to equality. There is no identity check here, unlike the shared
      // eval, so two nulls give false.
      if (b != null)
        return b.equals(a);

      return false;
    }

  },
  GTHE(">=", true) {

    @SuppressWarnings("rawtypes")
    @Override
    boolean eval(Object a, Object b) {
      if (a != null && Number.class.isAssignableFrom(a.getClass()) && b != null
          && Number.class.isAssignableFrom(b.getClass()))
        return ((Number) a).doubleValue() >= ((Number) b).doubleValue();

      if (a != null && Boolean.class.isAssignableFrom(a.getClass()) && b != null
          && Boolean.class.isAssignableFrom(b.getClass()))
        return ((Boolean) a).compareTo((Boolean) b) >= 0;

      if (b != null)
        return b.equals(a);

      return false;
    }

  },
  /**
   * Same steps as LTHE with a strict comparison; non-numeric, non-boolean operands still reach the
   * equality step.
   */
  LTH("<", true) {

    @SuppressWarnings("rawtypes")
    @Override
    boolean eval(Object a, Object b) {

      if (a != null && Number.class.isAssignableFrom(a.getClass()) && b != null
          && Number.class.isAssignableFrom(b.getClass()))
        return ((Number) a).doubleValue() < ((Number) b).doubleValue();

      if (a != null && Boolean.class.isAssignableFrom(a.getClass()) && b != null
          && Boolean.class.isAssignableFrom(b.getClass()))
        return ((Boolean) a).compareTo((Boolean) b) < 0;

      if (b != null)
        return b.equals(a);

      return false;
    }

  },
  GTH(">", true) {

    @SuppressWarnings("rawtypes")
    @Override
    boolean eval(Object a, Object b) {
      if (a != null && Number.class.isAssignableFrom(a.getClass()) && b != null
          && Number.class.isAssignableFrom(b.getClass()))
        return ((Number) a).doubleValue() > ((Number) b).doubleValue();

      if (a != null && Boolean.class.isAssignableFrom(a.getClass()) && b != null
          && Boolean.class.isAssignableFrom(b.getClass()))
        return ((Boolean) a).compareTo((Boolean) b) > 0;

      if (b != null)
        return b.equals(a);

      return false;
    }

  },
  /**
   * Exactly one null operand counts as different. Two nulls reach EQ, whose identity check treats
   * them as equal, so the result is false.
   */
  NEQ("!=", true) {

    @Override
    boolean eval(Object a, Object b) {
      if (a == null && b != null)
        return true;
      if (a != null && b == null)
        return true;
      return !(Condition.EQ.eval(a, b));
    }

  },
  NNULL("!", true) {
    @Override
    boolean eval(Object a, Object b) {

      // If a is null and b is not, the result is true. If a is set and b is null, the result is
      // true unless a is an empty collection, map or array, so an empty container counts as
      // null.
      if (a == null && b != null)
        return true;
      else if (a != null && b == null) {
        if (a instanceof Collection && NullCheck.isNullOrEmpty((Collection) a))
          return false;
        if (a instanceof Map && NullCheck.isNullOrEmpty((Map) a))
          return false;
        if (a.getClass().isArray() && Array.getLength(a) == 0)
          return false;
        return true;
      } else if (a != null && b != null) {
        // For two collections, two arrays or two maps, one empty and one non-empty counts as
        // different whatever the content; all other pairs, including two empty ones, go to the EQ
        // negation.
        if (b instanceof Collection && (a instanceof Collection && NullCheck.isNullOrEmpty((Collection) b)
            && !NullCheck.isNullOrEmpty((Collection) a)))
          return true;
        if (b instanceof Collection && (a instanceof Collection && !NullCheck.isNullOrEmpty((Collection) b)
            && NullCheck.isNullOrEmpty((Collection) a)))
          return true;
        if (b.getClass().isArray() && (a.getClass().isArray() && Array.getLength(b) == 0
            && Array.getLength(a) != 0))
          return true;
        if (b.getClass().isArray() && (a.getClass().isArray() && Array.getLength(b) != 0
            && Array.getLength(a) == 0))
          return true;
        if (b instanceof Map && (a instanceof Map && NullCheck.isNullOrEmpty((Map) b)
            && !NullCheck.isNullOrEmpty((Map) a)))
          return true;
        if (b instanceof Map && (a instanceof Map && !NullCheck.isNullOrEmpty((Map) b)
            && NullCheck.isNullOrEmpty((Map) a)))
          return true;
      }

      // Two nulls end up here and give false, because EQ treats identical references as equal.
      return !(Condition.EQ.eval(a, b));
    }
  },
  /**
   * The only constant with inExp false. Exactly one null operand gives true; otherwise both
   * operands are cast to Map, so a non-map value raises ClassCastException before Ason.match runs.
   */
  MATCHMAP("MM", false) {

    @Override
    boolean eval(Object a, Object b) {

      if (a == null && b != null)
        return true;
      if (a != null && b == null)
        return true;

      return Ason.match((Map) a, (Map) b);
    }

  };
  /**
   * Textual form of the operator, e.g. "<=" for LTHE.
   */
  final String symbol;
  final boolean inExp;

  Condition(String symbol, boolean inExp) {
    this.symbol = symbol;
    this.inExp = inExp;
  }

  @SuppressWarnings("rawtypes")
  boolean eval(Object a, Object b) {
    // Covers two nulls and a value compared with itself; NEQ and NNULL rely on this to return
    // false for two nulls.
    if (a == b)
      return true;

    if (a != null && Number.class.isAssignableFrom(a.getClass()) && b != null
        && Number.class.isAssignableFrom(b.getClass()))
      return ((Number) a).doubleValue() == ((Number) b).doubleValue();

    if (a != null && Boolean.class.isAssignableFrom(a.getClass()) && b != null
        && Boolean.class.isAssignableFrom(b.getClass()))
      return ((Boolean) a).booleanValue() == ((Boolean) b).booleanValue();

    if (b != null)
      return b.equals(a);

    return false;
  }
}
