/*
 * Null-or-empty tests for maps, character sequences, collections and arrays; each returns true for
 * null or a size or length of zero.
 */
package org.brivefen.utils;

import java.util.Collection;
import java.util.Map;

public final class NullCheck{
		public static boolean isNullOrEmpty(Map<?,?> v) {
			return null == v || v.size() <= 0;
		}
		public static boolean isNullOrEmpty(CharSequence v) {
			return null == v || v.length() <= 0;
		}
		public static boolean isNullOrEmpty(Collection<?> v) {
			return null == v || v.size() <= 0;
		}
		public static  <T> boolean isNullOrEmpty(T[] v) {
			return null == v || v.length <= 0;
		}
}
