/*
 * Picks a family of lock factories by name; each call builds a new lock: get() a plain one,
 * getReentrant() a reentrant one, getRWLock() a decorated fair ReentrantReadWriteLock. lf uses the
 * defaults, wf the AtomicWF classes, jv fair java.util.concurrent locks.
 */
package org.brivefen.utils;

import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.brivefen.utils.lock.AtomicLock;
import org.brivefen.utils.lock.AtomicReentrantLock;
import org.brivefen.utils.lock.AtomicWFLock;
import org.brivefen.utils.lock.AtomicWFReentrantLock;

enum LockTypes {
	wf {
		ALock getReentrant() {
			return new AtomicWFReentrantLock();
		}

		ALock get() {
			return new AtomicWFLock();
		}

		ARWLock getRWLock() {
			return Utils.decorate( new ReentrantReadWriteLock(true));
		}
		
	},
	lf,
	jv {
		ALock getReentrant() {
			return Utils.decorate( new ReentrantLock(true));
		}
		
		// jv has no separate non-reentrant lock: get() returns a new fair ReentrantLock.
		ALock get() {
			return getReentrant();
		}
		
		@Override
		ARWLock getRWLock() {
			return Utils.decorate( new ReentrantReadWriteLock(true));
		}
	};

	ARWLock getRWLock() {
		return Utils.decorate( new ReentrantReadWriteLock(true));
	}
	
	ALock getReentrant() {
		return new AtomicReentrantLock();
	}

	ALock get() {
		return new AtomicLock();
	}

	/**
	 * Case-insensitive match on the constant name; null, empty or unmatched input prints a notice
	 * to standard output and yields lf.
	 */
	static LockTypes get(String type) {
		if(!NullCheck.isNullOrEmpty(type)) {
			for(LockTypes lt : values()) {
				if(type.equalsIgnoreCase(lt.name())) {
					return lt;
				}
			}
		}
		System.out.println("Unknown system parameter(brivefen.lock) value '"+type+"' Specified , known value 'jv' - java reentrant lock, 'lf' - Lock free lock, 'wf' - Wait free lock default to lf!");
		return LockTypes.lf;
	}

}
