package com.galdalix.activation.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class AppProperties {
    private Properties properties = new Properties();
    private File location;

    /**
     * @param uuid
     *            name of the properties file
     * @param baseDir
     *            directory below the user home that holds the file
     */
    public AppProperties(String uuid, String baseDir) {
        this.location = new File(new File(System.getProperty("user.home")), baseDir);
        this.location = new File(location, uuid);
        init();
    }

    /**
     * @param key
     * @return the value of the property corresponding to key
     */
    public final String get(final String key) {
        return properties.getProperty(key);
    }

    /**
     * @param key
     * @param value
     * @return true if successfully saved, false otherwise
     */
    public final boolean set(final String key, final String value) {
        properties.setProperty(key, value);
        flush();
        return true;

    }

    private void init() {
        try {
            if (location.exists()) {
                FileInputStream fi = new FileInputStream(location);
                properties.load(fi);
                fi.close();
            }
        } catch (IOException e) {
            // Just return - app should handle this as if it had not been
            // initialized.
        }
    }

    private void flush() {
        try {
            // just in case the prefs dir was removed
            location.getParentFile().mkdirs();
            try (FileOutputStream fo = new FileOutputStream(location)) {
                properties.store(fo, "settings");
            }
        } catch (IOException e) {
            // Just return, we tried
        }
    }
}
