/*
 * Unchecked wrapper that carries a checked exception as its cause.
 */
package com.galdalix.swingapp.util;

/** Runtime Exception (Unchecked)
 */
public class DDSwingException extends RuntimeException {

	public DDSwingException(Exception ex) {
		super(ex);
	}
}
