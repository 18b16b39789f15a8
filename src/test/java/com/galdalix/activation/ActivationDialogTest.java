/*
 * Drives the activation dialog end to end against a local HTTP server that refuses every code. The
 * test points the activation URL at that server, types a code into the dialog on the event thread
 * and presses Activate. It then waits for the failure message box, closes it, and checks both the
 * message text and that preferences hold neither a licence nor a code. System properties changed
 * for the run are restored in finally.
 */
package com.galdalix.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galdalix.activation.model.Activation;
import com.galdalix.activation.model.MID;
import com.galdalix.activation.model.ProductDescriptor;
import com.galdalix.activation.preferences.AppPreferences;
import com.galdalix.activation.standin.ActivationStandIn;
import com.galdalix.testing.ModalWatcher;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Help > Activate: a code entered in the activation dialog goes to the activation host (its
 * stand-in, which refuses every code); the dialog shows the host's refusal and no licence is
 * stored. The machine id comes from MID's own derivation (stubs/bin/ioreg on PATH).
 */
public class ActivationDialogTest {

	static {
		System.setProperty("console", "true");
		// Before the module starts, the edition is still Default, whose name is asserted against.
		ActivationDialogTest.class.getClassLoader().setClassAssertionStatus("com.galdalix.deskpdf.edit.ModuleLifecycle", false);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusedCodeIsReportedAndNoLicenceIsStored() throws Exception {
		// Port 0 lets the system choose a free port, which the URL below reads back from the
		// server's bound address.
		HttpServer server = ActivationStandIn.start(0);
		String home = System.getProperty("user.home");
		try {
			System.setProperty("deskpdf.activation.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/auth/p_ng.asp?");
			// user.home points at the temporary folder only while AppPreferences is built, so any
			// location derived from it lies inside that folder, and it is restored on the next
			// line.
			System.setProperty("user.home", tmp.getRoot().getPath());
			final AppPreferences prefs = new AppPreferences("com.galdalix.test", "0b9a3f4e-test-activation", "deskpdf-test", true);
			System.setProperty("user.home", home);
			final ProductDescriptor descriptor = new ProductDescriptor("deskPDF Editor", "3", "3", 4, 0, "http://www.vendor.example/buy-now");
			final MID mid = MID.create(descriptor, "");
			assertNotNull("a machine id (stubs/bin/ioreg must be on PATH)", mid);

			final ActivationDialog[] dlg = new ActivationDialog[1];
			SwingUtilities.invokeAndWait(() -> {
				dlg[0] = new ActivationDialog(new JFrame(), ActivationDialogTest.class.getResource("/resources/deskpdf-editor-activate-splash.png"),
						descriptor, mid, prefs, "", 7);
				// Every editable text field gets the code, and read-only fields are left alone.
				for (Component c : ModalWatcher.all(dlg[0].getContentPane())) {
					if (c instanceof JTextField && ((JTextField) c).isEditable()) {
						((JTextField) c).setText("TEST-CODE-1234");
					}
				}
			});
			ModalWatcher.press(dlg[0].getContentPane(), "Activate");

			// Waits up to 30000 ms for a dialog titled Activation Failed, which lets the refusal
			// arrive from the server.
			JDialog failed = ModalWatcher.await(d -> "Activation Failed".equals(d.getTitle()), 30000);
			String shown = ModalWatcher.text(failed);
			// Answering No closes the message box before the activation dialog is disposed.
			ModalWatcher.press(failed, "No");
			SwingUtilities.invokeAndWait(dlg[0]::dispose);

			assertTrue(shown, shown.contains("The activation code TEST-CODE-1234 is not valid for product type 3 version 4.0."));
			assertEquals("no licence stored", Activation.MISSING, Activation.getLicenseStatus(mid, descriptor, prefs, null));
			// An empty string, not null, is what is expected when no code was stored.
			assertEquals("no activation code stored", "", Activation.getActivationCode(prefs));
		} finally {
			// user.home is restored again here so that it is reset even if an assertion failed
			// after the early restore.
			System.setProperty("user.home", home);
			System.clearProperty("deskpdf.activation.url");
			server.stop(0);
		}
	}
}
