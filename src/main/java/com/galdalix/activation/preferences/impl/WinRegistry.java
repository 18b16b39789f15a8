/*
 * Each public call opens a key through a private native method of the platform Preferences class,
 * does one read, create or write, and closes the handle in a finally block. Strings go to the
 * natives as UTF-8 with a trailing zero byte and come back with trailing zeros removed. Native
 * error codes become IllegalArgumentException, except that a key that cannot be opened reads as
 * null.
 */
package com.galdalix.activation.preferences.impl;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

/**
 * Reads and writes string values in the Windows registry through the private native methods of
 * java.util.prefs.WindowsPreferences (Windows only; Java 9 and later need
 * --add-opens java.prefs/java.util.prefs=ALL-UNNAMED). Every failure is thrown to the caller.
 */
public final class WinRegistry {

	/**
	 * Status code the natives return for success; any other value is treated as an error.
	 */
	private static final int REG_SUCCESS = 0;
	/**
	 * Access masks passed to the open native: read-only for readString, full access for
	 * writeStringValue.
	 */
	private static final int KEY_READ = 0x20019;
	private static final int KEY_ALL_ACCESS = 0xf003f;

	/**
	 * The runtime class of the user root, which on Windows is WindowsPreferences, where the
	 * private natives are declared.
	 */
	private static final Class<?> PREFS_CLASS = Preferences.userRoot().getClass();

	/**
	 * The value, or null when the key or the value does not exist.
	 */
	public static String readString(int hkey, String key, String valueName) throws Exception {
		// openKey returns 0 for any open failure, so a missing key and a denied key both read as
		// null.
		long handle = openKey(hkey, key, KEY_READ);
		if (handle == 0) {
			return null;
		}
		try {
			byte[] value = (byte[]) method("WindowsRegQueryValueEx", long.class, byte[].class)
					.invoke(null, handle, toCstr(valueName));
			return value == null ? null : fromCstr(value);
		} finally {
			closeKey(handle);
		}
	}

	public static void createKey(int hkey, String key) throws Exception {
		// The native returns {handle, status}; only the key's existence is wanted, so the handle
		// is closed at once.
		long[] ret = (long[]) method("WindowsRegCreateKeyEx", long.class, byte[].class)
				.invoke(null, rootHandle(hkey), toCstr(key));
		if (ret[1] != REG_SUCCESS) {
			throw new IllegalArgumentException("rc=" + ret[1] + "  key=" + key);
		}
		closeKey(ret[0]);
	}

	public static void writeStringValue(int hkey, String key, String valueName, String value) throws Exception {
		long handle = openKey(hkey, key, KEY_ALL_ACCESS);
		if (handle == 0) {
			throw new IllegalArgumentException("cannot open key " + key);
		}
		try {
			int rc = (Integer) method("WindowsRegSetValueEx", long.class, byte[].class, byte[].class)
					.invoke(null, handle, toCstr(valueName), toCstr(value));
			if (rc != REG_SUCCESS) {
				throw new IllegalArgumentException("rc=" + rc + "  key=" + key + "  value=" + valueName);
			}
		} finally {
			closeKey(handle);
		}
	}

	private static long openKey(int hkey, String key, int access) throws Exception {
		long[] ret = (long[]) method("WindowsRegOpenKey", long.class, byte[].class, int.class)
				.invoke(null, rootHandle(hkey), toCstr(key), access);
		// Element 1 is the status and element 0 the handle; 0 stands for failure.
		return ret[1] == REG_SUCCESS ? ret[0] : 0;
	}

	private static void closeKey(long handle) throws Exception {
		method("WindowsRegCloseKey", long.class).invoke(null, handle);
	}

	/**
	 * The lookup and setAccessible are repeated on every call; nothing is cached.
	 */
	private static Method method(String name, Class<?>... types) throws Exception {
		Method m = PREFS_CLASS.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m;
	}

	private static long rootHandle(int hkey) {
		// Widens the root key without sign extension: an int such as 0x80000001, which is negative
		// as an int, becomes 2147483649L.
		return hkey & 0xFFFFFFFFL;
	}

	/**
	 * Appends one zero terminator: "ab" becomes the three bytes a, b, 0.
	 */
	private static byte[] toCstr(String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		byte[] result = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, result, 0, bytes.length);
		return result;
	}

	/**
	 * Removes every trailing zero, so {a, b, 0, 0} gives "ab".
	 */
	private static String fromCstr(byte[] bytes) {
		int len = bytes.length;
		while (len > 0 && bytes[len - 1] == 0) {
			len--;
		}
		return new String(bytes, 0, len, StandardCharsets.UTF_8);
	}

	private WinRegistry() {
	}
}
