/*
 * Checks that the preferences dialog round-trips one setting through storage. The test forces the
 * Reader edition and points user.home at a cleared work folder, so the first load sees defaults.
 * It stores those defaults, then changes the print method in the dialog and presses OK. A fresh
 * load must then return the chosen method and leave the untouched autolaunch flag as it was.
 */
package com.galdalix.deskpdf.preferences;

import com.galdalix.testing.ModalWatcher;
import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.image.PrintObjectCache;

import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;

import org.netbeans.junit.NbTestCase;

/**
 * The preferences dialog's OK stores what it shows, and the next load reads it back.
 */
public class PreferencesTest extends NbTestCase {

	public PreferencesTest(String name) {
		super(name);
	}

	@Override
	protected boolean runInEQ() {
		// The dialog is built, edited and clicked inside the test, so the whole test runs on the
		// event dispatch thread.
		return true;
	}

	public void testOkStoresWhatLoadReadsBack() throws Exception {
		clearWorkDir();
		// The edition mode is set to Reader through its private static field before any
		// preferences are created or loaded.
		Field mode = ModuleLifecycle.class.getDeclaredField("currentMode");
		mode.setAccessible(true);
		mode.set(null, ModuleLifecycle.Mode.Reader);
		String home = System.getProperty("user.home");
		// The AppPreferences below is created while user.home points at the freshly cleared work
		// folder, so the first load finds nothing stored; the finally block puts the old home
		// back.
		System.setProperty("user.home", getWorkDirPath());
		try {
			AppPreferences prefs = new AppPreferences("com.galdalix.deskpdf.test", "h7-test-uuid", "deskpdftest", true);
			Preferences loaded = Preferences.load(prefs);
			assertEquals(PrintObjectCache.PrintMethod.AutoDetect, loaded.getPrintMethod());
			assertEquals("no scanner is stored yet", "", loaded.getDefaultScanner());
			// what OK stores when no scanner module fills the scanner row: empty values
			loaded.store(prefs);
			assertEquals("", Preferences.load(prefs).getDefaultPaperSize());

			PreferencesDialog dlg = new PreferencesDialog(new JFrame(), prefs, loaded);
			// the first combo box is the print method, in PrintMethod order
			ModalWatcher.find(dlg.getContentPane(), JComboBox.class, new ArrayList<JComboBox>()).get(0).setSelectedIndex(3);
			for (AbstractButton b : ModalWatcher.find(dlg.getContentPane(), AbstractButton.class, new ArrayList<AbstractButton>())) {
				if ("OK".equals(b.getText())) {
					// Every button labelled OK is clicked; its store is what the next load reads
					// back.
					b.doClick();
				}
			}
			dlg.dispose();

			Preferences again = Preferences.load(prefs);
			assertEquals(PrintObjectCache.PrintMethod.QuickDraft, again.getPrintMethod());
			// The autolaunch flag is not touched in the dialog, so it must come back unchanged
			// after OK.
			assertEquals(loaded.isAutolaunchConverted(), again.isAutolaunchConverted());
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
