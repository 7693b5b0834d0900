/*
 * Represents a compiled path expression as a doubly linked list of nodes, one per path segment.
 * Evaluation walks the list from the head, and each node's interpreter stores its result in ref,
 * where the next node reads it through prev. Parsed paths are cached per thread by their text, so
 * the same nodes are reused across calls and their ref fields are overwritten on each evaluation.
 */
package org.brivefen.utils;

import java.util.Collection;
import java.util.Map;

final class JsonPath {
	JsonPath next;
	JsonPath prev;
	String token;
	String metadata;
	boolean isListOpr = false;
	boolean isPureToken = false;
	Object ref = null;
	AsonCustomFunction acf = null;
	ConditionChain cc = null;
	JsonArrayFunctions fc = null;
	JPathInterpreter intr = JPathInterpreter.EVAL;

	JsonPath(String token, String metadata) {
		this.metadata = metadata;
		// A segment written as ['name'] is unwrapped, so ['a.b'] becomes a.b; the brackets stay
		// unless both ends match.
		final boolean startsWith = token.startsWith("['");
		final boolean endsWith = token.endsWith("']");
		if(startsWith && endsWith)
			this.token = token.substring(2, token.length() - 2);
		else
			this.token = token;
	}
	JsonPath(String token, String metadata, JsonPath prev) {
		this(token, metadata);
		this.prev = prev;
	}
	JsonPath addNext(String ntoken, String nmetadata) {
		next = new JsonPath(ntoken, nmetadata, this);
		return next;
	}
	boolean isPureToken() {
		return isPureToken;
	}
	boolean isHead() {
		return prev == null;
	}
	boolean isTail() {
		return next == null;
	}
	JsonPath getHead() {
		JsonPath node = this;
		while(!node.isHead())
			node = node.prev;
		return node;
	}
	JsonPath getTail() {
		JsonPath node = this;
		while(!node.isTail())
			node = node.next;
		return node;
	}
	/**
	 * The result is the tail's ref after every node has run in order; reset clears the refs so
	 * that cached nodes drop this evaluation's objects.
	 */
	Object get(Object root, boolean reset) throws InvalidJsonPathException {
		JsonPath node = this;
		JsonPath last = node;
		do {
			node.set(root);
			last = node;
			node = node.next;
		} while(node != null);
		Object result = last.ref;
		if(reset)
			reset();

		return result;
	}
	void reset() {
		JsonPath node = this;
		do {
			node.ref = null;
			node = node.next;
		} while(node != null);
	}
	/**
	 * A Collection result is copied with toArray and an array is cast to Object[]; no previous
	 * node, a null result or any other value gives null.
	 */
	Object[] getPrevArr() {
		if(prev == null) return null;
		if(prev.ref == null) return null;
		if((prev.ref instanceof Collection))
			return ((Collection) prev.ref).toArray();
		if(prev.ref.getClass().isArray())
			return (Object[]) prev.ref;
		return null;
	}
	void set(Object root) throws InvalidJsonPathException {
		intr.set(root, this);
	}
	static final ThreadLocal<Map<String, JsonPath>> cache = Utils.<Map<String, JsonPath>>newThreadLocal();
	static JsonPath parse(String path) throws InvalidJsonPathException {
        Map<String, JsonPath> map = cache.get();
        if(map == null) {
            map = Utils.<String, JsonPath>newMap();
            cache.set(map);
        }
        JsonPath jsonPath = map.get(path);
        if(jsonPath != null)
            return jsonPath;
		final char[] charArray = path.toCharArray();
		final JsonPathParser parser = new JsonPathParser();
		// Each character is fed with its neighbours, padded with a space before the first and
		// after the last; in the middle, a '..' pair is passed once with nxt '.', and i++ skips
		// its second dot.
		for(int i = 0; i < charArray.length; i++) {
			if(i == 0) {
				if(charArray.length == 1)
					parser.next(' ', charArray[i], ' ');
				else
					parser.next(' ', charArray[i], charArray[i + 1]);
			} else if(i == charArray.length - 1) {
				parser.next(charArray[i-1], charArray[i], ' ');
			} else if(charArray[i] == '.' && charArray[i+1] == '.') {
				parser.next(charArray[i-1], charArray[i], charArray[i+1]);
				i++;
			} else {
				parser.next(charArray[i-1], charArray[i], charArray[i+1]);
			}
		}
		parser.close();
		map.put(path, parser.head);
		return parser.head;
	}
}
