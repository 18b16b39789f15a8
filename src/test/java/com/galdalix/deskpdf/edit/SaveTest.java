/*
 * Tests run on the event queue against a LocalFileSystem rooted at an emptied work dir. setUp
 * forces ModuleLifecycle's static currentMode to Reader by reflection. It also registers
 * DiskMapper as the URLMapper through MockServices, so URL-to-file lookups resolve into that file
 * system. Each test writes a PDF, opens it through OpenCookie, changes its rotation or security,
 * and saves through SaveCookie or SaveAsCapable. It then reads the file back with a fresh
 * PDDocument to check what reached the disk.
 */
package com.galdalix.deskpdf.edit;

import de.intarsys.pdf.content.common.CSCreator;
import de.intarsys.pdf.crypt.StandardSecurityHandler;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.tools.locator.FileLocator;

import com.galdalix.testing.ModalWatcher;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.netbeans.junit.MockServices;
import org.netbeans.junit.NbTestCase;
import org.openide.cookies.OpenCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.URLMapper;
import org.openide.loaders.DataObject;
import org.openide.loaders.SaveAsCapable;

/**
 * Save and Save As of a changed document, through the cookies the program's File menu uses.
 */
public class SaveTest extends NbTestCase {

	private LocalFileSystem disk;

	public SaveTest(String name) {
		super(name);
	}

	@Override
	protected boolean runInEQ() {
		return true;
	}

	@Override
	protected void setUp() throws Exception {
		clearWorkDir();
		// the mode ModuleLifecycle.restored() settles on without an edition marker
		Field mode = ModuleLifecycle.class.getDeclaredField("currentMode");
		// The field is private and static, so it is made accessible and set with a null instance.
		mode.setAccessible(true);
		mode.set(null, ModuleLifecycle.Mode.Reader);
		disk = new LocalFileSystem();
		disk.setRootDirectory(getWorkDir());
		// no masterfs here: the local file system stands for the disk, also for FileUtil.toFileObject
		DiskMapper.disk = disk;
		// DiskMapper reads the static disk field, so that field is set before the mapper is
		// registered.
		MockServices.setServices(DiskMapper.class);
	}

	/**
	 * This mapper resolves only URLs to file objects; getURL gives nothing back.
	 */
	public static final class DiskMapper extends URLMapper {
		static LocalFileSystem disk;

		@Override
		public URL getURL(FileObject fo, int type) {
			return null;
		}

		@Override
		public FileObject[] getFileObjects(URL url) {
			// The URL is made relative to the root directory, so that, for example, the file URL
			// of workdir/copy.pdf becomes "copy.pdf".
			String rel = disk.getRootDirectory().toURI().relativize(URI.create(url.toString())).getPath();
			// The root is refreshed first, so files made on disk since the last look, such as a
			// Save As copy, can be found.
			disk.getRoot().refresh();
			FileObject fo = disk.findResource(rel);
			// A path that is not found yields null rather than an empty array.
			return fo == null ? null : new FileObject[] { fo };
		}
	}

	public static File writePdf(File file, int pages) throws Exception {
		PDDocument doc = PDDocument.createNew();
		for (int ii = 0; ii < pages; ii++) {
			PDPage page = (PDPage) PDPage.META.createNew();
			doc.addPageNode(page);
			CSCreator creator = CSCreator.createNew(page);
			// Each page gets a filled 200 by 200 square, and no rotation is set, so page 1 starts
			// at 0.
			creator.penRectangle(72, 500, 200, 200);
			creator.pathFillNonZero();
			creator.close();
		}
		doc.save(new FileLocator(file), null);
		doc.close();
		return file;
	}

	private PDFDataObject open(String name) throws Exception {
		// The test just wrote the file straight to disk, so the file system is refreshed before
		// the lookup.
		disk.refresh(true);
		PDFDataObject pdf = (PDFDataObject) DataObject.find(disk.findResource(name));
		pdf.getLookup().lookup(OpenCookie.class).open();
		return pdf;
	}

	private static int rotationOfFirstPage(File file) throws Exception {
		return rotationOfFirstPage(file, null);
	}

