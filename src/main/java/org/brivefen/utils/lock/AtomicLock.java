package org.brivefen.utils.lock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;

import org.brivefen.utils.ALock;

/**
 * Lock-free spin lock: a thread takes it by a compare-and-set of the owner field from null to
 * itself. Not reentrant: the owner locking again spins for ever.
 */
public class AtomicLock implements ALock {

	final AtomicReference<Thread> owner = new AtomicReference<>();
	final boolean reentrant;
	/**
	 * Lock count of the owner; only the owner reads or writes it.
	 */
	int holds = 0;

	public AtomicLock() {
		this(false);
	}

	AtomicLock(boolean reentrant) {
		this.reentrant = reentrant;
	}

	@Override
	public void lock() {
		while(!tryLock()) {
			Thread.onSpinWait();
		}
	}

	@Override
	public boolean tryLock() {
		Thread t = Thread.currentThread();
		// owner can equal the current thread only if this thread took the lock, so no other thread
		// can raise holds.
		if(reentrant && owner.get() == t) {
			holds++;
			return true;
		}
		if(acquire(t)) {
			holds = 1;
			return true;
		}
		return false;
	}

	/**
	 * Takes the free lock without waiting, or answers false.
	 */
	boolean acquire(Thread t) {
		return owner.compareAndSet(null, t);
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		// The difference is compared, so a deadline past Long.MAX_VALUE still works.
		long deadline = System.nanoTime() + unit.toNanos(time);
		while(!tryLock()) {
			if(Thread.interrupted()) {
				throw new InterruptedException();
			}
			if(System.nanoTime() - deadline >= 0) {
				return false;
			}
			Thread.onSpinWait();
		}
		return true;
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {
		// The result is ignored; with Long.MAX_VALUE the wait is in effect unbounded, and only an
		// interrupt ends it early.
		tryLock(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
	}

	@Override
	public void unlock() {
		// A thread that does not own the lock, the lock being free included, gets
		// IllegalMonitorStateException.
		if(owner.get() != Thread.currentThread()) {
			throw new IllegalMonitorStateException();
		}
		// The lock is free once unlock was called as often as lock.
		if(--holds == 0) {
			release();
		}
	}

	void release() {
		owner.set(null);
	}

	@Override
	public Condition newCondition() {
		throw new UnsupportedOperationException();
	}
}
