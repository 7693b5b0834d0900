/*
 * Lets a Lock be held in try-with-resources: open() locks it and returns it, and close() unlocks
 * it.
 */
package org.brivefen.utils;

import java.util.concurrent.locks.Lock;

public interface ALock extends Lock, AutoCloseable {
	
	default ALock open() {
		this.lock();
		return this;
	}
	
	@Override
	default void close () {
		this.unlock();
	}
}
