/*
 * Decides how an Expression resolves against a reference object. VAL returns the literal, TKN
 * looks its text up as a path through Ason.getJsonInternal, FNC returns the reference map only if
 * it contains the literal as a value, and PASS returns the reference itself.
 */
package org.brivefen.utils;

import java.util.Map;

enum ExpressionType {
  VAL, TKN {
    @Override
    Object eval(Expression exp, Object ref) throws InvalidJsonPathException {
      return Ason.getJsonInternal(ref, exp.exp.toString(), null);
    }
  },
  FNC {
    @Override
    Object eval(Expression exp, Object ref) {
      if (ref == null || !(ref instanceof Map))
        return null;
      boolean contains = ((Map) ref).containsValue(exp.exp);
      return contains ? ref : null;
    }
  },
  PASS {
    @Override
    Object eval(Expression exp, Object ref) {
      return ref;
    }
  };

  Object eval(Expression exp, Object ref) throws InvalidJsonPathException {
    return exp.exp;
  }
}
