/*
 * Exercises EventBus with String events: listeners registered under an event name run in priority
 * order, failures go to the handler given to dispatch, and listeners can be removed singly, by
 * name or all at once by close. Dispatch can also run on a given executor. Each test builds its
 * listeners on the shared bus field and checks what they appended to heard.
 */
package org.brivefen.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class EventBusTest {

	/**
	 * JUnit Jupiter makes a new test instance per method by default, so each test starts with an
	 * empty list and a fresh bus.
	 */
	final List<String> heard = new ArrayList<>();
	final EventBus<String> bus = new EventBus<>("test");

	@Test
	void highListenersRunFirstAndFailuresReachTheHandler() {
		List<Throwable> errors = new ArrayList<>();
		// This Low listener is registered first yet runs after the one registered later with no
		// priority. The throwing listener between them does not stop the rest; its exception
		// reaches the handler.
		bus.register("e", (ev, b) -> heard.add("low " + ev), EventBus.Priority.Low);
		bus.register("e", (ev, b) -> {
			throw new IllegalStateException("boom");
		});
		bus.register("e", (ev, b) -> heard.add("high " + ev));
		bus.dispatch("e", "1", (t, e) -> errors.add(e));
		assertEquals(List.of("high 1", "low 1"), heard);
		assertEquals("boom", errors.get(0).getMessage());
		// A null event reaches no listener: heard stays at its two entries.
		bus.dispatch("e", null);
		assertEquals(2, heard.size());
		assertThrows(IllegalArgumentException.class, () -> bus.register("", (ev, b) -> {}));
	}

	@Test
	void listenersCanBeRemoved() throws Exception {
		// The handle's unregister removes only this listener, so "b" still runs. Unregistering by
		// name then drops all of "e", and after close even "f" hears nothing.
		EventBus.RegistrationHandler<String> handle = bus.register("e", (ev, b) -> heard.add("a"));
		bus.register("e", (ev, b) -> heard.add("b"), EventBus.Priority.Low);
		handle.unregister();
		bus.dispatch("e", "x");
		assertEquals(List.of("b"), heard);
		bus.unregister("e");
		bus.dispatch("e", "x");
		bus.register("f", (ev, b) -> heard.add("f"));
		bus.close();
		bus.dispatch("f", "x");
		assertEquals(List.of("b"), heard);
	}

	@Test
	void aListenerCanRemoveItselfDuringDispatch() {
		List<EventBus.RegistrationHandler<String>> handles = new ArrayList<>();
		handles.add(bus.register("e", (ev, b) -> {
			heard.add("once");
			// The listener removes itself while the bus is dispatching. The others still run in
			// that pass, and the second dispatch skips it, giving once, b, c, b, c.
			handles.get(0).unregister();
		}));
		bus.register("e", (ev, b) -> heard.add("b"));
		bus.register("e", (ev, b) -> heard.add("c"));
		bus.dispatch("e", "x");
		bus.dispatch("e", "x");
		assertEquals(List.of("once", "b", "c", "b", "c"), heard);
	}

	@Test
	void dispatchRunsOnTheExecutor() throws Exception {
		ExecutorService exe = Executors.newSingleThreadExecutor(r -> new Thread(r, "bus-exe"));
		bus.register("e", (ev, b) -> heard.add(Thread.currentThread().getName()));
		// Shutting down and awaiting termination makes sure the queued dispatch has finished
		// before heard is read.
		bus.dispatch("e", "x", exe);
		exe.shutdown();
		assertTrue(exe.awaitTermination(5, TimeUnit.SECONDS));
		assertEquals(List.of("bus-exe"), heard);
	}
}
