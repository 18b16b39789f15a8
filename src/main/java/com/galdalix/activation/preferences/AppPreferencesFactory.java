package com.galdalix.activation.preferences;

import com.galdalix.activation.model.MID;
import com.galdalix.activation.preferences.impl.OSAppPreferencesMac;
import com.galdalix.activation.preferences.impl.OSAppPreferencesOther;
import com.galdalix.activation.preferences.impl.OSAppPreferencesWindows;

/**
 * A factory for creating preferences stores based on underlying functionality
 * of particular operating systems.
 */
public class AppPreferencesFactory {
	/**
	 * @param domain
	 * 			the preferences domain
	 * @param appKey
	 * 			the application key
	 * @param forceUser
	 *            - set to TRUE to force user profile settings storage, false to
	 *            signal to implementation that it can store them as to its best
	 *            judgment.
	 * @return an implementation of the IAppPreferences interface
	 */
	public static IAppPreferences createPreferences(String domain,
			String appKey, boolean forceUser) {
		if (MID.getOS() == MID.OS.WINDOWS) {
			return new OSAppPreferencesWindows(domain, appKey, forceUser);
		}
		else if (MID.getOS() == MID.OS.OSX) {
			return new OSAppPreferencesMac(domain, appKey, forceUser);
		}
		//
		// Any other operating system falls back to the generic implementation.
		//
		else {
			return new OSAppPreferencesOther(domain, appKey, forceUser);
		}
		
	}
}
