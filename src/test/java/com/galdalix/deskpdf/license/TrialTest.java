package com.galdalix.deskpdf.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdalix.activation.model.Activation;
import com.galdalix.activation.preferences.AppPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Trial rules: the trial ends once its days have passed (LicenseManager.isExpired, with no
 * licence), and the redundant trial storage keeps the smallest trial length and the largest save
 * count, ignoring a copy that is missing.
 */
public class TrialTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	static {
		System.setProperty("console", "true");
		// Before the module starts, the edition is still Default, whose name is asserted against.
		TrialTest.class.getClassLoader().setClassAssertionStatus("com.galdalix.deskpdf.edit.ModuleLifecycle", false);
	}

	private static String home;
	private static File tmpHome;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void privateHome() throws Exception {
		// The licence manager's store is made under user.home when it is first used.
		home = System.getProperty("user.home");
		tmpHome = Files.createTempDirectory("trialtest").toFile();
		System.setProperty("user.home", tmpHome.getPath());
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", home);
	}

	@Test
	public void trialExpiresWhenItsDaysHavePassed() {
		AppPreferences prefs = LicenseManager.getPreferences();
		long start = Activation.getTrialStart(prefs);
		try {
			int days = Activation.getTrialDays(prefs);
			long now = Activation.currentTimeMillis();

			Activation.setTrialStart(prefs, now - (days - 1) * DAY - DAY / 2); // one day left
			assertFalse(LicenseManager.isExpired());

			Activation.setTrialStart(prefs, now - days * DAY - 1000); // no day left
			assertTrue(LicenseManager.isExpired());
		} finally {
			Activation.setTrialStart(prefs, start);
		}
	}

	@Test
	public void redundantCopiesKeepSmallestTrialAndLargestSaveCount() {
		System.setProperty("user.home", tmp.getRoot().getPath());
		AppPreferences prefs = new AppPreferences("com.galdalix.test", "7d1c2a5e-test-trial", "deskpdf-test", true);
		System.setProperty("user.home", tmpHome.getPath());

		assertEquals("default trial length", Activation.DEFAULT_TRIAL_DAYS, Activation.getTrialDays(prefs));
		prefs.set("TDRE", "30"); // one copy raised by hand
		assertEquals(Activation.DEFAULT_TRIAL_DAYS, Activation.getTrialDays(prefs));

		prefs.set("XSC", "3"); // a save count in one copy only
		assertEquals(3, Activation.getInt(prefs, "XSC", 0, false));
	}
}
