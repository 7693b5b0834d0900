package org.brivefen.utils.lock;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Fair ticket lock: lock() draws a ticket and waits until it is served, so threads get the lock in
 * the order they asked and none waits for ever. Not reentrant.
 */
public class AtomicWFLock extends AtomicLock {

	final AtomicLong ticket = new AtomicLong();
	final AtomicLong serving = new AtomicLong();

	public AtomicWFLock() {
		this(false);
	}

	AtomicWFLock(boolean reentrant) {
		super(reentrant);
	}

	@Override
	public void lock() {
		Thread t = Thread.currentThread();
		if(reentrant && owner.get() == t) {
			holds++;
			return;
		}
		// Timed and interruptible waits go through acquire instead, and so hold no place in the
		// ticket order.
		long my = ticket.getAndIncrement();
		// Waiters give the processor up, so the thread whose ticket is served can run.
		while(serving.get() != my) {
			Thread.yield();
		}
		// Set only after this ticket is served, so owner never names a waiting thread.
		owner.set(t);
		holds = 1;
	}

	/**
	 * Draws a ticket only when it would be served at once, so no waiting thread is passed.
	 */
	@Override
	boolean acquire(Thread t) {
		long s = serving.get();
		// Succeeds only if ticket equals serving, so no one holds or awaits the lock. Example:
		// with both at 3, the ticket becomes 4.
		if(ticket.compareAndSet(s, s + 1)) {
			owner.set(t);
			return true;
		}
		return false;
	}

	@Override
	void release() {
		// Cleared before serving advances, so the next owner's owner.set cannot be overwritten
		// with null.
		owner.set(null);
		serving.incrementAndGet();
	}
}
