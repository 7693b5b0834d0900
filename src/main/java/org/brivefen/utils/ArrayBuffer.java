/*
 * Collects items and hands the collected batch to every listener each time it reaches size items,
 * then empties it. flush and close pass on a partial batch, with flush holding the global lock.
 */
package org.brivefen.utils;

import java.util.Collection;

final class ArrayBuffer<T> implements AutoCloseable {

	final Collection<T> arr;
	final int size;
	Collection<ThreadlocalBuffer.Listener<T>> listeners;
	final boolean isListEmpty;
	
	ArrayBuffer(int len, Collection<ThreadlocalBuffer.Listener<T>> listeners) {
		this(Utils.newArrList(len), len, listeners);
	}
	
	ArrayBuffer(Collection<T> arr, int len, Collection<ThreadlocalBuffer.Listener<T>> listeners) {
		this.arr = arr;
		this.size = len;
		this.listeners = listeners;
		this.isListEmpty = NullCheck.isNullOrEmpty(listeners); 
	}

	/**
	 * With no listeners, items are dropped rather than stored.
	 */
	void add(T t) {
		if(isListEmpty) { 
			return;
		}
		
		arr.add(t);
		
		if(arr.size()==size && listeners!=null) {
	 		for(ThreadlocalBuffer.Listener<T> l : listeners) {
	 			l.listen(arr);
	 		}
	 		arr.clear();
	 	}
	}
	
	/**
	 * Listeners get the live collection, which is cleared as soon as they return, so they must
	 * copy anything they keep.
	 */
	void flush () {
		if(arr.isEmpty()) return;
		
		try (ALock lock = Utils.getGlobalRentrantLock().open()) {
			if(listeners!=null) {
				for(ThreadlocalBuffer.Listener<T> l : listeners) {
					l.listen(arr);
				}
			}
			arr.clear();
		}
	}

	@Override
	public void close() throws Exception {
		flush();
		listeners = null;
	}
}
