package org.brivefen.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;

/**
 * Read-only view of a map, collection, iterator or map entry. Whatever a call returns is viewed the
 * same way, so nested values are read-only too.
 */
final class UnmodifiableProxy implements InvocationHandler {

	/**
	 * Refused by name alone, whatever the parameters, so Iterator.remove and Map.remove(key) are
	 * refused as well.
	 */
	static final Set<String> MUTATORS = Utils.newSet(new String[] {"put", "putAll", "remove", "clear", "add",
			"addAll", "removeAll", "retainAll", "removeIf", "set", "replaceAll", "sort", "offer", "poll", "push",
			"pop", "setValue", "compute", "computeIfAbsent", "computeIfPresent", "merge", "putIfAbsent", "replace",
			"addFirst", "addLast", "offerFirst", "offerLast", "pollFirst", "pollLast", "removeFirst", "removeLast",
			"removeFirstOccurrence", "removeLastOccurrence"});

	final Object obj;

	UnmodifiableProxy(Object obj) {
		this.obj = obj;
	}

	/**
	 * The narrowest interface array that fits is taken, so a List stays a List and a Set a Set;
	 * anything else comes back as it is.
	 */
	static Object get(Object obj) {
		Class<?>[] interfaces;
		// Subtypes are tested before their supertypes: NavigableSet before SortedSet before Set,
		// and Deque before Queue. Otherwise a NavigableSet would lose its navigation methods.
		if(obj instanceof Map) {
			interfaces = Utils.INTERFACES_MAPS;
		} else if(obj instanceof List) {
			interfaces = Utils.INTERFACES_LISTS;
		} else if(obj instanceof NavigableSet) {
			interfaces = Utils.INTERFACES_NSETS;
		} else if(obj instanceof SortedSet) {
			interfaces = Utils.INTERFACES_SSETS;
		} else if(obj instanceof Set) {
			interfaces = Utils.INTERFACES_SETS;
		} else if(obj instanceof Deque) {
			interfaces = Utils.INTERFACES_DQUEUE;
		} else if(obj instanceof Queue) {
			interfaces = Utils.INTERFACES_QUEUE;
		} else if(obj instanceof Collection) {
			interfaces = Utils.INTERFACES_COLLS;
		} else if(obj instanceof Iterator) {
			interfaces = Utils.INTERFACES_ITERATORS;
		} else if(obj instanceof Map.Entry) {
			interfaces = Utils.INTERFACES_MAP_ENTRIES;
		} else {
			return obj;
		}
		// The proxy implements only these interfaces, so casting it to the concrete class throws
		// ClassCastException.
		return Proxy.newProxyInstance(Utils.CLASS_LOADER, interfaces, new UnmodifiableProxy(obj));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Checked before the call, so a refused method never reaches the target.
		if(MUTATORS.contains(method.getName())) {
			throw new UnsupportedOperationException(method.getName());
		}
		Object ret;
		try {
			ret = method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		// Results such as an entrySet, a keySet or an iterator become read-only views too.
		Object view = get(ret);
		// A type no array above stands for, such as a ListIterator, comes back as it is.
		return method.getReturnType().isInstance(view) ? view : ret;
	}
}
