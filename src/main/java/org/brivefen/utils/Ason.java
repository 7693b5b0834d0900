package org.brivefen.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The library's JSON entry: parses text, queries it with JSONPath, sets values at a path and writes
 * it back as text.
 */
public final class Ason {

	static final char ESC_CHT = '\\';
	static final char STAR_CHT = '*';
	static final char FRWD_CHT = '/';
	static final char CR_CHT = '\r';
	static final char EOL_CHT = '\n';
	static final char CMA_CHT = ',';
	static final char SEP_CHT = ':';
	static final char OPEN_CHAIN_BRKT = '{';
	static final char CLOSE_CHAIN_BRKT = '}';
	static final char OPEN_BLOCK_BRKT = '[';
	static final char CLOSE_BLOCK_BRKT = ']';

	/**
	 * Results are read-only views when set.
	 */
	static boolean JSON_UNMOD = Boolean.parseBoolean(Env.getEnv("ason.unmod", "false"));

	/**
	 * A one-element result comes back as the element when set.
	 */
	static boolean JSON_RETSINGLE = Boolean.parseBoolean(Env.getEnv("ason.retsingle", "false"));

	static final ClassLoader CLASS_LOADER = Utils.CLASS_LOADER;
	static final Class<?>[] INTERFACES_MAPS = Utils.INTERFACES_MAPS;
	static final Class<?>[] INTERFACES_LISTS = Utils.INTERFACES_LISTS;
	static final Class<?>[] INTERFACES_SETS = Utils.INTERFACES_SETS;
	static final Class<?>[] INTERFACES_ITERATORS = Utils.INTERFACES_ITERATORS;
	static final Class<?>[] INTERFACES_MAP_ENTRIES = Utils.INTERFACES_MAP_ENTRIES;

	/**
	 * Custom functions a user registers; every path token is offered to each of them.
	 */
	public static final Collection<AsonCustomFunction> ASON_CUSTOM_FNS = Utils.newConcurrentArrList();

	/**
	 * Set on a thread while toJson writes there.
	 */
	private static final ThreadLocal<Boolean> TO_JSON = Utils.newThreadLocal();

	/**
	 * The character that opens and closes strings for the walker; the no-argument constructor uses
	 * a double quote.
	 */
	final char quote;
	final boolean lenient;

	public Ason() {
		this('"', false);
	}

	/**
	 * Lenient parsing accepts a missing value after a colon or a comma, as in {"a":} and [1,].
	 */
	public Ason(char quote, boolean lenient) {
		this.quote = quote;
		this.lenient = lenient;
	}

	public Object fromJson(String json) {
		JsonWalker walker = new JsonWalker(quote, lenient);
		// A null json throws NullPointerException here, before any parsing.
		for(char ch : json.toCharArray()) {
			walker.nextChar(ch);
		}
		// No object or array at all, or one left open, is as invalid as the walker's own cases.
		if(walker.root == null || !walker.stack.isEmpty()) {
			throw new IllegalArgumentException("Invalid json!");
		}
		Object root = walker.root.get(walker.ref);
		// References such as "$.a" resolve against this document.
		walker.ref.root = root;
		return root;
	}

	public static Object getJson(Object json, String path) throws InvalidJsonPathException {
		return getJsonInternal(json, path, null);
	}

	/**
	 * ref is the reference ProxyAsonInvoker just recorded, or null; it leaves the thread's record
	 * when the lookup ends, so only unfinished lookups count towards the cycle check.
	 */
	static Object getJsonInternal(Object json, String path, String ref) throws InvalidJsonPathException {
		try {
			return JsonPath.parse(path).get(json, true);
		} finally {
			// lastIndexOf takes the most recent record of ref, so nested lookups of the same
			// reference each remove only their own entry.
			List<String> lst = ProxyAsonInvoker.tl.get();
			int i = ref == null || lst == null ? -1 : lst.lastIndexOf(ref);
			if(i >= 0) {
				lst.remove(i);
			}
		}
	}

	/**
	 * Sets value at path, making the maps and lists the path names where they are missing.
	 */
	public static void setJson(Object json, String path, Object value) throws InvalidJsonPathException {
		JsonPath jsonPath = JsonPath.parse(path);
		// reset runs even when the walk or the overwrite throws.
		try {
			jsonPath.get(json, false);
			AsonUtils.overwrite(jsonPath.getTail(), value);
		} finally {
			jsonPath.reset();
		}
	}

	/**
	 * Strings are written between quotes as they are held, and a constant as its original text,
	 * such as 0x1F or NaN.
	 */
	public static String toJson(Object obj) {
		// Only the outermost call sets and removes the flag, so the recursive calls for nested
		// values do not clear it while the outer one is still writing.
		boolean outer = !isToJson();
		if(outer) {
			TO_JSON.set(Boolean.TRUE);
		}
		try {
			// Null is written as null, and a constant through its own toString.
			if(obj == null || obj instanceof AsonConstant || obj instanceof Number || obj instanceof Boolean) {
				return String.valueOf(obj);
			} else if(obj instanceof Map) {
				StringBuilder b = new StringBuilder().append(OPEN_CHAIN_BRKT);
				for(Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
					// A length over 1 means an entry follows the opening brace, so a comma goes
					// before every entry but the first.
					if(b.length() > 1) {
						b.append(CMA_CHT);
					}
					b.append('"').append(e.getKey()).append('"').append(SEP_CHT).append(toJson(e.getValue()));
				}
				return b.append(CLOSE_CHAIN_BRKT).toString();
			} else if(obj instanceof Collection || obj.getClass().isArray()) {
				// A collection is copied to an array so that one loop serves both; Array.get boxes
				// the elements of primitive arrays.
				Object arr = obj instanceof Collection ? ((Collection<?>) obj).toArray() : obj;
				StringBuilder b = new StringBuilder().append(OPEN_BLOCK_BRKT);
				for(int i = 0; i < Array.getLength(arr); i++) {
					if(i > 0) {
						b.append(CMA_CHT);
					}
					b.append(toJson(Array.get(arr, i)));
				}
				return b.append(CLOSE_BLOCK_BRKT).toString();
			}
			// Anything else, strings included, is written as its toString between quotes.
			return "\"" + obj + "\"";
		} finally {
			if(outer) {
				TO_JSON.remove();
			}
		}
	}

	/**
	 * True only while toJson runs on the calling thread; parsed maps then hand back their constants.
	 */
	static boolean isToJson() {
		return TO_JSON.get() != null;
	}

	/**
	 * Every key of pattern is in target with a value equal by Condition.EQ, nested maps matched the
	 * same way.
	 */
	static boolean match(Map<?, ?> pattern, Map<?, ?> target) {
		for(Map.Entry<?, ?> e : pattern.entrySet()) {
			// containsKey below tells an absent key from one mapped to null: {"a":null} matches
			// {"a":null} but not {}. An empty pattern matches every target.
			Object value = target.get(e.getKey());
			if(!target.containsKey(e.getKey())) {
				return false;
			} else if(e.getValue() instanceof Map && value instanceof Map) {
				if(!match((Map<?, ?>) e.getValue(), (Map<?, ?>) value)) {
					return false;
				}
			} else if(!Condition.EQ.eval(e.getValue(), value)) {
				return false;
			}
		}
		return true;
	}
}
