package org.brivefen.utils;

/**
 * Converts a value to the type a parser stands for, as Utils.setValue hands it to a setter.
 */
public interface ObjectParser {
	
	/**
	 * Returns obj converted; each implementation decides how null and unconvertible input behave.
	 */
	Object parse(Object obj);
}
