package com.galdalix.image;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects kept by one printing thread between the slices of a print job (the rasterized page,
 * the page content counts), plus the print method chosen for the page being printed.
 */
public final class PrintObjectCache {

    /** How pages are printed; the order is that of the preferences' combo box. */
    public static enum PrintMethod {
        AutoDetect, DrawText, RasterizePage, QuickDraft
    }

    private static final String PRINT_METHOD_KEY = PrintObjectCache.class.getName() + ".PrintMethod";

    private static final ThreadLocal<PrintObjectCache> THREAD_CACHE = new ThreadLocal<PrintObjectCache>() {
        @Override
        protected PrintObjectCache initialValue() {
            return new PrintObjectCache();
        }
    };

    private final Map<String, Object> objects = new HashMap<String, Object>();

    public static PrintObjectCache getThreadCache() {
        return THREAD_CACHE.get();
    }

    /** Records the print method of the page the current thread prints now. */
    public static void setThreadPrintMethod(PrintMethod printMethod) {
        getThreadCache().set(PRINT_METHOD_KEY, printMethod);
    }

    public Object get(String key) {
        return objects.get(key);
    }

    public void set(String key, Object value) {
        objects.put(key, value);
    }
}
