/*
 * Each test opens a generated PDF in its own editor, runs one Page menu action or queues a
 * DocAssembly, then reads the page order back from the page tree and steps back and forth through
 * the editor's UndoRedo. The tests run on the event queue. setUp roots a LocalFileSystem at an
 * emptied work dir, so files are found by name alone. tearDown closes every DocEditComponent still
 * open, source documents included, so no editor carries over into the next test. Page order is
 * read by walking the page tree from its first page through getNextPage, not through the scene.
 */
package com.galdalix.deskpdf.edit;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.tools.locator.FileLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.netbeans.junit.NbTestCase;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;
import org.openide.windows.TopComponent;

/**
 * Page operations as the Page menu runs them on an open document: rotate, delete (the last page
 * too), copy and move pages through DocAssembly, each undone and redone through the editor's
 * UndoRedo. Page n of a test PDF is 600+n points wide (tag), so the order can be read back.
 */
public class PageOperationsTest extends NbTestCase {

	public PageOperationsTest(String name) {
		super(name);
	}

	/**
	 * The editor's Swing components and the page actions are driven directly from the test, so the
	 * test runs on the AWT event queue.
	 */
	@Override
	protected boolean runInEQ() {
		return true;
	}

	private LocalFileSystem disk;

	@Override
	protected void setUp() throws Exception {
		// Several tests reuse the names target.pdf and source.pdf, so the work dir is emptied
		// first and each test starts from freshly written files.
		clearWorkDir();
		disk = new LocalFileSystem();
		disk.setRootDirectory(getWorkDir());
	}

