/*
 * Joins that link ConditionChain entries, each with its textual symbol.
 */
package org.brivefen.utils;

enum ConditionOperators {
  AND("&&"), OR("||");

  final String opr;

  ConditionOperators(String opr) {
    this.opr = opr;
  }
}
