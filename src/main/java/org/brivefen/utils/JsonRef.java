/*
 * Mutable holder for a root object, passed to the proxies built for parsed objects and arrays.
 */
package org.brivefen.utils;

final class JsonRef {
	Object root;
	JsonRef(Object root) {
		this.root = root;
	}
	JsonRef() {
	}
	Object get() {
		return root;
	}
}
