package com.galdalix.deskpdf.scan;

import com.galdalix.deskpdf.edit.TestPdfs;
import com.galdalix.testing.ModalWatcher;
import com.galdalix.cli.DeskCLIHandler;
import com.galdalix.deskpdf.edit.DeskCLIOpener;
import com.galdalix.deskpdf.edit.DocEditComponent;
import com.galdalix.deskpdf.edit.PDFDataObject;
import com.galdalix.deskpdf.license.LicenseManager;
import com.galdalix.deskpdf.preferences.Preferences;
import com.galdalix.scan2pdf.PageSize;

import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.tools.file.TempTools;

import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.netbeans.junit.MockServices;
import org.netbeans.junit.NbTestCase;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.URLMapper;
import org.openide.loaders.DataObject;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * File > Scan to PDF with the scanner stand-in: the scanned pages go into the open document, or
 * open as a new document when none is open; and the paper sizes load.
 */
public class ScanToPdfTest extends NbTestCase {

	/** Maps local files to file objects, as the platform's file system bridge does in the program. */
	public static final class LocalFiles extends URLMapper {
		private static final java.util.Map<File, LocalFileSystem> folders = new java.util.HashMap<File, LocalFileSystem>();

		@Override
		public URL getURL(FileObject fo, int type) {
			return null;
		}

		@Override
		public synchronized FileObject[] getFileObjects(URL url) {
			try {
				File file = "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
				if (file == null || !file.isFile()) {
					return null;
				}
				LocalFileSystem fs = folders.get(file.getParentFile());
				if (fs == null) {
					fs = new LocalFileSystem();
					fs.setRootDirectory(file.getParentFile());
					folders.put(file.getParentFile(), fs);
				}
				fs.getRoot().refresh();
				FileObject fo = fs.findResource(file.getName());
				return fo == null ? null : new FileObject[] { fo };
			} catch (Exception e) {
				return null;
			}
		}
	}

	private String savedScanner;
	private static boolean windowSystemShown;

	public ScanToPdfTest(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		// no module restore here, so the edition mode stays Default: the app name falls back to
		// the Reader's, as in the program, where assertions are off
		getClass().getClassLoader().setClassAssertionStatus("com.galdalix.deskpdf.edit.ModuleLifecycle", false);
		TempTools.setTempDir(getWorkDir());
		if (!windowSystemShown) {
			MockServices.setServices(LocalFiles.class);
			// the window system with its modes, as the program starts it
			com.galdalix.deskpdf.edit.OpenPdfTest.showWindowSystem();
			windowSystemShown = true;
		}
		savedScanner = LicenseManager.getEditorPreferences().getDefaultScanner();
	}

	@Override
	protected void tearDown() throws Exception {
		Preferences prefs = LicenseManager.getEditorPreferences();
		prefs.setDefaultScanner(savedScanner);
		prefs.store(LicenseManager.getPreferences());
		SwingUtilities.invokeAndWait(() -> {
			for (TopComponent tc : WindowManager.getDefault().findMode("editor").getTopComponents()) {
				// the scan's changes are dropped, so no "Save before closing?" dialog blocks the close
				if (tc instanceof DocEditComponent) {
					((DocEditComponent) tc).getDataObject().setModified(false);
				}
				tc.close();
			}
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w != WindowManager.getDefault().getMainWindow()) {
					w.dispose();
				}
			}
		});
	}

	private PDFDataObject open(int pages) throws Exception {
		File file = TestPdfs.write(new File(getWorkDir(), "open.pdf"), pages, null, null);
		PDFDataObject pdf = (PDFDataObject) DataObject.find(URLMapper.findFileObject(file.toURI().toURL()));
		SwingUtilities.invokeAndWait(() -> pdf.getLookup().lookup(OpenCookie.class).open());
		return pdf;
	}

	/** Clicks the button of a showing window, waiting for the window to show up. */
	private static void click(String text) throws Exception {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				AbstractButton b = w.isShowing() ? ModalWatcher.findButton(w, text) : null;
				if (b != null && b.isEnabled()) {
					SwingUtilities.invokeLater(b::doClick);
					return;
				}
			}
			Thread.sleep(50);
		}
		fail("no window with a " + text + " button");
	}

	private static <T> T waitFor(Callable<T> value) throws Exception {
		for (int i = 0; i < 300; i++) {
			T v = value.call();
			if (v != null && !Boolean.FALSE.equals(v)) {
				return v;
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static DocEditComponent openEditor() throws Exception {
		DocEditComponent[] found = new DocEditComponent[1];
		SwingUtilities.invokeAndWait(() -> {
			for (TopComponent tc : WindowManager.getDefault().findMode("editor").getTopComponents()) {
				if (tc instanceof DocEditComponent && tc.isOpened()) {
					found[0] = (DocEditComponent) tc;
				}
			}
		});
		return found[0];
	}

	public void testScanInsertsItsPagesIntoTheOpenPdf() throws Exception {
		PDFDataObject pdf = open(2);
		assertNotNull("the PDF is open", waitFor(ScanToPdfTest::openEditor));
		SwingUtilities.invokeLater(() -> new ScanPDFAction().actionPerformed(null));
		click("Scan");
		// the pages come through the insert dialog, which inserts before the current page
		click("OK");
		assertEquals(Integer.valueOf(3), waitFor(() -> pdf.pdGetDoc().getPageTree().getCount() == 3 ? 3 : null));
		assertEquals("Stand-in Scanner", LicenseManager.getEditorPreferences().getDefaultScanner());
	}

	public void testScanOpensANewDocumentWhenNoneIsOpen() throws Exception {
		assertNull(openEditor());
		if (DeskCLIHandler.INSTANCE == null) {
			new DeskCLIHandler();
		}
		// as the module does once the window system is up
		DeskCLIHandler.INSTANCE.setFileOpener(new DeskCLIOpener());
		SwingUtilities.invokeLater(() -> new ScanPDFAction().actionPerformed(null));
		click("Scan");
		DocEditComponent opened = waitFor(ScanToPdfTest::openEditor);
		assertNotNull("the scan opens as a document", opened);
		PDDocument doc = opened.getDataObject().pdGetDoc();
		assertEquals(1, doc.getPageTree().getCount());
		// the stand-in's page is 850 x 1100 pixels, which auto-detect sizes as US Letter
		assertEquals(612f, doc.getPageTree().getFirstPage().getMediaBox().getWidth(), 0.1f);
		assertEquals(792f, doc.getPageTree().getFirstPage().getMediaBox().getHeight(), 0.1f);
	}

	public void testPaperSizesLoad() {
		assertEquals(0, PageSize.getPageSizes().get(0).getWidth());
		assertEquals("Auto Detect", PageSize.getPageSizes().get(0).getName());
		PageSize letter = PageSize.find("us letter");
		assertEquals(612, letter.getWidth());
		assertEquals(792, letter.getHeight());
		assertEquals(595, PageSize.find("A4").getWidth());
		assertEquals(842, PageSize.find("A4").getHeight());
		assertNotNull(PageSize.find("US Legal"));
		assertNotNull(PageSize.find("A3"));
	}
}
