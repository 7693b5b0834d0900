/*
 * Carries one named array function and applies it to an array of maps, reading values by a field
 * key. call strips the function name and its parentheses from the token text, splits the rest on
 * commas and passes those arguments with itself to fType.setRef. func then selects sorting,
 * slicing or an aggregate by name. Elements that are not maps are ignored throughout.
 */
package org.brivefen.utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class JsonArrayFunctions {
    final String functionName;
    final FunctionType fType;
    JsonArrayFunctions(String functionName, FunctionType fType){
        this.functionName = functionName;
        this.fType = fType;
    }
    JsonArrayFunctions(String functionName){
        // A name given alone gets FunctionType.BOTH.
        this(functionName, FunctionType.BOTH);
    }
    boolean call(String substring, Object[] arr, JsonPath path) throws InvalidJsonPathException {
    	// For example "sum(price)" leaves the argument price, and "top(price,3)" leaves price and
    	// 3.
    	fType.setRef(arr, path, Utils.split(
                Utils.replaceAll(Utils.replaceAll(substring, functionName+"(", ""), 
                        ")", "").trim(), ","), this);
    	return true;
    }
    boolean contains(JsonPath path) {
    	return path.metadata.indexOf(functionName+"(") == -1 ? false : true;
    }
    /**
     * Unknown names return null; top, highest and max share one path, as do bottom, lowest and
     * min.
     */
    Object func(Object[] arr, String token, int limit, String delimiter) {
    	if("rsrt".equals(functionName)) {
    		return revsort(arr, token);
    	}else if("sort".equals(functionName)) {
    		return sort(arr, token);
    	}else if("top".equals(functionName) || "highest".equals(functionName) || "max".equals(functionName)) {
    		return top(arr, token, limit);
    	}else if("bottom".equals(functionName) || "lowest".equals(functionName) || "min".equals(functionName)) {
    		return bottom(arr, token, limit);
    	}else if("first".equals(functionName)) {
    		return first(arr, limit);
    	}else if("last".equals(functionName)) {
    		return last(arr, limit);
    	}else if("mean".equals(functionName)) {
    		return mean(arr, token);
    	}else if("avg".equals(functionName)) {
    		return average(arr, token);
    	}else if("sum".equals(functionName)) {
    		return sum(arr, token, delimiter);
    	}else {
            return null;
        }    	
    }
    @SuppressWarnings("unchecked")
    static Object mean(Object[] arr, String token) {		
		List<Number> list = Utils.newArrList();
    	for(Object o: arr) {
			if(o instanceof Map<?, ?>) {
				Object object = ((Map<String, Object>)o).get(token);
				if(object == null) {
					continue;
				}
				if(object instanceof Number) {
					list.add((Number)object);
				}else {
					try {
						list.add(Double.parseDouble(object.toString()));						
					}catch(NumberFormatException nfe) {
						
					}
				}
			}
		}
    	
    	Collections.sort(list, new Comparator<Number>() {
			@Override
			public int compare(Number o1, Number o2) {
				return Double.compare(o1.doubleValue(), o2.doubleValue());
			}
		});
    	
    	int size = list.size();
    	int m = size/2;
    	// With no numeric values there is no middle, and the result is NaN as for avg.
    	if(size == 0) {
    		return Double.NaN;
    	}
    	if(size % 2 == 0) {
    		return (list.get(m).doubleValue()+list.get(m-1).doubleValue())/2.0f;
    	}
		return list.get(m);
	}
	
	@SuppressWarnings("unchecked")
	static Object average(Object[] arr, String token) {
		double sum = 0.0; int count = 0;
		for(Object o: arr) {
			if(o instanceof Map<?, ?>) {
				Object object = ((Map<String, Object>)o).get(token);
				if(object == null) {
					continue;
				}
				if(object instanceof Number) {
					count++;
					sum += ((Number)object).doubleValue();
				}else {
					try {
						sum += Double.parseDouble(object.toString());
						count++;
					}catch(NumberFormatException nfe) {
						
					}
				}
			}
		}
		return sum/count;
	}	
	
	@SuppressWarnings("unchecked")
	static Object sum(Object[] arr, String token, String delimiter) {
		boolean isNum = false;
		List<Object> list = Utils.newArrList();
		for(Object o: arr) {
			if(o instanceof Map<?, ?>) {
				Object object = ((Map<String, Object>)o).get(token);
				if(object == null) {
					continue;
				}
				if(object instanceof Number) {
					list.add(object);
					if(!isNum) {
						isNum = true;
					}
				}else {
					try {
						list.add(object);
					}catch(NumberFormatException nfe) {
						
					}
				}
			}
		}
		if(isNum) {
			double sum = 0.0;
			for(Object o: list) {
				if(o instanceof Number) {
					sum += ((Number)o).doubleValue();
				}else {
					try {
						sum += Double.parseDouble(o.toString());						
					}catch(NumberFormatException nfe) {
						
					}
				}
			}
			return sum;
		}else {
			StringBuilder s = new StringBuilder();
			for(Object o: list) {
				if(s.length() > 0 && !NullCheck.isNullOrEmpty(delimiter)) {
					s.append(delimiter);
				}
				s.append(o);
			}
			return s.toString();
		}		
	}	
	
	/**
	 * Keeps the leading limit elements, clamped to the array length.
	 */
	static Object[] first(Object[] arr, int limit) {
		int s = Math.min(limit, arr.length);
		Object[] rarr = new Object[s];
		for(int i=0;i<s;i++) {
			rarr[i] = arr[i];
		}
		return rarr;
	}
	
	/**
	 * Keeps the trailing elements in their original order, so [a,b,c,d] with limit 2 gives [c,d].
	 */
	static Object[] last(Object[] arr, int limit) {
		int s = Math.min(limit, arr.length);
		Object[] rarr = new Object[s];
		for(int i=1;i<=s;i++) {
			rarr[s-i] = arr[arr.length-i];
		}
		return rarr;
	}
	
	/**
	 * Takes the tail of the descending order from sort, while top takes its head.
	 */
	static Object[] bottom(Object[] arr, String token, int limit) {
		return last(sort(arr, token), limit);
	}
	
	static Object[] top(Object[] arr, String token, int limit) {
		return first(sort(arr, token), limit);
	}
	
	@SuppressWarnings("unchecked")
	static Object[] sort(Object[] arr, String token) {
		List<Map<String, Object>> list =  Utils.newArrList();
		for(Object o: arr) {
			if(o instanceof Map<?, ?>) {
				list.add((Map<String, Object>)o);
			}
		}
		Utils.sortDesc(list, token);
		return list.toArray();
	}
	
	@SuppressWarnings("unchecked")
	static Object[] revsort(Object[] arr, String token) {
		List<Map<String, Object>> list =  Utils.newArrList();
		for(Object o: arr) {
			if(o instanceof Map<?, ?>) {
				list.add((Map<String, Object>)o);
			}
		}
		Utils.sortAsc(list, token);
		return list.toArray();
	}
}
