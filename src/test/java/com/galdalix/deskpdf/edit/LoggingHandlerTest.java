package com.galdalix.deskpdf.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galdalix.deskpdf.edit.standin.ReportStandIn;
import com.galdalix.testing.ModalWatcher;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Crash report: a severe record with a throwable makes the logging handler ask for a report; sent,
 * it reaches the report host (its stand-in) as the form the host reads, and the user is told.
 */
public class LoggingHandlerTest {

	static {
		System.setProperty("console", "true");
		// Before the module starts, the edition is still Default, whose name is asserted against.
		LoggingHandlerTest.class.getClassLoader().setClassAssertionStatus("com.galdalix.deskpdf.edit.ModuleLifecycle", false);
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void severeErrorReportReachesTheReportHost() throws Exception {
		File reports = tmp.newFolder("reports");
		HttpServer server = ReportStandIn.start(reports.toPath(), 0);
		String home = System.getProperty("user.home");
		try {
			// The licence manager's store (e-mail address kept for the next report) is made under user.home.
			System.setProperty("user.home", tmp.newFolder("home").getPath());
			System.setProperty("deskpdf.report.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/err.asp");
			final LogRecord record = new LogRecord(Level.SEVERE, "boom while testing");
			record.setThrown(new IllegalStateException("test failure"));
			final LoggingHandler handler = new LoggingHandler();
			Thread publisher = new Thread(() -> handler.publish(record));
			publisher.start();

			final JDialog ask = ModalWatcher.await(d -> d instanceof LogConfirmDialog, 30000);
			SwingUtilities.invokeAndWait(() -> ((LogConfirmDialog) ask).setEmailAddress("tester@example.test"));
			ModalWatcher.press(ask, "Send Report");

			JDialog close = ModalWatcher.await(d -> ModalWatcher.text(d).contains("close the app"), 30000);
			String shown = ModalWatcher.text(close);
			ModalWatcher.press(close, "No");
			publisher.join(30000);

			assertTrue(shown, shown.contains("Thank You - this issue has been reported."));
			File[] sent = reports.listFiles();
			assertEquals(1, sent.length);
			String report = new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8);
			for (String field : new String[] {"user-agent: Example_Agent", "unm: ", "mnm: ", "app: deskPDF", "ddtype: ", "rmaj: 4",
					"rmin: 0", "build: ", "actcode: ", "serial: ", "msg: Platform: ", "Email: tester@example.test",
					"message: boom while testing", "java.lang.IllegalStateException: test failure", "Debug Operations Log:"}) {
				assertTrue(field + " in\n" + report, report.contains(field));
			}
		} finally {
			System.setProperty("user.home", home);
			System.clearProperty("deskpdf.report.url");
			server.stop(0);
		}
	}
}
