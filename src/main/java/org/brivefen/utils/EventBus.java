/*
 * Routes named events to listeners registered under that name in two priority tiers: each dispatch
 * runs every High listener for the name, then every Low one. register files a listener into its
 * tier's map through getCollection and returns a handle that removes it again. Dispatch runs on
 * the caller's thread unless an Executor is given. A listener's exception goes to an error
 * handler, so the remaining listeners still run.
 */
package org.brivefen.utils;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class EventBus< E > implements AutoCloseable {
	
	public enum Priority {
		/**
		 * Each tier picks the map it reads: High uses hlisteners, and Low's override uses
		 * llisteners.
		 */
		High, Low {
			@Override
			<E> Map<String, Collection<Listener< E >>> getListeners (EventBus< E > eb) {
				return eb.llisteners;
			}
		};
		
		<E> Map<String, Collection<Listener< E >>> getListeners (EventBus< E > eb) {
			return eb.hlisteners;
		}
	}
	
	/**
	 * The default error handler prints the failing listener's stack trace and lets the dispatch go
	 * on.
	 */
	static final Thread.UncaughtExceptionHandler SYSTEM_LOG_HANDLER = (t, e) -> e.printStackTrace();
	
	private final String name;
	
	final Map<String, Collection<Listener< E >>> hlisteners = Utils.newConcurrentMemoryMap();
	final Map<String, Collection<Listener< E >>> llisteners = Utils.newConcurrentMemoryMap();

	public EventBus(String name) {
		this.name = name;
	}

	public RegistrationHandler<E> register(String eventName, Listener< E > listener) {
		return register(eventName, listener, Priority.High);
	}
	
	/**
	 * A listener added twice runs twice, and each call of the returned handler removes one
	 * occurrence.
	 */
	public RegistrationHandler<E> register(String eventName, Listener< E > listener, Priority priority) {
		if (NullCheck.isNullOrEmpty(eventName) || listener == null || priority == null) {
			throw new IllegalArgumentException("Invalid argument passed");
		}
		
		Collection<Listener<E>> coll = getCollection(eventName, priority.getListeners(this));
			
		coll.add(listener);
		
		return () -> coll.remove ( listener );
	}
	
	public void unregisterAll () {
		unregister(llisteners);
		unregister(hlisteners);
	}
	
	/**
	 * Each list is cleared before the map is emptied, so handlers from register that still hold a
	 * list find nothing left in it.
	 */
	void unregister (Map<String, Collection<Listener<E>>> listeners) {
		Set<Map.Entry<String, Collection<Listener<E>>>> entrySet = listeners.entrySet();
		if(entrySet!= null) {
			for(Map.Entry<String, Collection<Listener<E>>> entry : entrySet) {
				entry.getValue().clear();
			}
		}
		listeners.clear();
	}
	
	/**
	 * getCollection never returns null and adds an empty list for an unknown name, so this leaves
	 * empty entries behind.
	 */
	public void unregister (String eventName) {
		Collection<Listener<E>> coll = getCollection(eventName, llisteners);
		if(coll!=null){
			coll.clear();
		}
		coll = getCollection(eventName, hlisteners);
		if(coll!=null){
			coll.clear();
		}
	}
	
	/**
	 * The list is copy-on-write, so a dispatch walks a snapshot while listeners are added or removed.
	 * Of two threads adding the same new name at once, putIfAbsent keeps the first list for both.
	 */
	Collection<Listener<E>> getCollection ( String eventName, Map<String, Collection<Listener<E>>> listeners) {
		Collection<Listener<E>> coll = listeners.get(eventName);
			
		if(coll == null) {	
			coll = Utils.newConcurrentArrList();	
			Collection<Listener<E>> first = listeners.putIfAbsent(eventName, coll);
			if(first != null) {
				coll = first;
			}
		}
		
		return coll;
	}
	
	public void dispatch (String eventName, E event) {
		dispatch (eventName, event, SYSTEM_LOG_HANDLER);
	}
	
	public void dispatch (String eventName, E event, Executor exe) {
		dispatch (eventName, event, SYSTEM_LOG_HANDLER, exe);
	}
	
	public void dispatch (String eventName, E event, Thread.UncaughtExceptionHandler onError) {
		process(eventName, event, onError);
	}
	
	/**
	 * With an executor the call returns at once and the listeners run later on the executor; with
	 * null they run here.
	 */
	public void dispatch (String eventName, E event, Thread.UncaughtExceptionHandler onError, Executor exe) {			
		if(exe!=null) {
			exe.execute(() -> process(eventName, event, onError));
		}
		else {
			process(eventName, event, onError);
		}
	}
	
	@FunctionalInterface
	public interface RegistrationHandler<E> {
		void unregister();
	}
	
	/**
	 * Null events and empty names are dropped without notice.
	 */
	void process(String eventName, E event, Thread.UncaughtExceptionHandler onError) {
		if(event == null || NullCheck.isNullOrEmpty(eventName)){
			return;
		}
		
		process(eventName, event, onError, hlisteners);
		process(eventName, event, onError, llisteners);
	}
	
	void process(String eventName, E event, Thread.UncaughtExceptionHandler handler, Map<String, Collection<Listener<E>>> listeners) {
		Collection<Listener<E>> coll = listeners.get(eventName);
		
		if(coll!=null) {
			for(Listener<E> l : coll) {
				try{
					l.listen( event, this );
				}catch(Throwable e){
					handler.uncaughtException(Thread.currentThread(), e);
				}
			}
		}
	}
	
	@FunctionalInterface
	public interface Listener<E> {
		void listen(E event, EventBus<E> bus);
	}

	@Override
	public void close() throws Exception {
		unregisterAll();
	}
	
	@Override
	public String toString() {
		return "EventBus [name=" + name + "]";
	}
}
