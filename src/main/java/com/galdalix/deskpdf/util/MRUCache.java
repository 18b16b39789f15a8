/*
 * Size-bounded map kept in access order, so the least recently used entry is dropped once size
 * exceeds maxSize, and IEvictable values are told to evict.
 */
package com.galdalix.deskpdf.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final float LOAD_FACTOR = 0.75f;

	private int maxSize;

	public MRUCache(int maxSize) {
		// For maxSize 10 the initial capacity is ceil(13.33)+1 = 15, and true selects access
		// order.
		super((int) Math.ceil(maxSize / LOAD_FACTOR) + 1, LOAD_FACTOR, true);
		this.maxSize = maxSize;
	}

	@Override
	protected final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		boolean evict = (size() > maxSize);
		if (evict && (eldest.getValue() instanceof IEvictable))
			((IEvictable) eldest.getValue()).evict();
		return evict;
	}

}
