/*
 * Tests ThreadlocalBuffer, which gathers added items into a batch per thread and hands each full
 * batch to every listener. flush sends what is left, and close ends the buffer. The last test
 * checks that ByteData.getChunkData caches one array per thread and clears it on reuse.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class ThreadlocalBufferTest {

	/**
	 * Listeners are called from worker threads in one test, hence the thread-safe list.
	 */
	final List<List<Integer>> batches = new CopyOnWriteArrayList<>();
	/**
	 * Copies each batch into a new list, so the recorded batches do not depend on what the buffer
	 * does with its list afterwards.
	 */
	final ThreadlocalBuffer.Listener<Integer> copier = batch -> batches.add(new ArrayList<>(batch));

	@Test
	void fullBatchesGoOutAndFlushSendsTheRest() throws Exception {
		try (ThreadlocalBuffer<Integer> buf = new ThreadlocalBuffer<>(3, List.of(copier))) {
			for(int i = 1; i <= 7; i++) {
				buf.add(i);
			}
			// With a batch size of 3, items 1 to 7 fill batches at 3 and 6; item 7 waits until
			// flush.
			assertEquals(List.of(List.of(1, 2, 3), List.of(4, 5, 6)), batches);
			buf.flush();
			assertEquals(List.of(7), batches.get(2));
		}
	}

	@Test
	void threadsNeverShareABatch() throws Exception {
		ThreadlocalBuffer<Integer> buf = new ThreadlocalBuffer<>(2, List.of(copier));
		// However the two threads interleave, each thread's items land in its own batch, giving
		// exactly [1, 3] and [2, 4].
		Thread t1 = new Thread(() -> {
			buf.add(1);
			buf.add(3);
		});
		Thread t2 = new Thread(() -> {
			buf.add(2);
			buf.add(4);
		});
		t1.start();
		t2.start();
		t1.join();
		t2.join();
		assertTrue(batches.containsAll(List.of(List.of(1, 3), List.of(2, 4))));
		assertEquals(2, batches.size());
	}

	@Test
	void withoutListenersNothingIsDelivered() throws Exception {
		// A size of 1 fills a batch on every add, but with no listeners nothing is recorded.
		ThreadlocalBuffer<Integer> buf = new ThreadlocalBuffer<>(1, new ArrayList<ThreadlocalBuffer.Listener<Integer>>());
		buf.add(1);
		buf.flush();
		buf.close();
		assertTrue(batches.isEmpty());
	}

	@Test
	void chunkDataIsCachedPerThread() throws Exception {
		// The first request on a new thread adds one cache entry. The second returns the same
		// array with its bytes zeroed, so the 9 written into it is gone.
		int before = ByteData.getByteCacheCnt();
		Collection<Object> seen = new ArrayList<>();
		Thread t = new Thread(() -> {
			byte[] first = ByteData.getChunkData(false, 16);
			first[0] = 9;
			seen.add(ByteData.getByteCacheCnt());
			byte[] second = ByteData.getChunkData(false, 16);
			assertSame(first, second);
			assertArrayEquals(new byte[16], second);
			seen.add(second);
		});
		t.start();
		t.join();
		assertEquals(before + 1, seen.iterator().next());
		// Assertions inside the thread fail only that thread, so two entries in seen is what shows
		// they passed.
		assertEquals(2, seen.size());
	}
}
