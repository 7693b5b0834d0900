/*
 * Joins a comparison operator to its left and right expressions. eval always resolves both sides
 * against the same reference before comparing them.
 */
package org.brivefen.utils;

final class ConditionExpression {
  final Condition opr;
  final Expression le, re;

  ConditionExpression(Expression le, Condition opr, Expression re) {
    this.le = le;
    this.re = re;
    this.opr = opr;
  }

  boolean eval(Object ref) throws InvalidJsonPathException {
    return opr.eval(le.eval(ref), re.eval(ref));
  }

  @Override
  public String toString() {
    return le + " " + opr + " " + re;
  }
}
