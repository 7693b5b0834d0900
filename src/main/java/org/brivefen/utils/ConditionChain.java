/*
 * A singly linked list of condition expressions joined by AND or OR. Each link's join connects it
 * to the following link, and apply checks the whole list against one reference object.
 */
package org.brivefen.utils;

final class ConditionChain {
  final ConditionExpression cond;
  final ConditionOperators join;
  ConditionChain next = null;

  ConditionChain(ConditionExpression cond, ConditionOperators join) {
    this.cond = cond;
    this.join = join;
  }

  boolean apply(Object ref) throws InvalidJsonPathException {
    if (next == null)
      return cond.eval(ref);

    ConditionChain link = this;
    ConditionOperators join = link.join;
    boolean result = link.cond.eval(ref);

    // Runs strictly left to right with no precedence and stops at the first decisive join: if A is
    // false, A && B || C returns false without evaluating B or C.
    while ((link = link.next) != null) {
      if (result && join == ConditionOperators.OR)
        return true;
      if (!result && join == ConditionOperators.AND)
        return false;
      result = link.cond.eval(ref);
      join = link.join;
    }

    return result;
  }

  @Override
  public String toString() {
    return cond + " " + join;
  }
}
