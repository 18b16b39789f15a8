package com.galdalix.deskpdf.onramp;

import com.galdalix.deskpdf.edit.TestPdfs;
import com.galdalix.testing.ModalWatcher;
import com.galdalix.deskpdf.edit.PDFDataObject;
import com.galdalix.deskpdf.edit.actions.SendPDFToOnRampAction;
import com.galdalix.deskpdf.license.LicenseManager;
import com.galdalix.deskpdf.onramp.standin.CloudStandIn;


import java.awt.Desktop;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.netbeans.junit.NbTestCase;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;

/**
 * Send to OnRamp against the cloud host stand-in: File > Send to OnRamp uploads the open PDF once
 * the terms are accepted and OnRampDialog is answered, under the title typed there; the "Open in
 * DocQ" box set there decides whether the answer's page is opened, and the page opened is the one
 * of the id the host answered; Cancel uploads nothing.
 */
public class SendToOnRampTest extends NbTestCase {

	private static String url;
	private String saved;
	private String savedUrl;

	public SendToOnRampTest(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		// no module restore here, so the edition mode stays Default: the app name falls back to
		// the Reader's, as in the program, where assertions are off
		getClass().getClassLoader().setClassAssertionStatus("com.galdalix.deskpdf.edit.ModuleLifecycle", false);
		if (url == null) {
			// the upload URL is read once, when the upload class is first used
			url = "http://localhost:" + CloudStandIn.start(0, new File(getWorkDir(), "cloud")).getAddress().getPort();
			System.setProperty("deskpdf.onramp.url", url);
		}
		saved = LicenseManager.getPreferences().get(OnRampDialog.PREF_KEY + ".oViewer");
		savedUrl = LicenseManager.getPreferences().get(OnRampDialog.PREF_KEY + ".uploadUrl");
	}

	@Override
	protected void tearDown() throws Exception {
		// a send the action started on a thread of its own reads .oViewer after the upload: it ends first
		for (Thread send : Thread.getAllStackTraces().keySet()) {
			if (send instanceof OnRamp.uploadPDF) {
				send.join(20000);
				assertFalse("the send ended", send.isAlive());
			}
		}
		LicenseManager.getPreferences().set(OnRampDialog.PREF_KEY + ".oViewer", saved == null ? " " : saved);
		// the upload URL a login got here is the stand-in's: the machine's own preferences get theirs back
		LicenseManager.getPreferences().set(OnRampDialog.PREF_KEY + ".uploadUrl", savedUrl == null ? " " : savedUrl);
	}

	private File makePdf() throws Exception {
		return TestPdfs.write(new File(getWorkDir(), "shared.pdf"), 1, null, null);
	}

	/** The log of the stand-in browser when it is the default browser, else null. */
	private static File browserLog() {
		String config = System.getenv("XDG_CONFIG_HOME");
		return config == null || !new File(config, "mimeapps.list").isFile() ? null
				: new File(new File(config).getParentFile(), "urls.log");
	}

	/** Answers the options dialog the send shows: types the title, sets "Open in DocQ" as a user would, presses the button. */
	private static void answerDialog(String title, boolean open, String button) throws Exception {
		OnRampDialog dialog = (OnRampDialog) ModalWatcher.await(d -> d instanceof OnRampDialog, 10000);
		SwingUtilities.invokeAndWait(() -> {
			dialog._title.setText(title);
			if (dialog._autolaunch.isSelected() != open) {
				dialog._autolaunch.doClick();
			}
		});
		ModalWatcher.press(dialog, button);
	}

	/** The prompt's and the upload's results, run on a thread of their own with the dialog answered by OK. */
	private static List<String> promptAndUpload(File file, boolean open) throws Exception {
		OnRamp.uploadPDF upload = new OnRamp.uploadPDF(file.getPath(), true, true);
		List<String> results = new java.util.Vector<>();
		Thread thread = new Thread(() -> results.addAll(Arrays.asList(upload.doPrompt(), upload.doUpload())));
		thread.start();
		answerDialog("title", open, "OK");
		thread.join(20000);
		return results;
	}

