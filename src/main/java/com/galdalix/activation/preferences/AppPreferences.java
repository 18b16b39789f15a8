package com.galdalix.activation.preferences;

import com.galdalix.activation.model.AException;
import com.galdalix.activation.model.SymmetricEncrypter;

import java.io.File;

public class AppPreferences {
    // Symmetric encryption key
    private static final byte[] SYMMETRIC_KEY = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', 'K', 'E', 'Y',
            '0', '1', };

    private IAppPreferences prefs;
    private String appKey;
    private File prefsDir;
    private AppProperties[] redundantLocations;

    private SymmetricEncrypter encrypter;

    /**
     * @param appKey
     *            the static identifier used to store prefs
     * @param forceUser
     *            - set to TRUE to force user profile settings storage, false to
     *            signal to implementation that it can store them as to its best
     *            judgment.
     */
    public AppPreferences(String domain, String uuid, final String appKey, final boolean forceUser) {
        this.appKey = appKey;
        this.prefs = AppPreferencesFactory.createPreferences(domain, appKey, forceUser);
        //
        // Put a file in the user's home directory for storing
        // config and prefs
        //
        prefsDir = new File(new File(System.getProperty("user.home")), "." + appKey);
        prefsDir.mkdirs();
        redundantLocations = new AppProperties[] { new AppProperties(uuid, ".galdalix"),
                new AppProperties(uuid, "." + appKey) };
    }

    /**
     * @param key
     * @return the value of the pref for the given key
     */
    public final String get(final String key) {
        String val = prefs.get(key);
        try {
            val = getEncrypter().decryptString(val);
        } catch (AException e) {
            //
            // There was a problem decrypting the value, we will just
            // return the raw value
            //
        }
        return val;
    }

    /**
     * @return the app key with which this AppPreferences object was
     *         instantiated
     */
    public final String getAppKey() {
        return appKey;
    }

    /**
     * @return the directory containing the persistent preference files
     */
    public final File getPreferencesDir() {
        return prefsDir;
    }

    /**
     * @param key
     * @return the value of the pref for the given key from all storage
     *         locations.
     */
    public final String[] getR(final String key) {
        String[] result = new String[redundantLocations.length + 1];
        result[0] = get(key);
        for (int i = 1; i < result.length; i++) {
            String val = redundantLocations[i - 1].get(key);
            result[i] = val == null ? val : getEncrypter().decryptString(val);
        }
        return result;
    }

    /**
     * @param key
     * @param value
     * @return
     */
    public final boolean set(final String key, final String value) {
        return set(key, value, false);
    }

    /**
     * @param key
     * @param value
     * @param redundant
     *            - If set to true, also store the data in the redundant
     *            property files
     * @return true if set successfully, false otherwise
     */
    public final boolean set(final String key, final String value, final boolean redundant) {
        String encrypted = getEncrypter().encrypt(value);
        if (redundant) {
            for (AppProperties ap : redundantLocations) {
                ap.set(key, encrypted);
            }
        }
        return prefs.set(key, encrypted);
    }

    /**
     * @param key
     * @return
     */
    public final int getInt(final String key) {
        String s = get(key);
        //
        // We allow for null cases and numbers that can't be parsed
        //
        int result = -1;
        try {
            result = s != null ? Integer.parseInt(s) : -1;
        } catch (NumberFormatException e) {
            // toss, return default value
        }
        return result;
    }

    /**
     * @param key
     * @param value
     * @return
     */
    public final boolean set(final String key, final int value) {
        return set(key, Integer.toString(value));
    }

    /**
     * @param key
     * @return
     */
    public final boolean getBool(final String key) {
        String s = get(key);
        return ((s != null) && s.equals("true"));
    }

    /**
     * @param key
     * @param value
     * @return
     */
    public final boolean set(final String key, final boolean value) {
        return set(key, Boolean.toString(value));
    }

    private SymmetricEncrypter getEncrypter() {
        if (encrypter == null) {
            encrypter = new SymmetricEncrypter(new String(SYMMETRIC_KEY));
        }
        return encrypter;
    }
}
