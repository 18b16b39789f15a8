package com.galdalix.deskpdf.edit;

import java.awt.Desktop;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.lang.reflect.Method;

/**
 * Hooks a method into the macOS application menu's Preferences item, through
 * java.awt.Desktop where the platform supports it.
 */
public final class OSXAdapter {

	/**
	 * handler is invoked on target, without arguments, when the user picks Preferences. Does
	 * nothing where the desktop has no preferences menu.
	 */
	public static void setPreferencesHandler(final Object target, final Method handler) {
		if (!Desktop.isDesktopSupported()) {
			return;
		}
		Desktop desktop = Desktop.getDesktop();
		if (!desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
			return;
		}
		desktop.setPreferencesHandler(new PreferencesHandler() {
			public void handlePreferences(PreferencesEvent e) {
				try {
					handler.invoke(target);
				} catch (Exception ex) {
					System.out.println("OSXAdapter could not run " + handler.getName() + ": " + ex);
				}
			}
		});
	}

	private OSXAdapter() {
	}
}
