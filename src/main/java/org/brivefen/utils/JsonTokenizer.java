/*
 * Accumulates one JSON container or value while JsonWalker feeds it characters and events.
 * Characters collect in v. A separator turns v into a key, a comma or closing bracket stores it as
 * a value in the list or map, and a closed child tokenizer is added whole. get then yields a
 * converted list, the proxied map or list, or the scalar.
 */
package org.brivefen.utils;

import java.util.List;
import java.util.Map;

final class JsonTokenizer {
	StringBuilder v = new StringBuilder();
	Object key = null;
	/**
	 * A quotesCount of 2 marks a quoted string. valInSpace is 0 before a value, 1 once the value
	 * starts, and 2 once whitespace follows it.
	 */
	int quotesCount = 0;
	boolean dot = false;
	int valInSpace = 0;
	final JsonObjectType type;
	boolean listAsMap = false;
	Map<Object, Object> map = null;
	List<Object> list = null;
	Object obj = null;
	JsonRef reftemp;
	JsonTokenizer(JsonObjectType type) {
		this.type = type;
		switch(type) {
			case ARR:
				list = Utils.newLinkedList();
				break;
			case OBJ:
				map = Utils.<Object, Object>newLinkedMap();
				break;
		}
	}
	/**
	 * The opening '/' was already added before the comment was detected, so that one character is
	 * trimmed from the value.
	 */
	void startComment() {
		String string = v.toString();
		if(v.length() <= 1)
			v = new StringBuilder();
		else
			v = new StringBuilder(string.substring(0, string.length() - 1));
	}
	void endComment() {

	}
	void nextComment(char ch) {

	}
	void reset() {
		v = new StringBuilder();
		key = null;
		quotesCount = 0;
		dot = false;
		valInSpace = 0;
	}
	void nextVoid(char ch, boolean isSpc) {
		if(isSpc) {
			if(valInSpace == 1)
				valInSpace = 2;
		} else if(ch == '-' || ch == ',') {
			next(ch);
			if(valInSpace == 0)
				valInSpace = 1;
			else if(valInSpace == 2)
				throw new IllegalArgumentException("Invalid json!");
		} else if(ch == Ason.FRWD_CHT) {
			// A '/' may open a comment, so it does not count as a value character yet.
			next(ch);
		} else if(ch == '.') {
			dot = true;
			next(ch);
			if(valInSpace == 0)
				valInSpace = 1;
			else if(valInSpace == 2)
				throw new IllegalArgumentException("Invalid json!");
		} else {
			next(ch);
			if(valInSpace == 0)
				valInSpace = 1;
			else if(valInSpace == 2)
				throw new IllegalArgumentException("Invalid json!");
		}
	}
	void next(char ch) {
		v.append(ch);
	}
	void next(JsonTokenizer tokenizer, JsonRef ref) {
		switch(type) {
			case ARR:
				list.add(tokenizer.get(ref));
				break;
			case OBJ:
				map.put(key, tokenizer.get(ref));
				break;
		}
		reset();
	}
	Object get() {
		return get(reftemp);
	}
	Object get(JsonRef ref) {
		// A map whose keys were integers is returned as a list, which is converted once and then
		// kept in list.
		if(listAsMap) {
			if(list == null)
				list = Utils.convertMapToList(map);
			return list;
		}
		return type.get(this, ref);
	}
	void objClose() {
		if(v.length() >= 0)
			nextComma();
	}
	void nextComma() {
		switch(type) {
			case ARR:
				// An empty unquoted value is skipped, while a quoted "" is added as an empty
				// string.
				if(v.length() > 0)
					list.add(AsonUtils.getObjValue(v.toString(), quotesCount == 2, dot));
				else if(v.length() == 0 && quotesCount == 2)
					list.add(v.toString());
				break;
			case OBJ:
				if(key != null)
					map.put(key, AsonUtils.getObjValue(v.toString(), quotesCount == 2, dot));
				break;
		}
		reset();
	}
	void nextSemiColon() {
		switch(type) {
			case ARR:
				throw new IllegalArgumentException("Invalid json!");
			case OBJ:
				// Unquoted keys must be integers and are allowed only as the first key or after
				// earlier integer keys, which switches the map to listAsMap; a quoted key after
				// that throws.
				if(quotesCount == 0) {
					try {
						key = Integer.parseInt(v.toString());
						if(!map.isEmpty() && !listAsMap)
							throw new IllegalArgumentException("Invalid json!"+" invalid key "+v.toString());
						if(map.isEmpty() && !listAsMap)
							listAsMap = true;
					} catch(NumberFormatException e) {
						throw new IllegalArgumentException("Invalid json!"+" invalid key "+v.toString());
					}
				} else if(quotesCount == 2) {
					if(listAsMap)
						throw new IllegalArgumentException("Invalid json!"+" invalid key "+v.toString());
					key = v.toString();
				} else {
					throw new IllegalArgumentException("Invalid json!"+" invalid key "+v.toString());
				}
				quotesCount = 0;
				v = new StringBuilder();
				dot = false;
				valInSpace = 0;
				break;

		}
	}
	void nextQuote() {
		quotesCount++;
	}
}
