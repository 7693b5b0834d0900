/*
 * Pairs a value with its display text; a null value always maps to the one shared constant whose
 * text is "null".
 */
package org.brivefen.utils;

@FunctionalInterface
public interface AsonConstant {
	AsonConstant NULL_CONSTANT = constant("null", null);
	
	Object value();
	
	/**
	 * Any other value uses its toString() as the text.
	 */
	static AsonConstant constant (Object val) {
		if(val == null) {
			return NULL_CONSTANT;
		}
		
		return constant (val.toString(), val);
	}
	
	static AsonConstant constant (final String text, Object val) {
		return new AsonConstant() {
			
			@Override
			public Object value () {
				return val;
				
			}
			
			@Override
			public String toString () {
				return text;
			}
		};
	}
}
