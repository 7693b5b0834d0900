package org.brivefen.utils;

import java.util.Map;

/**
 * A ThreadLocal that counts the threads holding a value and may drop values after a time to live.
 */
final class Threadlocal<T> extends ThreadLocal<T> {

	final T initial;
	/**
	 * Time to live in milliseconds; -1 keeps values for ever.
	 */
	final long ttl;
	/**
	 * Each thread that set a value, with the time it set it.
	 */
	final Map<Thread, Long> holders = Utils.newConcurrentMap();

	Threadlocal() {
		this(null, -1L);
	}

	Threadlocal(T initial, long ttl) {
		this.initial = initial;
		this.ttl = ttl;
	}

	@Override
	protected T initialValue() {
		return initial;
	}

	/**
	 * A value older than ttl is dropped first, so the thread gets the initial value again.
	 */
	@Override
	public T get() {
		Long setAt = holders.get(Thread.currentThread());
		// A thread that never called set has no time, so it keeps the initial value; a ttl of 0
		// drops any value older than a millisecond.
		if(ttl >= 0 && setAt != null && System.currentTimeMillis() - setAt > ttl) {
			remove();
		}
		return super.get();
	}

	@Override
	public void set(T value) {
		super.set(value);
		holders.put(Thread.currentThread(), System.currentTimeMillis());
	}

	@Override
	public void remove() {
		super.remove();
		holders.remove(Thread.currentThread());
	}

	/**
	 * Threads that ended hold nothing any more and are not counted.
	 */
	int size() {
		// Counts only threads that called set; an expired value still counts until its own thread
		// calls get or remove.
		holders.keySet().removeIf(t -> !t.isAlive());
		return holders.size();
	}
}
