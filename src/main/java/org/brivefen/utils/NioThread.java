/*
 * Daemon thread whose hash code is the id passed in, with uncaught exceptions routed to
 * Utils.uncaughtExceptionHandler.
 */
package org.brivefen.utils;

final class NioThread extends Thread{
	final int hc;
	public NioThread(Runnable target, String name, int id) {
		super(target, name);
		this.hc  = id;
		this.setUncaughtExceptionHandler(Utils.uncaughtExceptionHandler);
		this.setDaemon(true);
	}
	
	@Override
	public int hashCode() {
		return hc;
	}
}