	private static File waitForUpload(File before) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			File stored = CloudStandIn.getLastStored();
			if (stored != null && !stored.equals(before)) {
				return stored;
			}
			Thread.sleep(50);
		}
		fail("nothing reached the cloud stand-in");
		return null;
	}

	/** Runs Send to OnRamp on the PDF and returns the agree button of the terms it shows. */
	private AbstractButton sendAndAwaitTerms(File file) throws Exception {
		FileUtil.setMIMEType("pdf", "application/pdf");
		LocalFileSystem fs = new LocalFileSystem();
		fs.setRootDirectory(getWorkDir());
		PDFDataObject pdf = (PDFDataObject) DataObject.find(fs.findResource(file.getName()));
		SwingUtilities.invokeAndWait(() -> {
			new SendPDFToOnRampAction(pdf).actionPerformed(null);
		});
		AbstractButton agree = null;
		for (int i = 0; i < 200 && agree == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && agree == null) {
					agree = ModalWatcher.findButton(w, "I agree, send to PDFzen");
				}
			}
		}
		assertNotNull("the terms are shown", agree);
		return agree;
	}

	public void testSendUploadsTheOpenPdfOnceTheTermsAreAccepted() throws Exception {
		File file = makePdf();
		File before = CloudStandIn.getLastStored();
		AbstractButton agree = sendAndAwaitTerms(file);
		assertSame("nothing is sent before the terms are accepted", before, CloudStandIn.getLastStored());
		SwingUtilities.invokeLater(agree::doClick);
		answerDialog("Typed title", false, "OK");
		File stored = waitForUpload(before);
		assertTrue("the stand-in has the PDF's bytes",
				Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(stored.toPath())));
		assertEquals("the title typed in the dialog", "Typed title", CloudStandIn.getName(stored));
	}

	public void testEscapeOnTheTermsUploadsNothing() throws Exception {
		File before = CloudStandIn.getLastStored();
		AbstractButton agree = sendAndAwaitTerms(makePdf());
		JRootPane terms = SwingUtilities.getRootPane(agree);
		SwingUtilities.invokeAndWait(() -> terms.dispatchEvent(new KeyEvent(terms, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
		SwingUtilities.invokeAndWait(() -> { });
		if (terms.isShowing()) {
			ModalWatcher.press(terms, "Cancel");
			SwingUtilities.invokeAndWait(() -> { });
		} else {
			// the send went on: its options are answered as a user would, and its upload awaited
			answerDialog("title", false, "OK");
			waitForUpload(before);
		}
		assertSame("nothing uploaded", before, CloudStandIn.getLastStored());
	}

	/**
	 * With "Open in DocQ" unticked in the dialog the upload opens no page: it returns "" (success)
	 * even where no browser can be started, which it does not when it opens one.
	 */
	public void testTheViewerOptionSetInTheDialogIsTheOneTheUploadReads() throws Exception {
		File file = makePdf();
		File before = CloudStandIn.getLastStored();
		File log = browserLog();
		long logged = log != null && log.isFile() ? log.length() : 0;
		assertEquals(Arrays.asList("", ""), promptAndUpload(file, false));
		assertNotSame(before, waitForUpload(before));
		assertEquals("no page opened", logged, log != null && log.isFile() ? log.length() : 0);
		assertEquals("Sorry, chosen file is inaccessible.",
				new OnRamp.uploadPDF(new File(getWorkDir(), "none.pdf").getPath(), true, true).doUpload());
	}

	/** A login that got an upload URL is remembered: with Remember Login on, the next send asks for no password. */
	public void testTheNextSendAfterALoginAsksForNoPassword() throws Exception {
		String key = OnRampDialog.PREF_KEY;
		String before = LicenseManager.getPreferences().get(key + ".lCache");
		try {
			LicenseManager.getPreferences().set(key + ".uploadUrl", " ");
			LicenseManager.getPreferences().set(key + ".lCache", " ");
			File file = makePdf();
			assertEquals(Arrays.asList("", ""), promptAndUpload(file, false));
			OnRamp.uploadPDF upload = new OnRamp.uploadPDF(file.getPath(), true, true);
			Thread thread = new Thread(upload::doPrompt);
			thread.start();
			OnRampDialog dialog = (OnRampDialog) ModalWatcher.await(d -> d instanceof OnRampDialog, 10000);
			boolean asked = false;
			for (java.awt.Component c : ModalWatcher.all(dialog)) {
				asked |= c instanceof javax.swing.JPasswordField && c.isEnabled();
			}
			ModalWatcher.press(dialog, "OK");
			thread.join(20000);
			assertFalse("no password asked", asked);
		} finally {
			LicenseManager.getPreferences().set(key + ".lCache", before == null ? " " : before);
		}
	}

	public void testCancellingTheDialogUploadsNothing() throws Exception {
		File before = CloudStandIn.getLastStored();
		OnRamp.uploadPDF upload = new OnRamp.uploadPDF(makePdf().getPath(), true, true);
		upload.start();
		answerDialog("title", false, "Cancel");
		upload.join(20000);
		assertFalse("the send ended", upload.isAlive());
		assertSame("nothing uploaded", before, CloudStandIn.getLastStored());
	}

	/**
	 * Needs a browser: the stand-in browser (stubs/bin/browser-standin --setup DIR, which sets
	 * XDG_CONFIG_HOME=DIR/config and logs to DIR/urls.log) and java.awt.Desktop able to browse
	 * (GTK, a D-Bus session). Skipped elsewhere.
	 */
	public void testTheAnswersPageIsOpened() throws Exception {
		File log = browserLog();
		Assume.assumeTrue(log != null && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
		File file = makePdf();
		File before = CloudStandIn.getLastStored();
		assertEquals(Arrays.asList("", ""), promptAndUpload(file, true));
		// the stand-in stores upload N as sharedN.pdf and answers deleteId deleteN
		String id = waitForUpload(before).getName().replace("shared", "delete").replace(".pdf", "");
		List<String> lines = log.isFile() ? Files.readAllLines(log.toPath()) : null;
		assertNotNull("the browser was started", lines);
		assertTrue(lines.toString(), lines.get(lines.size() - 1).endsWith(" " + url + "/admin/" + id));
	}
}
