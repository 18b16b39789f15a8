package com.galdalix.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.deskpdf.edit.actions.CheckForUpdatesAction;
import com.galdalix.testing.ModalWatcher;
import com.galdalix.update.standin.UpdateStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Check for updates: the Updater reads the latest version from the update host (its stand-in
 * serving a folder) and a full install is needed only while the installed APP_VERSION of the
 * launcher configuration is lower.
 */
public class UpdaterTest {

	static {
		System.setProperty("console", "true");
		// Before the module starts, the edition is still Default, whose name is asserted against.
		UpdaterTest.class.getClassLoader().setClassAssertionStatus("com.galdalix.deskpdf.edit.ModuleLifecycle", false);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Starts the update host's stand-in with the latest version 5 (one Updater serves the whole
	 * JVM, so every test reads that version) and points the program at it.
	 */
	private HttpServer startHost() throws Exception {
		File host = tmp.newFolder("host");
		File versionDir = new File(host, "updates/reader/2012");
		versionDir.mkdirs();
		Files.writeString(new File(versionDir, "version.txt").toPath(), "5\n");
		HttpServer server = UpdateStandIn.start(host.toPath(), 0);
		System.setProperty("deskpdf.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/updates/%s/2012");
		return server;
	}

	/** The Updater, its preferences kept in the test's folder. */
	private Updater updater() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		AppPreferences prefs = new AppPreferences("com.galdalix.test", "5e0c8d21-test-update", "deskpdf-test", true);
		System.setProperty("user.home", home);
		return Updater.getUpdater(prefs);
	}

	@Test
	public void updateNeededOnlyBelowTheHostsVersion() throws Exception {
		File cluster = tmp.newFolder("app", "deskpdf");
		File conf = new File(tmp.newFolder("app", "etc"), "deskpdf.conf");

		HttpServer server = startHost();
		String dirs = System.getProperty("netbeans.dirs");
		try {
			System.setProperty("netbeans.dirs", cluster.getPath());
			Updater updater = updater();
			assertEquals("5", updater.getLatestVersion());

			Files.writeString(conf.toPath(), "APP_VERSION=4\n");
			assertTrue(updater.isNeedFullInstall());
			Files.writeString(conf.toPath(), "APP_VERSION=5\n");
			assertFalse(updater.isNeedFullInstall());
			assertEquals(CheckForUpdatesAction.UpdateResult.CONTINUE, CheckForUpdatesAction.ensureLatestFullVersion(updater, false));
			Files.writeString(conf.toPath(), "APP_VERSION=6\n");
			assertFalse(updater.isNeedFullInstall());
		} finally {
			if (dirs == null) {
				System.clearProperty("netbeans.dirs");
			} else {
				System.setProperty("netbeans.dirs", dirs);
			}
			System.clearProperty("deskpdf.update.url");
			server.stop(0);
		}
	}

	@Test
	public void updateTheHostDoesNotHaveIsReportedAsFailed() throws Exception {
		HttpServer server = startHost();
		try {
			Updater updater = updater();
			String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/download/deskPDF_reader2012.dmg";
			FutureTask<Boolean> update = new FutureTask<>(() -> updater.update(new JFrame(), "deskPDF Reader", missing, false));
			new Thread(update).start();
			JDialog error = ModalWatcher.await(d -> "Error".equals(d.getTitle()), 10000);
			assertTrue(ModalWatcher.text(error), ModalWatcher.text(error).contains("Update Failed."));
			ModalWatcher.press(error, "OK");
			assertFalse("the update is reported as failed", update.get(30, TimeUnit.SECONDS));
		} finally {
			System.clearProperty("deskpdf.update.url");
			server.stop(0);
		}
	}
}
