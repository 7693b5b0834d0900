package org.brivefen.utils.lock;

/**
 * The fair ticket lock that its owner may take again.
 */
public class AtomicWFReentrantLock extends AtomicWFLock {

	/**
	 * holds counts nested locks, and each lock needs its own unlock.
	 */
	public AtomicWFReentrantLock() {
		super(true);
	}
}
