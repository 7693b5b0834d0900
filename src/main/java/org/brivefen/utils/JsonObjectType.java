/*
 * Turns a finished tokenizer into its value. OBJ and ARR wrap the tokenizer's map or list in a
 * dynamic proxy built with ProxyAsonInvoker and the shared JsonRef, and VAL returns the scalar it
 * already parsed.
 */
package org.brivefen.utils;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

enum JsonObjectType {
	OBJ {
		public Object get(JsonTokenizer tokeniser, JsonRef ref) {
			// When Ason.JSON_UNMOD is set, the proxy is wrapped again as unmodifiable; otherwise
			// the caller gets the bare proxy.
			if(Ason.JSON_UNMOD)
				return Utils.<Object, Object>unmodifiableMap((Map<Object, Object>) Proxy.newProxyInstance(Ason.CLASS_LOADER, Ason.INTERFACES_MAPS, new ProxyAsonInvoker(tokeniser.map, ref)));
			else
				return Proxy.newProxyInstance(Ason.CLASS_LOADER, Ason.INTERFACES_MAPS, new ProxyAsonInvoker(tokeniser.map, ref));
		}
	}, ARR {
		public Object get(JsonTokenizer tokeniser, JsonRef ref) {
			if(Ason.JSON_UNMOD)
				return Utils.<Object>unmodifiableList((List<Object>) Proxy.newProxyInstance(Ason.CLASS_LOADER,
					Ason.INTERFACES_LISTS, new ProxyAsonInvoker(tokeniser.list, ref)));
			else
				return Proxy.newProxyInstance(Ason.CLASS_LOADER,
					Ason.INTERFACES_LISTS, new ProxyAsonInvoker(tokeniser.list, ref));
		}
	}, VAL;
	public Object get(JsonTokenizer tokeniser, JsonRef ref) {
		return tokeniser.obj;
	}
}
