/*
 * Gives the read and write locks of a ReadWriteLock as ALock objects, through Utils.decorate, for
 * use in try-with-resources.
 */
package org.brivefen.utils;

import java.util.concurrent.locks.ReadWriteLock;

public interface ARWLock extends ReadWriteLock {
	
	default ALock readALock() {
		return Utils.decorate(readLock());
	}
	
	default ALock writeALock() {
		return Utils.decorate(writeLock());
	}
}
