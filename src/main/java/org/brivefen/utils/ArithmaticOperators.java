/*
 * Combines two evaluated path operands: eval evaluates both against the same object and wraps the
 * joined result as a value Expression. join settles nulls and picks numeric or text joining, and
 * each constant supplies the numeric step (doubles are added, and SUB subtracts them).
 */
package org.brivefen.utils;

enum ArithmaticOperators {

  ADD('+'), SUB('-') {
    @Override
    Object joinNumbers(Object eval1, Object eval2) {
      return AsonUtils.getNumber(eval1).doubleValue() - AsonUtils.getNumber(eval2).doubleValue();
    }
  };
  final char opr;

  private ArithmaticOperators(char opr) {
    this.opr = opr;
  }

  Expression eval(Expression e1, Expression e2, Object obj) throws InvalidJsonPathException {
    return new Expression(join(e1.innerEval(obj), e2.innerEval(obj)), ExpressionType.VAL);
  }

  /**
   * A null side yields the other side. If either side is a Number, both are read as numbers. Two
   * non-numbers are concatenated as text. E.g. join(2, "3") on ADD parses "3" and gives 5.0.
   */
  Object join(Object eval1, Object eval2) {
    if(eval1 == null && eval2 == null) {
      return null;
    } else if(eval1 == null && eval2 != null) {
      return eval2;
    } else if(eval1 != null && eval2 == null) {
      return eval1;
    } else if((eval1 instanceof Number) || (eval2 instanceof Number)) {
      return joinNumbers(eval1, eval2);
    } else {
      return eval1.toString() + eval2.toString();
    }
  }

  Object joinNumbers(Object eval1, Object eval2) {
    return AsonUtils.getNumber(eval1).doubleValue() + AsonUtils.getNumber(eval2).doubleValue();
  }
}
