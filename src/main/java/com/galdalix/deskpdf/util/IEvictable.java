package com.galdalix.deskpdf.util;

/**
 * MRUCache calls evict on a value just before dropping it.
 */
public interface IEvictable {

	/**
	 * Tells object to get rid of its non-essential resources.
	 */
	public void evict();

}
