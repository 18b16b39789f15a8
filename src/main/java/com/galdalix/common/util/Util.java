package com.galdalix.common.util;

/**
 * Small string and thread helpers shared across modules.
 */
public final class Util {

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * True for null or empty text.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean safeEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Sleeps without throwing; an interrupt ends the sleep early and keeps the interrupt flag.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private Util() {
	}
}
