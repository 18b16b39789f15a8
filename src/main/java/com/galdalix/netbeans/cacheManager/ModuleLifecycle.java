package com.galdalix.netbeans.cacheManager;

import java.io.File;

/**
 * Decides whether the user directory's cache (var/cache) is wiped so the next start rebuilds it.
 * setClearAppCache marks it after an error; setKeepAppCache, called once start-up went through,
 * takes the mark back. A marked cache is deleted when the JVM shuts down, after the platform has
 * written its own caches.
 */
public final class ModuleLifecycle {

	private static volatile boolean clearAppCache = false;
	private static boolean hookInstalled = false;

	public static void setKeepAppCache() {
		clearAppCache = false;
	}

	public static synchronized void setClearAppCache() {
		clearAppCache = true;
		if (!hookInstalled) {
			hookInstalled = true;
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
				public void run() {
					if (clearAppCache) {
						wipeCache();
					}
				}
			}, "Clear App Cache"));
		}
	}

	private static void wipeCache() {
		String ud = System.getProperty("netbeans.user");
		if (ud == null || ud.equals("memory")) {
			return;
		}
		delete(new File(new File(new File(ud), "var"), "cache"));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}

	private ModuleLifecycle() {
	}
}
