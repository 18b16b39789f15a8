package com.galdalix.common.exception;

/**
 * Unchecked exception carrying an error code and its cause.
 */
public class DDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public DDException(int code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
