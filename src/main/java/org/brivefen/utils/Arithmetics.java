/*
 * Declares binary operations and comparisons on untyped operands for an implementation to supply,
 * plus a precedence and a fraction flag.
 */
package org.brivefen.utils;

public interface Arithmetics {
	
	Object add(Object obj1, Object obj2);
	
	Object sub(Object obj1, Object obj2);
	
	Object mlt(Object obj1, Object obj2);
	
	Object div(Object obj1, Object obj2);
	
	Object mod(Object obj1, Object obj2);
	
	Object pow(Object obj1, Object obj2);
	
	/**
	 * Built from lth and eq, so an implementation must supply only those two comparisons; gth
	 * swaps the operands of lth.
	 */
	default boolean lthe (Object obj1, Object obj2) {
		return lth(obj1, obj2) || eq(obj1, obj2);
	}
	
	boolean lth (Object obj1, Object obj2);
	
	default boolean gthe (Object obj1, Object obj2) {
		return gth(obj1, obj2) || eq(obj1, obj2);
	}
	
	default boolean gth (Object obj1, Object obj2) {
		return lth(obj2, obj1);
	}
	
	boolean eq (Object obj1, Object obj2);
	
	int getPrecedence();
	
	boolean isFraction();
}
