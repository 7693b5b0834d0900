/*
 * An operand of a filter condition, optionally linked to further operands by arithmetic joins.
 * parse builds one from text, and eval either resolves a single operand through its ExpressionType
 * or folds the linked chain.
 */
package org.brivefen.utils;

final class Expression {
  final Object exp;
  final ExpressionType type;
  ArithmaticOperators join;
  Expression next;

  Expression(Object exp, ExpressionType type) {
    this.exp = exp;
    this.type = type;
  }

  Object innerEval(Object ref) throws InvalidJsonPathException {
    return type.eval(this, ref);
  }

  Object eval(Object ref) throws InvalidJsonPathException {
    if (next == null)
      return innerEval(ref);

    // folds the chain left to right, each link applying its own operator
    Expression link = this;
    Expression lval = link;
    for (; link.next != null; link = link.next) {
      // The operator between two links is the one stored on the right-hand link.
      lval = link.next.join.eval(lval, link.next, ref);
    }
    // A chained result returns the folded expression's raw exp without resolving it again by type.
    return lval.exp;
  }

  /**
   * Returns the new link, so a chain can be built by calling setNext on each returned link in
   * turn.
   */
  Expression setNext(Expression e) {
    this.next = e;
    return next;
  }

  @Override
  public String toString() {
    return "" + exp;
  }

  /**
   * The KEY and VALUE forms must be tested before the general "@." prefix, which would also match
   * them. e must be non-empty, because charAt(0) is read first.
   */
  static Expression parse(String e, ExpressionType eType, boolean parseAllowed) throws InvalidJsonPathException {
    if ((e.charAt(0) == '\'' && e.charAt(e.length() - 1) == '\'')
        || (e.charAt(0) == '\"' && e.charAt(e.length() - 1) == '\"'))
      return new Expression(e.substring(1, e.length() - 1), ExpressionType.VAL);

    // The substring skips one character after the parenthesis and one before the closing one, e.g.
    // "@.key('name')" yields name.
    if (e.toUpperCase().startsWith("@.KEY(") && e.endsWith(")"))
      return new Expression(e.substring(7, e.length() - 2), ExpressionType.TKN);

    if (e.toUpperCase().startsWith("@.VALUE(") && e.endsWith(")"))
      return new Expression(e.substring(9, e.length() - 2), ExpressionType.FNC);
    if (e.toUpperCase().startsWith("@."))
      return AsonUtils.parseExp(e, ExpressionType.TKN);
    
    // Text that is not a number falls through to the catch, where parseAllowed decides whether it
    // is parsed with eType or kept raw.
    try {
      return new Expression(AsonUtils.getNum(e, (e.indexOf(".") != -1)), ExpressionType.VAL);
    } catch (NumberFormatException ignore) {

      System.err.println(Utils.stackTraceToString(ignore));
      if (parseAllowed)
        return AsonUtils.parseExp(e, eType);
      else
        return new Expression(e, eType);
    }

  }
}
