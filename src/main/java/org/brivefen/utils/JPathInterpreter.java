/*
 * Resolves each step of a parsed JSON path against the result of the step before it. setIntr picks
 * an interpreter constant for a JsonPath from its token and from the bracket, question-mark and
 * comma counts held by the JsonPathParser. The chosen constant's set then reads path.prev.ref, or
 * the root for a head step, and stores its result in path.ref, so steps must run in chain order.
 * Arrays are reached through path.getPrevArr, and list results pass through AsonUtils.convert.
 * When there is no usable previous result, many constants leave path.ref unset instead of
 * throwing.
 */
package org.brivefen.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

enum JPathInterpreter {
	CUSTOMFNS {
		@Override
		void set(Object root, JsonPath path) throws InvalidJsonPathException {
			// Hands the raw token and the previous result to the custom function that setIntr
			// matched.
			if(path.prev != null && path.prev.ref != null) {
				path.ref = path.acf.apply(path.token, path.prev.ref);
			}				
		}
	},	
	/**
	 * Builds new objects from selected keys: the token without its first and last characters is a
	 * comma list of entries, each "a" (copy a) or "a->b" (copy a under the name b). A map yields
	 * one new map and an array yields one map per element. A plain value with exactly one key is
	 * wrapped under it, so 5 with the single key x becomes a map from x to 5.
	 */
	TRANSFORM {
		@SuppressWarnings("unchecked")
		@Override
		void set(Object root, JsonPath path) throws InvalidJsonPathException {
			if(path.prev != null && path.prev.ref != null) {
				if(path.prev.ref instanceof Map<?, ?>) {
					Object[] newFieldArr = transformKeys(path.token);
					if(!NullCheck.isNullOrEmpty(newFieldArr)) {
						path.ref = transform(path.prev.ref, newFieldArr);
					}else {
						path.ref = null;
					}
				}else {
					Object[] prevArr = path.getPrevArr();
					if(prevArr != null) {
						Collection<Object> newList = Utils.newArrList();
						Object[] newFieldArr = transformKeys(path.token);
						if(!NullCheck.isNullOrEmpty(newFieldArr)) {	
							for(Object o: prevArr) {
								Map<String, Object> transformed = 
										transform(o, newFieldArr);
								
								// Elements that supplied none of the keys are dropped, so the
								// output can be shorter than the input.
								if(!NullCheck.isNullOrEmpty(transformed)){
									newList.add(transformed); 
								}
							}
						}
						path.ref = AsonUtils.convert(newList);
					}else {
						// A plain value has no keys to read, so only a single key can name it;
						// with two or more keys path.ref keeps its old value.
						Map<String, Object> obj = Utils.newMap();
						Object[] newFieldArr = transformKeys(path.token);
						if(newFieldArr != null && 
								newFieldArr.length == 1) {
							obj.put(newFieldArr[0].toString(), 
									path.prev.ref);	
							if(Ason.JSON_UNMOD) {
								path.ref = Utils.unmodifiableMap(obj);
							}else {
								path.ref = obj;
							}
						}						
					}
				}
			}				
		}
		
		String[] transformKeys(String tkn) throws InvalidJsonPathException {
			return Utils.split(tkn.substring(1, tkn.length()-1), ",");
		}
				
		@SuppressWarnings("unchecked")
		Map<String, Object> transform(Object oldObj, Object[] newFieldArr) throws InvalidJsonPathException {
			Map<String, Object> newObj = Utils.newMap();
			for(Object key: newFieldArr) {				
				// Each source key is resolved through Ason.getJsonInternal, and a null result
				// leaves it out; an entry with two or more "->" splits into three or more parts
				// and is skipped.
				String[] keyStr = key.toString().split("->");
				if(keyStr.length == 1) {
					Object o = Ason.getJsonInternal(oldObj, keyStr[0], null);
					if(o != null) {
						newObj.put(keyStr[0], o);					
					}	
				}else if(keyStr.length == 2) {
					Object o = Ason.getJsonInternal(oldObj, keyStr[0], null);
					if(o != null) {
						newObj.put(keyStr[1], o);
					}
				}
			}
			if(Ason.JSON_UNMOD) {
				return Utils.unmodifiableMap(newObj);
			}
			return newObj;
		}		
	},
	CONDITION {
		@Override
		void set(Object root, JsonPath path) throws InvalidJsonPathException {
			// Keeps, in their original order, the elements of the previous array for which path.cc
			// holds.
			Object[] prevArr = path.getPrevArr();
			if(prevArr != null) {
				ConditionChain condition = path.cc;
				Collection<Object> list = Utils.newArrList();
				for(Object obj: prevArr) {
					if(condition.apply(obj)) {
						list.add(obj);
					}
				}
				path.ref = AsonUtils.convert(list);
			}				
		}		
	},
	PARSEEXP {
		@Override
		void set(Object root, JsonPath path) {
			Object[] prevArr = path.getPrevArr();
			if(prevArr != null) {
				// The block brackets come off here, then one more character from each end, and the
				// int that AsonUtils.parseExp returns is used directly as the array index.
				String trim = path.token, 
						substring = trim.substring(1, trim.length()-1);
				path.ref = prevArr[AsonUtils.parseExp(substring.substring(1, substring.length()-1), 
				prevArr)];
			}				
		}
	},
	FUNCTION {
		@Override
		void set(Object root, JsonPath path) throws InvalidJsonPathException {
			Object[] prevArr = path.getPrevArr();
			if(prevArr != null) {
				// path.ref is not assigned here; any result comes from path.fc.call, which
				// receives the path.
				String trim = path.token, 
						substring = trim.substring(1, trim.length()-1);
				path.fc.call(substring, prevArr, path);
			}	
		}		
	},
	COMMARANGE {
		@Override
		void set(Object root, JsonPath path) {
			Object[] prevArr = path.getPrevArr();
			if(prevArr != null) {
				String trim = path.token, 
						substring = trim.substring(1, trim.length()-1);
				path.ref = commaSet(substring, prevArr);
			}	
		}
		
		// Picks elements by a comma list of indexes, in listed order with repeats kept, so "2,0"
		// on [a,b,c] gives [c,a]. Parts go straight to Integer.parseInt, so "0, 2" raises
		// NumberFormatException, and an index outside the array raises
		// ArrayIndexOutOfBoundsException.
		Object commaSet(String substring, Object[] arr) {
			Collection<Object> set = Utils.newArrList();
			String[] split = substring.split(",");
			for(String s: split) {
				int idx = Integer.parseInt(s);
				set.add(arr[idx]);
			}
			return AsonUtils.convert(set);
		}
	},
	RANGE{
		@Override
		void set(Object root, JsonPath path) {
			Object[] prevArr = path.getPrevArr();
			if(prevArr != null) {
				String trim = path.token, 
						substring = trim.substring(1, trim.length()-1);
				path.ref = rangeSet(substring, prevArr);
			}	
		}
		
		// Slices start:end:step with end exclusive, each part evaluated by AsonUtils.parseExp.
		// String.split drops trailing empty parts, so ":" gives no parts and takes the whole
		// array, "-2:" gives one part and on five elements returns indexes 3 and 4, and ":3" takes
		// the first three.
		Object rangeSet(String substring, Object[] arr) {
			int start = 0, end=0, step=1;
			String[] split = substring.split(":");
			
			if(split.length == 0) {
				end = arr.length;
			}else if(split.length == 3) {
				start = AsonUtils.parseExp(split[0], arr);
				end = AsonUtils.parseExp(split[1], arr);
				step = AsonUtils.parseExp(split[2], arr);
			}else if(split.length == 2) {
				if(NullCheck.isNullOrEmpty(split[0]) && 
					!NullCheck.isNullOrEmpty(split[1])) {
					end = AsonUtils.parseExp(split[1], arr);
				}else if(!NullCheck.isNullOrEmpty(split[0]) && 
					NullCheck.isNullOrEmpty(split[1])) {
					end = arr.length-1;
					start = AsonUtils.parseExp(split[0], arr);
					if(start < 0) {
						start = end+start;
					}
				}else {
					start = AsonUtils.parseExp(split[0], arr);
					end = AsonUtils.parseExp(split[1], arr);
				}
			}else if(split.length == 1) {
				end = arr.length;
				start = AsonUtils.parseExp(split[0], arr);
				if(start < 0) {
					start = end+start;
				}
			}
			
			Collection<Object> set = Utils.newArrList();
			// An end past the array stops at its last element, so "0:10" on three elements gives three.
			end = Math.min(end, arr.length);
			for(int i=start;i<end;i+=step) {	
				set.add(arr[i]);
			}
			return AsonUtils.convert(set); 
		}		
	},	
	LISTIDX {
		@Override
		void set(Object root, JsonPath path) {
			Object[] prevArr = path.getPrevArr();
			if(prevArr != null) {
				String trim = path.token, 
						substring = trim.substring(1, trim.length()-1);
				path.ref = indexSet(substring, prevArr);
			}	
		}
		
		Object indexSet(String substring, Object[] arr) {
			// "*" copies every element. A negative index counts from the end, so -1 is the last
			// element. An index outside the array yields null instead of throwing.
			if("*".equals(substring)) {
				return Utils.newLinkedList(arr);
			}else {
				try {	
					int parseInt = Integer.parseInt(substring);
					if(parseInt < 0) {
						parseInt += arr.length;
					}
					if(parseInt >= arr.length || parseInt < 0) {
						return null;
					}
					return arr[parseInt];
				}catch (NumberFormatException nfe) {
					// A non-numeric token holding both chain brackets becomes a map match on the
					// array; anything else rethrows the NumberFormatException.
					if(substring.indexOf(Ason.OPEN_CHAIN_BRKT) != -1 && 
							substring.indexOf(Ason.CLOSE_CHAIN_BRKT) != -1) {
						return AsonUtils.mapMatchCondition(substring, arr);
					}else {
						throw nfe;
					}
				}				
			}
		}		
	},
	MAPMATCH {
		@Override
		void set(Object root, JsonPath path) {
			Object[] prevArr = path.getPrevArr();
			if(prevArr != null) {
				String trim = path.token, 
						substring = trim.substring(1, trim.length()-1);
				path.ref = AsonUtils.mapMatchCondition(substring, prevArr);
			}	
		}
	},
	/**
	 * Reads the token as a key, starting from root on a head step. A map gives that key's value;
	 * an array gathers the key from each map element, splicing collections and arrays in one level
	 * and skipping non-maps and nulls, so [{t:[1,2]},{t:3},5] with key t gives [1,2,3].
	 */
	EVAL {
		@SuppressWarnings("unchecked")
		@Override
		void set(Object root, JsonPath path) {
			Object ref = null;
			if(path.isHead()) {
				ref = root;
			}else {
				ref = path.prev.ref;
			}
			if(ref != null) {
				if(ref instanceof Map<?, ?>) {
					path.ref = AsonUtils.convert(((Map<String, Object>)ref).get(path.token));
				}else {
					Object[] prevArr = path.getPrevArr();
					if(prevArr != null) {
						Collection<Object> list = Utils.newArrList();
						for(Object obj: prevArr) {
							if(obj instanceof Map<?, ?>) {
								Map<String, Object> map = (Map<String, Object>)obj;
								Object e = map.get(path.token);
								if(e != null) {
									if(e instanceof Collection<?>) {
										list.addAll((Collection<Object>)e);
									}else if(e.getClass().isArray()) {
										list.addAll(Utils.newLinkedList((Object[])e));
									}else {										
										list.add(e);
									}									
								}
							}
						}
						path.ref = AsonUtils.convert(list);
					}
				}
				
			}
		}
	},
	/**
	 * Collects nested maps below the previous result; when the next step is a plain key, that key
	 * filters which maps are kept.
	 */
	ALLDECENDANTS {		
		@SuppressWarnings("unchecked")
		@Override
		void set(Object root, JsonPath path) {
			if(path.prev != null && path.prev.ref != null) {
				if(path.prev.ref instanceof Map<?, ?>) {
					if(path.next != null && path.next.isPureToken()) {						
						path.ref = AsonUtils.convert(
								getDecendants((Map<String, Object>)path.prev.ref, path.next.token));
					}else {
						path.ref = AsonUtils.convert(
								getDecendants((Map<String, Object>)path.prev.ref, null));
					}
				}else {
					Object[] prevArr = path.getPrevArr();
					if(prevArr != null) {
						if(path.next != null && path.next.isPureToken()) {						
							path.ref = AsonUtils.convert(
									getDecendants(prevArr, path.next.token));
						}else {
							path.ref = AsonUtils.convert(
									getDecendants(prevArr, null));
						}
					}
				}
			}
		}
		
		@SuppressWarnings("unchecked")
		Object getDecendants(Map<String, Object> map, String filter) {
			if(filter != null) {
				Object value = map.get(filter);
				if(value != null) {
					return map;
				}
			}
			Set<Map.Entry<String, Object>> entrySet = map.entrySet();
			Collection<Object> list = Utils.newArrList();
			for (Map.Entry<String, Object> e : entrySet) {
				Object value = e.getValue();
				if (value == null) {
					continue;
				}else if (value instanceof Collection<?>) {
					Object decendants = 
							getDecendants((Collection<Object>)value, filter);
					if(decendants instanceof Collection<?>) {
						list.addAll((Collection<Object>)decendants);
					}else {
						list.add(decendants);
					}
				} else if (value.getClass().isArray()) {					
					Object decendants = 
							getDecendants((Object[])value, filter);
					if(decendants instanceof Collection<?>) {
						list.addAll((Collection<Object>)decendants);
					}else {
						list.add(decendants);
					}
				} else if (value instanceof Map<?, ?>) {
					Object decendants = getDecendants((Map<String, Object>)value, filter);
					if(decendants instanceof Collection<?>) {
						list.addAll((Collection<Object>)decendants);
					}else {
						list.add(decendants);
					}
				}
			}
			if(NullCheck.isNullOrEmpty(list) && 
					filter == null) {
				list.add(map);
			}
			return list;
		}
		
		Object getDecendants(Collection<Object> col, String filter) {
			return getDecendants(col.toArray(), filter);
		}
		

		@SuppressWarnings("unchecked")
		Object getDecendants(Object[] arr, String filter) {
			Collection<Object> list = Utils.newArrList();
			for(Object obj: arr) {
				if(obj == null) {
					continue;
				}
				if(obj instanceof Collection<?>) {
					Object decendants = 
							getDecendants((Collection<Object>)obj, filter);
					if(decendants instanceof Collection<?>) {
						list.addAll((Collection<Object>)decendants);
					}else {
						return decendants;
					}
				} else if (obj.getClass().isArray()) {
					Object decendants = 
							getDecendants((Object[])obj, filter);
					if(decendants instanceof Collection<?>) {
						list.addAll((Collection<Object>)decendants);
					}else {	
						return decendants;
					}
				} else if (obj instanceof Map<?, ?>) {
					Object decendants = getDecendants((Map<String, Object>)obj, filter);
					if(decendants instanceof Collection<?>) {
						list.addAll((Collection<Object>)decendants);
					}else {
						list.add(decendants);
					}
				}
			}
			return list;
		}
		
	},
	/**
	 * Stores the lower-cased JsonObjectType name: "obj" for a map, "arr" when getPrevArr yields an
	 * array, "val" otherwise, and the string "null" with no previous result.
	 */
	TYPE {
		@Override
		void set(Object root, JsonPath path) {
			if(path.prev != null && path.prev.ref != null) {
				if(path.prev.ref instanceof Map<?, ?>) {
					path.ref = JsonObjectType.OBJ.name().toLowerCase();
				}else {
					Object[] prevArr = path.getPrevArr();
					if(prevArr != null) {
						path.ref = JsonObjectType.ARR.name().toLowerCase();
					}else {
						path.ref = JsonObjectType.VAL.name().toLowerCase();
					}
				}
			}else {
				path.ref = "null";
			}	
		}
	},
	SIZE {
		@SuppressWarnings("unchecked")
		@Override
		void set(Object root, JsonPath path) {
			// A map counts entries and an array elements; any other value counts the characters of
			// its toString, so 12345 gives 5.
			if(path.prev != null && path.prev.ref != null) {
				if(path.prev.ref instanceof Map<?, ?>) {					
					path.ref = ((Map<String, Object>)path.prev.ref).size();
				}else {
					Object[] prevArr = path.getPrevArr();
					if(prevArr != null) {
						path.ref = prevArr.length;
					}else {
						path.ref = path.prev.ref.toString().length();
					}
				}
			}	
		}
	},
	ALLELEMENTS {
		@SuppressWarnings("unchecked")
		@Override
		void set(Object root, JsonPath path) {
			// Lists a map's values, splicing collections and arrays in one level and skipping
			// nulls, so {a:1,b:[2,3]} gives [1,2,3]; a non-map leaves path.ref unset.
			if(path.prev != null && path.prev.ref != null) {
				if(path.prev.ref instanceof Map<?, ?>) {
					Set<Map.Entry<String, Object>> entrySet = 
							((Map<String, Object>)path.prev.ref).entrySet();
					Collection<Object> list = Utils.newArrList();
					for (Map.Entry<String, Object> e : entrySet) {
						Object value = e.getValue();
						if (value == null) {
							continue;
						}else if (value instanceof Collection<?>) {
							list.addAll((Collection<Object>)value);
						} else if (value.getClass().isArray()) {
							list.addAll(Utils.newLinkedList((Object[])value));
						} else {
							list.add(value);
						}
					}
					path.ref = AsonUtils.convert(list);
				}					
			}
		}
	},
	HEAD {
		
	},
	COPYPREV {
		@Override
		void set(Object root, JsonPath path){
			// Serves the token "[0]": a map passes through unchanged, a non-empty array gives its
			// first element, and otherwise the previous result passes through as is.
			if(path.prev != null && path.prev.ref != null) {
				if(path.prev.ref instanceof Map<?, ?>) {
					path.ref = path.prev.ref;
				}else {
					Object[] prevArr = path.getPrevArr();
					if(!NullCheck.isNullOrEmpty(prevArr)) {
						path.ref = prevArr[0];
					}else {
						path.ref = path.prev.ref;
					}
				}					
			}
			
		}		
	};
	
