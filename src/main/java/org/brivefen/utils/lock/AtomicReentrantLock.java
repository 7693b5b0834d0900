package org.brivefen.utils.lock;

/**
 * The lock-free spin lock that its owner may take again.
 */
public class AtomicReentrantLock extends AtomicLock {

	/**
	 * holds counts nested locks, and each lock needs its own unlock.
	 */
	public AtomicReentrantLock() {
		super(true);
	}
}
