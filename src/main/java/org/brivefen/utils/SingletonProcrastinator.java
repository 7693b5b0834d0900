package org.brivefen.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Puts off making the object until the first call on its proxy, then makes every call on that one
 * object.
 */
public final class SingletonProcrastinator<T> implements InvocationHandler {

	public interface Factory<T> {
		T create();
	}

	final Factory<T> factory;
	/**
	 * Volatile, so a thread that finds obj set outside the lock also sees it fully built.
	 */
	volatile T obj;

	SingletonProcrastinator(Factory<T> factory) {
		this.factory = factory;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		T o = obj;
		if(o == null) {
			// Checked again under the lock, so threads calling at once make only one object.
			synchronized (this) {
				o = obj;
				if(o == null) {
					// If create throws, obj stays null and the next call tries again.
					obj = o = factory.create();
				}
			}
		}
		try {
			return method.invoke(o, args);
		} catch (InvocationTargetException e) {
			// Unwrapped, so callers see the object's own exception rather than
			// InvocationTargetException.
			throw e.getCause();
		}
	}
}
