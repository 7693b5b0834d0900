package org.brivefen.utils;

import java.util.Collection;

/**
 * Gives each thread its own ArrayBuffer, so each full batch reaches the listeners on the thread
 * that filled it.
 */
public final class ThreadlocalBuffer<T> implements AutoCloseable {

	public interface Listener<T> {
		void listen(Collection<T> batch);
	}

	final int size;
	final Collection<Listener<T>> listeners;
	final Threadlocal<ArrayBuffer<T>> buffer = new Threadlocal<>();
	/**
	 * Every thread's buffer, for flush and close.
	 */
	final Collection<ArrayBuffer<T>> buffers = Utils.newConcurrentArrList();

	public ThreadlocalBuffer(int size, Collection<Listener<T>> listeners) {
		this.size = size;
		this.listeners = listeners;
	}

	public void add(T t) {
		// Null until this thread first adds, since the Threadlocal starts with a null initial
		// value.
		ArrayBuffer<T> arr = buffer.get();
		if(arr == null) {
			arr = new ArrayBuffer<>(size, listeners);
			buffer.set(arr);
			// Kept here as well, so flush and close still reach buffers of threads that have
			// ended.
			buffers.add(arr);
		}
		arr.add(t);
	}

	/**
	 * Hands on the partial batch of every thread that added.
	 */
	public void flush() {
		for(ArrayBuffer<T> arr : buffers) {
			arr.flush();
		}
	}

	@Override
	public void close() throws Exception {
		for(ArrayBuffer<T> arr : buffers) {
			// The first close that throws ends the loop, and its exception goes to the caller.
			arr.close();
		}
	}
}
