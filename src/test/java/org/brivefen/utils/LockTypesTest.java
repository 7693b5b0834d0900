/*
 * Puts every LockTypes kind, in plain and reentrant form, through the same checks. These are
 * mutual exclusion under contention, failed plain and timed tryLock from another thread while
 * held, reentrant hold counting, owner-only unlock, interruptible waiting and lookup by name.
 * Probes from other threads go through CompletableFuture.supplyAsync, because a lock held by the
 * test thread has to be tried from a different thread.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class LockTypesTest {

	static final int N = 20000;
	/**
	 * Plain int with no synchronisation of its own, so the final total matches n * N only if the
	 * lock excludes.
	 */
	int counter;

	/**
	 * Counts from more threads than there are processors, so waiters must give their processor up.
	 */
	void countFromManyThreads(ALock lock) throws Exception {
		// Reset because each kind is counted twice, plain and reentrant.
		counter = 0;
		Runnable r = () -> {
			for(int i = 0; i < N; i++) {
				// The test relies on closing what open() returns to release the lock; otherwise
				// the other threads would never get in.
				try (ALock l = lock.open()) {
					counter++;
				}
			}
		};
		int n = Runtime.getRuntime().availableProcessors() + 2;
		Thread[] threads = new Thread[n];
		for(int i = 0; i < n; i++) {
			threads[i] = new Thread(r);
			threads[i].start();
		}
		for(Thread t : threads) {
			t.join();
		}
		assertEquals(n * N, counter);
	}

	/**
	 * Tries the lock on another thread and releases it there if taken, so the probe leaves no hold
	 * behind.
	 */
	static boolean tryFromOtherThread(ALock lock) {
		return CompletableFuture.supplyAsync(() -> {
			boolean got = lock.tryLock();
			if(got) {
				lock.unlock();
			}
			return got;
		}).join();
	}

	@Test
	@Timeout(60)
	void everyKindExcludesOtherThreads() throws Exception {
		for(LockTypes type : LockTypes.values()) {
			countFromManyThreads(type.get());
			countFromManyThreads(type.getReentrant());

			ALock lock = type.get();
			lock.lock();
			assertFalse(tryFromOtherThread(lock), type.name());
			// A 20 ms timed try from another thread must time out. An interrupt returns true so
			// that it fails the assertion instead of passing.
			assertFalse(CompletableFuture.supplyAsync(() -> {
				try {
					return lock.tryLock(20, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					return true;
				}
			}).join(), type.name());
			lock.unlock();
			assertTrue(tryFromOtherThread(lock), type.name());
		}
	}

	@Test
	void reentrantKindsAreHeldUntilTheLastUnlock() {
		for(LockTypes type : LockTypes.values()) {
			ALock lock = type.getReentrant();
			lock.lock();
			// The holder's tryLock succeeds and raises the hold count to two. After one unlock
			// another thread still cannot get in; after the second it can.
			assertTrue(lock.tryLock(), type.name());
			lock.unlock();
			assertFalse(tryFromOtherThread(lock), type.name());
			lock.unlock();
			assertTrue(tryFromOtherThread(lock), type.name());
		}
	}

	@Test
	void unlockByANonOwnerThrows() {
		for(LockTypes type : LockTypes.values()) {
			ALock lock = type.get();
			// Unlocking an unheld lock throws, and so does unlocking from a thread other than the
			// holder.
			assertThrows(IllegalMonitorStateException.class, lock::unlock, type.name());
			lock.lock();
			assertTrue(CompletableFuture.supplyAsync(() -> {
				try {
					lock.unlock();
					return false;
				} catch (IllegalMonitorStateException e) {
					return true;
				}
			}).join(), type.name());
			lock.unlock();
		}
	}

	@Test
	void waitingThreadCanBeInterrupted() throws Exception {
		for(LockTypes type : LockTypes.values()) {
			ALock lock = type.get();
			lock.lock();
			boolean[] interrupted = {false};
			Thread t = new Thread(() -> {
				try {
					lock.lockInterruptibly();
				} catch (InterruptedException e) {
					interrupted[0] = true;
				}
			});
			t.start();
			// Whether the interrupt lands before or during the wait in lockInterruptibly, the
			// thread must end with InterruptedException; join caps the wait at five seconds.
			t.interrupt();
			t.join(5000);
			assertTrue(interrupted[0], type.name());
			lock.unlock();
		}
	}

	@Test
	void namesMatchIgnoringCase() {
		// Names match ignoring case, and both "spin" and null map to lf.
		assertEquals(LockTypes.wf, LockTypes.get("WF"));
		assertEquals(LockTypes.lf, LockTypes.get("spin"));
		assertEquals(LockTypes.lf, LockTypes.get(null));
	}
}
