package org.brivefen.nioserver;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Test fixture for the server class that Utils looks up by name: it hands out one executor for
 * both of Utils' lookups.
 */
public class Server {

	/**
	 * A daemon thread, so the executor does not keep the JVM alive after tests. Tasks from both
	 * getters share it and run one at a time.
	 */
	public static final ScheduledExecutorService EXE = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "server-exe");
		t.setDaemon(true);
		return t;
	});

	public static ScheduledExecutorService getExecutorService() {
		return EXE;
	}

	public static ScheduledExecutorService getScheduledExecutorService() {
		return EXE;
	}
}
