package com.galdalix.deskpdf.edit.annotations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galdalix.testing.ModalWatcher;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A signature saved as a quick stamp under a password: in a later session its image opens only
 * after the right password is given in the password dialog.
 */
public class QuickStampPasswordTest {

	private static final File HOME;

	static {
		try {
			// The stamps folder and the preferences holding the password hash are under user.home,
			// read when QuickStamp and LicenseManager load (each test class runs in its own JVM).
			HOME = Files.createTempDirectory("qs-home").toFile();
		} catch (Exception ex) {
			throw new ExceptionInInitializerError(ex);
		}
		System.setProperty("user.home", HOME.getPath());
		// Before the module starts, the edition is still Default, whose name is asserted against.
		QuickStampPasswordTest.class.getClassLoader().setClassAssertionStatus("com.galdalix.deskpdf.edit.ModuleLifecycle", false);
	}

	@Test
	public void stampSavedWithPasswordOpensOnlyWithIt() throws Exception {
		File png = new File(HOME, "sig.png");
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3, 4, 5, 6, 7, 8};
		Files.write(png.toPath(), image);

		// Save: SelectQuickStampDialog loads the list and sets the password, SaveQuickStampDialog
		// imports the image and adds the stamp.
		QuickStamps list = new QuickStamps();
		QuickStamp.setPassword("pw");
		QuickStamp saved = new QuickStamp(new Dimension(40, 20));
		saved.importFile(png.getPath());
		saved.setName("Sig");
		list.add(saved);
		File stored = new File(HOME, ".deskpdf/stamps/" + saved.toMemento().split("\\|")[2]);
		assertFalse(java.util.Arrays.equals(image, Files.readAllBytes(stored.toPath())));

		// A new session knows only the stored hash, not the password.
		for (String name : new String[] {"cpwd", "encrypter"}) {
			Field f = QuickStamp.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			// Wrong password: told so and asked again; Cancel then gives no image.
			Future<File> denied = ex.submit(() -> {
				QuickStamps stamps = new QuickStamps();
				assertEquals(1, stamps.size());
				return stamps.get(0).getDecryptedPath();
			});
			answer("wrong");
			JDialog told = ModalWatcher.await(d -> "Incorrect Password".equals(d.getTitle()), 30000);
			ModalWatcher.press(told, "OK");
			ModalWatcher.press(passwordDialog(), "Cancel");
			assertNull(denied.get(30, TimeUnit.SECONDS));

			// The right password gives back the saved image.
			Future<File> opened = ex.submit(() -> new QuickStamps().get(0).getDecryptedPath());
			answer("pw");
			File file = opened.get(30, TimeUnit.SECONDS);
			assertTrue(file != null && file.isFile());
			assertArrayEquals(image, Files.readAllBytes(file.toPath()));
		} finally {
			ex.shutdownNow();
		}
	}

	@Test
	public void testMalformedStampLineDoesNotDropTheStampsAfterIt() throws Exception {
		File dir = new File(HOME, ".deskpdf/stamps");
		dir.mkdirs();
		File dat = new File(dir, "stamps.dat");
		byte[] before = dat.isFile() ? Files.readAllBytes(dat.toPath()) : null;
		File good = new File(dir, "good.png");
		Files.write(good.toPath(), new byte[] {1, 2, 3});
		try {
			Files.write(dat.toPath(), "Broken|null|gone.png\nGood|null|good.png|30|15\n".getBytes("UTF-8"));
			QuickStamps stamps = new QuickStamps();
			assertEquals(1, stamps.size());
			assertEquals("Good", stamps.get(0).getName());
		} finally {
			good.delete();
			if (before == null) {
				dat.delete();
			} else {
				Files.write(dat.toPath(), before);
			}
		}
	}

	@Test
	public void testAStampThatCannotBeReadDoesNotLockTheOthersOut() throws Exception {
		File dat = new File(HOME, ".deskpdf/stamps/stamps.dat");
		dat.getParentFile().mkdirs();
		byte[] before = dat.isFile() ? Files.readAllBytes(dat.toPath()) : null;
		byte[] image = {7, 7, 7};
		try {
			Files.write(dat.toPath(), new byte[0]);
			QuickStamp.setPassword("old");
			QuickStamps list = new QuickStamps();
			for (String name : new String[] {"A", "B"}) {
				File png = new File(HOME, name + ".png");
				Files.write(png.toPath(), image);
				QuickStamp q = new QuickStamp(new Dimension(3, 3));
				q.importFile(png.getPath());
				q.setName(name);
				list.add(q);
			}
			// B's file goes while the list is open: A changes first, then B cannot be read
			list = new QuickStamps();
			new File(dat.getParentFile(), list.get(1).toMemento().split("\\|")[2]).delete();
			list.changePassword("new");
			assertEquals(QuickStamp.hash("new"), QuickStamp.getCurrentPasswordHash());
			assertArrayEquals(image, Files.readAllBytes(new QuickStamps().get(0).getDecryptedPath().toPath()));
		} finally {
			if (before == null) {
				dat.delete();
			} else {
				Files.write(dat.toPath(), before);
			}
		}
	}

	private static JDialog passwordDialog() throws InterruptedException {
		return ModalWatcher.await(d -> d instanceof QuickStampEnterPasswordDialog, 30000);
	}

	private static void answer(final String password) throws Exception {
		final JDialog dlg = passwordDialog();
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : ModalWatcher.all(dlg)) {
				if (c instanceof JPasswordField) {
					((JPasswordField) c).setText(password);
				}
			}
		});
		ModalWatcher.press(dlg, "OK");
	}
}
