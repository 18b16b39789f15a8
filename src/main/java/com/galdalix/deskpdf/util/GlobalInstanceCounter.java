package com.galdalix.deskpdf.util;

import java.util.WeakHashMap;

/**
 * Debugging class used to count currently existing instances.<br>
 * Instances are held weakly, so collected ones are no longer counted.<br>
 * <br>
 */
public class GlobalInstanceCounter<T> {

	private volatile WeakHashMap<T, Boolean> instances = new WeakHashMap<T, Boolean>();

	/**
	 * The instance is a map key, so adding it twice counts it once.
	 */
	public final synchronized void add(T t) {
		instances.put(t, Boolean.TRUE);
	}

	public final synchronized int size() {
		return instances.size();
	}

}