	private static int rotationOfFirstPage(File file, String password) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		// The password is passed as the "password" option. Without it the document is opened with
		// no password.
		if (password != null) {
			options.put("password", password);
		}
		PDDocument doc = PDDocument.createFromLocator(new FileLocator(file), options);
		try {
			return doc.getPageTree().getFirstPage().getRotate();
		} finally {
			// The document is closed even when opening the page tree or reading the rotation
			// fails.
			doc.close();
		}
	}

	public void testSaveKeepsARotation() throws Exception {
		File file = writePdf(new File(getWorkDir(), "doc.pdf"), 2);
		PDFDataObject pdf = open("doc.pdf");
		assertNull("nothing to save yet", pdf.getLookup().lookup(SaveCookie.class));
		// The current page of a freshly opened document is page 1, which is the page that
		// rotationOfFirstPage later reads back.
		pdf.setPageRotationClockwise(pdf.getDocEditComponent().getScene());
		pdf.setModified(true);
		SaveCookie save = pdf.getLookup().lookup(SaveCookie.class);
		assertNotNull("a change makes the document saveable", save);
		save.save();
		assertFalse(pdf.isModified());
		// The file is read back from disk, so 90 shows that the rotation was written.
		assertEquals(90, rotationOfFirstPage(file));
	}

	public void testFailedCopyBackKeepsTheDocumentModified() throws Exception {
		File file = writePdf(new File(getWorkDir(), "doc.pdf"), 2);
		PDFDataObject pdf = open("doc.pdf");
		pdf.setPageRotationClockwise(pdf.getDocEditComponent().getScene());
		pdf.setModified(true);
		// A directory now stands where the file was, so writing the saved document back to that
		// path fails.
		assertTrue(file.delete() && file.mkdir());
		// The error dialog is modal and holds up save() on this thread, so another thread waits
		// for it and presses OK.
		Thread dismisser = new Thread(() -> {
			try {
				ModalWatcher.press(ModalWatcher.await(d -> ModalWatcher.text(d).contains("Unable to save document"), 30000), "OK");
			} catch (InterruptedException ignored) {
			}
		});
		dismisser.start();
		pdf.getLookup().lookup(SaveCookie.class).save();
		// The thread is joined with a time limit, so a dialog that never appears cannot hang the
		// test.
		dismisser.join(30000);
		assertTrue("the edits are not in the file", pdf.isModified());
	}

	public void testSaveAsWritesANewFileThatOpens() throws Exception {
		File original = writePdf(new File(getWorkDir(), "doc.pdf"), 2);
		PDFDataObject pdf = open("doc.pdf");
		pdf.setPageRotationClockwise(pdf.getDocEditComponent().getScene());
		pdf.setModified(true);
		// The name is given with no extension, and the check below expects ".pdf" to be added.
		pdf.getLookup().lookup(SaveAsCapable.class).saveAs(disk.getRoot(), "copy");
		File copy = new File(getWorkDir(), "copy.pdf");
		assertTrue("a .pdf is added to the name", copy.isFile());
		assertEquals("the original is left as it was", 0, rotationOfFirstPage(original));
		assertEquals(90, rotationOfFirstPage(copy));
		// The copy is looked up through the same file system, and it must already have an editor
		// open.
		PDFDataObject reopened = (PDFDataObject) DataObject.find(disk.findResource("copy.pdf"));
		assertNotNull("the new file is opened", reopened.getDocEditComponent());
		assertEquals(2, reopened.getPageCount());
	}

	public void testPasswordsFromTheSecurityDialogsAreNeededToReopen() throws Exception {
		File file = writePdf(new File(getWorkDir(), "doc.pdf"), 1);
		PDFDataObject pdf = open("doc.pdf");
		// what SecurityDialog's Add Security and SecurityPasswordsDialog's user password do
		pdf.getSecurityLevel().addSecurity("owner1", "");
		// The owner password is set through addSecurity and the user password afterwards. The
		// cleared permission flag is checked below through the reread file's security handler.
		pdf.getSecurityLevel().setUserPassword("user1");
		pdf.getSecurityLevel().setPermissionFlag(4, false);
		SaveCookie save = pdf.getLookup().lookup(SaveCookie.class);
		assertNotNull("new security makes the document saveable", save);
		save.save();
		try {
			// Opening with no password fails with "password missing", and opening with a wrong one
			// fails with "wrong password".
			rotationOfFirstPage(file);
			fail("the saved file opens without a password");
		} catch (Exception expected) {
			assertEquals("password missing", expected.getMessage());
		}
		try {
			rotationOfFirstPage(file, "other");
			fail("the saved file opens with a wrong password");
		} catch (Exception expected) {
			assertEquals("wrong password", expected.getMessage());
		}
		// The owner password opens the file, and the rotation is still 0 because only security
		// changed.
		assertEquals(0, rotationOfFirstPage(file, "owner1"));
		Map<String, String> options = new HashMap<String, String>();
		options.put("password", "user1");
		PDDocument doc = PDDocument.createFromLocator(new FileLocator(file), options);
		try {
			// The permissions are read from the handler of the document opened with the user
			// password.
			StandardSecurityHandler sh = (StandardSecurityHandler) doc.cosGetDoc().stGetDoc().getReadSecurityHandler().getSecurityHandler();
			assertFalse("printing is refused as set", sh.getPermissionFlags().mayPrint());
			assertTrue(sh.getPermissionFlags().mayModify());
		} finally {
			doc.close();
		}
	}
}