	@Override
	protected void tearDown() throws Exception {
		for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
			if (tc instanceof DocEditComponent) {
				((DocEditComponent) tc).getDataObject().setModified(false);
				tc.close();
			}
		}
	}

	/** Writes a PDF whose page n is 600+n points wide, opens it like File > Open and returns it. */
	private PDFDataObject open(String name, int pages) throws Exception {
		PDDocument doc = PDDocument.createNew();
		// The loop counts from 1, so for pages = 3 the widths are 601, 602 and 603.
		for (int ii = 1; ii <= pages; ii++) {
			PDPage page = (PDPage) PDPage.META.createNew();
			page.setMediaBox(new CDSRectangle(0, 0, 600 + ii, 792));
			doc.addPageNode(page);
		}
		// The document is saved to the work dir and closed, so the editor opened below reads it
		// from disk.
		doc.save(new FileLocator(new File(getWorkDir(), name)), null);
		doc.close();
		// The file was written outside the local file system, so a refresh is needed before
		// findResource can see it.
		disk.getRoot().refresh();
		DataObject dob = DataObject.find(disk.findResource(name));
		// Opening is expected to finish within this call, because the editor is looked up right
		// after it.
		dob.getLookup().lookup(OpenCookie.class).open();
		assertNotNull("an editor is open for " + name, editor((PDFDataObject) dob));
		return (PDFDataObject) dob;
	}

	/**
	 * The editor is found in the data object's own lookup, so the check in open also shows that
	 * opening put it there.
	 */
	private static DocEditComponent editor(PDFDataObject pdf) {
		return pdf.getLookup().lookup(DocEditComponent.class);
	}

	/** The tags of the document's pages in order. */
	private static List<Integer> tags(PDFDataObject pdf) {
		List<Integer> tags = new ArrayList<Integer>();
		PDPage page = pdf.pdGetDoc().getPageTree().getFirstPage();
		while (page != null) {
			// The width is a float, and rounding it turns, for example, 603.0 into tag 3.
			tags.add(Math.round(page.getMediaBox().getWidth()) - 600);
			page = page.getNextPage();
		}
		return tags;
	}

	private static int rotation(PDFDataObject pdf, int pageNumber) {
		// Page numbers here are 1-based, while getPageAt counts from 0.
		return pdf.pdGetDoc().getPageTree().getPageAt(pageNumber - 1).getRotate();
	}

	public void testRotateCurrentPageAndUndo() throws Exception {
		PDFDataObject pdf = open("rotate.pdf", 2);
		DocEditComponent dec = editor(pdf);
		// No page was chosen, so the current page is page 1. Clockwise gives 90, upside down adds
		// 180 for 270, and counterclockwise takes 90 off for 180.
		new actions_RotatePageClockwise(pdf).actionPerformed(null);
		assertEquals(90, rotation(pdf, 1));
		new actions_RotatePageUpsideDown(pdf).actionPerformed(null);
		assertEquals(270, rotation(pdf, 1));
		new actions_RotatePageCounterClockwise(pdf).actionPerformed(null);
		assertEquals(180, rotation(pdf, 1));
		assertEquals("only the current page turns", 0, rotation(pdf, 2));
		// The page image's width in the scene must match the page size the data object reports
		// after the turns.
		assertEquals("the scene shows the turned page on its side", pdf.getPage(1).getPageSize().width,
				dec.getScene().getPageImage(1).getSize().width);

		// The three undos go back through 270, 90 and 0, the reverse of the three turns. canUndo
		// then being false shows that each turn was exactly one step and that opening recorded
		// none.
		dec.getUndoRedo().undo();
		assertEquals(270, rotation(pdf, 1));
		dec.getUndoRedo().undo();
		assertEquals(90, rotation(pdf, 1));
		dec.getUndoRedo().undo();
		assertEquals(0, rotation(pdf, 1));
		assertFalse(dec.getUndoRedo().canUndo());
		dec.getUndoRedo().redo();
		assertEquals(90, rotation(pdf, 1));
	}

	public void testDeleteCurrentPageAndUndo() throws Exception {
		PDFDataObject pdf = open("delete.pdf", 3);
		DocEditComponent dec = editor(pdf);
		// Page 2 is made current, so the delete removes the middle page.
		dec.getScene().setCurrentPage(2);
		new actions_DeletePage(pdf).actionPerformed(null);
		assertEquals(Arrays.asList(1, 3), tags(pdf));
		assertEquals(2, dec.getScene().getPageCount());
		dec.getUndoRedo().undo();
		assertEquals(Arrays.asList(1, 2, 3), tags(pdf));
		assertEquals(3, dec.getScene().getPageCount());
		dec.getUndoRedo().redo();
		assertEquals(Arrays.asList(1, 3), tags(pdf));
	}

	public void testDeleteLastPageLeavesEmptyPageAndUndoBringsItBack() throws Exception {
		PDFDataObject pdf = open("single.pdf", 1);
		DocEditComponent dec = editor(pdf);
		// The only page is deleted: hasNoPages reports true, yet the tree still holds one page.
		// That page is not tag 1, so it is a placeholder and not the old page.
		new actions_DeletePage(pdf).actionPerformed(null);
		assertTrue(pdf.hasNoPages());
		assertEquals("the empty placeholder page stays", 1, pdf.pdGetDoc().getPageTree().getCount());
		assertFalse(tags(pdf).contains(1));
		dec.getUndoRedo().undo();
		assertFalse(pdf.hasNoPages());
		assertEquals(Arrays.asList(1), tags(pdf));
	}

	/** Queues a DocAssembly on the target editor as actions_InsertFromExistingFile.insertPages does. */
	private static void assemble(boolean copy, PDFDataObject source, PDFDataObject target, List<Integer> pages, int after) {
		DocEditComponent dec = editor(target);
		// The checks after each call show that adding the DocAssembly to the undo manager also
		// carries it out. Page numbers are 1-based and taken in list order, and after is a page
		// number in the target.
		dec.getUndoManager().add(dec, new DocAssembly(copy, source, target, pages, after, true), false);
	}

	public void testCopyPagesFromAnotherDocumentAndUndo() throws Exception {
		PDFDataObject target = open("target.pdf", 2);
		PDFDataObject source = open("source.pdf", 3);
		// Source pages 3 and 2 go after target page 1, ahead of target page 2. Target 1,2 becomes
		// 1,3,2,2, and the source is left as it was.
		assemble(true, source, target, Arrays.asList(3, 2), 1);
		assertEquals("copies in the chosen order after page 1", Arrays.asList(1, 3, 2, 2), tags(target));
		assertEquals(Arrays.asList(1, 2, 3), tags(source));
		assertEquals(4, editor(target).getScene().getPageCount());
		editor(target).getUndoRedo().undo();
		assertEquals(Arrays.asList(1, 2), tags(target));
		editor(target).getUndoRedo().redo();
		assertEquals(Arrays.asList(1, 3, 2, 2), tags(target));
	}

	public void testMovePagesFromAnotherDocumentAndUndo() throws Exception {
		PDFDataObject target = open("target.pdf", 2);
		PDFDataObject source = open("source.pdf", 4);
		// Moving source pages 2 and 4 after target page 2 appends them to 1,2, giving 1,2,2,4, and
		// leaves the source with 1,3.
		assemble(false, source, target, Arrays.asList(2, 4), 2);
		assertEquals(Arrays.asList(1, 2, 2, 4), tags(target));
		assertEquals(Arrays.asList(1, 3), tags(source));
		editor(target).getUndoRedo().undo();
		assertEquals(Arrays.asList(1, 2), tags(target));
		assertEquals("moved pages go back to their places", Arrays.asList(1, 2, 3, 4), tags(source));
	}

	public void testRearrangeWithinDocumentAndUndo() throws Exception {
		PDFDataObject pdf = open("rearrange.pdf", 4);
		// Here after counts positions in the original numbering, so moving page 1 after page 4
		// gives 2,3,4,1.
		assemble(false, pdf, pdf, Arrays.asList(1), 4);
		assertEquals(Arrays.asList(2, 3, 4, 1), tags(pdf));
		editor(pdf).getUndoRedo().undo();
		assertEquals(Arrays.asList(1, 2, 3, 4), tags(pdf));

		// moving pages next to where they are already is no change and is not recorded
		assemble(false, pdf, pdf, Arrays.asList(2, 3), 1);
		// The earlier undo emptied the history, so canUndo being false shows that this no-op added
		// no step.
		assertEquals(Arrays.asList(1, 2, 3, 4), tags(pdf));
		assertFalse(editor(pdf).getUndoRedo().canUndo());
	}
}