	/**
	 * Used by HEAD: "$" and "@" both resolve to the given root, only on the first step or after a
	 * step that produced a value.
	 */
	void set(Object root, JsonPath path) throws InvalidJsonPathException {
		if(path.prev == null || path.prev.ref != null) {
			if("$".equals(path.token)) {
				path.ref = root;
			}else if("@".equals(path.token)) {
				path.ref = root;
			}	
		}
	}
	
	/**
	 * First match wins: "$" or "@", "type()", "size()", "*", a token wrapped in chain brackets,
	 * one wrapped in block brackets, then custom functions. Inside block brackets the order is
	 * inner chain brackets, custom functions, array functions, "[0]", the parser counts, ":", then
	 * a plain index. Function, comma, range and index forms throw InvalidJsonPathException unless
	 * path.isListOpr is set.
	 */
	static void setIntr(JsonPathParser parser, JsonPath path) throws InvalidJsonPathException {										
		if("$".equals(path.token) ||
				"@".equals(path.token)) {
			path.intr = HEAD;
		}else if("type()".equals(path.token)) {
			path.intr = TYPE;
		}else if("size()".equals(path.token)) {
			path.intr = SIZE;
		}else if("*".equals(path.token)) {
			path.intr = ALLELEMENTS;
		}else if(path.token.charAt(0) == Ason.OPEN_CHAIN_BRKT && 
				path.token.charAt(path.token.length()-1) == Ason.CLOSE_CHAIN_BRKT) {	
			path.intr = TRANSFORM;
		}else if(path.token.charAt(0) == Ason.OPEN_BLOCK_BRKT && 
				path.token.charAt(path.token.length()-1) == Ason.CLOSE_BLOCK_BRKT) {	
			String trim = path.token, 
					substring = trim.substring(1, trim.length()-1);
			if(substring.charAt(0) == Ason.OPEN_CHAIN_BRKT && 
					substring.charAt(substring.length()-1) == Ason.CLOSE_CHAIN_BRKT) {	
				path.intr = MAPMATCH;
			}else {
				// Custom functions are tried before the built-in array functions, so one whose
				// onFilter accepts the token takes priority.
				for(AsonCustomFunction acf: Ason.ASON_CUSTOM_FNS) {
					if(acf.onFilter(path.token)) {
						path.acf = acf;
						path.intr = CUSTOMFNS;
						return;
					}
				}
				path.fc = AsonUtils.getFunction(path);
				if(path.fc != null) {
					if(!path.isListOpr) {
						throw new InvalidJsonPathException(path.token);
					}
					path.intr = FUNCTION;
				}else if("[0]".equals(trim)) {
					path.intr = COPYPREV;
				}else if(parser.openC > 0) {
					if(parser.quesC > 0) {
						path.intr = CONDITION;
					}else {
						path.intr = PARSEEXP;
					}	
				}else if(parser.commaC > 0) {
					if(!path.isListOpr) {
						throw new InvalidJsonPathException(path.token);
					}
					path.intr = COMMARANGE;	
				}else if(trim.indexOf(":") != -1) {
					if(!path.isListOpr) {
						throw new InvalidJsonPathException(path.token);
					}
					path.intr = RANGE;
				}else {
					if(!path.isListOpr) {
						throw new InvalidJsonPathException(path.token);
					}
					path.intr = LISTIDX;						
				}
			}			
		}else {
			for(AsonCustomFunction acf: Ason.ASON_CUSTOM_FNS) {
				if(acf.onFilter(path.token)) {
					path.acf = acf;
					path.intr = CUSTOMFNS;
					break;
				}
			}
		}	
	}
}
