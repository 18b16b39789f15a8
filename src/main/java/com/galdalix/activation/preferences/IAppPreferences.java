package com.galdalix.activation.preferences;

/**
 * Interface for storing preferences
 */
public interface IAppPreferences {

    /**
     * @param key
     * @return the value of the property corresponding to key
     */
    public abstract String get(final String key);

    /**
     * @param key
     * @param value
     * @return TRUE if saved successfully, FALSE otherwise
     */
    public abstract boolean set(final String key, final String value);

}
