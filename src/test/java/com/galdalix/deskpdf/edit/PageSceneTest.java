/*
 * Tests build a PageScene straight from a PDFDataObject, with no editor window around it, and
 * place it in a DocScrollPane inside a 700 by 500 frame. They then drive navigation and zoom on
 * the event queue. A listener keeps the ID of each "setCurrentPage" event, which the tests read as
 * the new page number. Page positions are compared in view coordinates, by converting a page
 * image's bounds from local to scene to view.
 */
package com.galdalix.deskpdf.edit;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.netbeans.junit.NbTestCase;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;

/**
 * Page navigation and zoom of a three-page document in the editor's scroll pane: the bounds of
 * page turning and zooming, the page shown at the top of the view, and the fit modes.
 */
public class PageSceneTest extends NbTestCase {

	public PageSceneTest(String name) {
		super(name);
	}

	@Override
	protected boolean runInEQ() {
		return true;
	}

	private JFrame frame;
	private PageScene scene;
	/**
	 * The IDs of setCurrentPage events, in the order the scene fires them.
	 */
	private final List<Integer> pageEvents = new ArrayList<Integer>();

	@Override
	protected void setUp() throws Exception {
		TestPdfs.write(new File(getWorkDir(), "three.pdf"), 3, null, null);
		LocalFileSystem disk = new LocalFileSystem();
		disk.setRootDirectory(getWorkDir());
		PDFDataObject pdfData = (PDFDataObject) DataObject.find(disk.findResource("three.pdf"));
		// The data object must initialize successfully before a scene can be built on it.
		assertTrue(pdfData.initialize());
		scene = new PageScene(pdfData, null);
		scene.addListener(new Notifier.Listener() {
			public void actionPerformed(ActionEvent ee) {
				if ("setCurrentPage".equals(ee.getActionCommand())) {
					// Only the page-change command is kept, and its event ID is recorded as the
					// page number.
					pageEvents.add(ee.getID());
				}
			}
		});
		frame = new JFrame();
		frame.add(new DocScrollPane(scene));
		frame.setSize(700, 500);
		// The frame is shown and validated, so the viewport has a real extent before fits and
		// scrolling are tried.
		frame.setVisible(true);
		frame.validate();
	}

	@Override
	protected void tearDown() throws Exception {
		scene.close();
		frame.dispose();
	}

	/** Top of a page in view coordinates. */
	private int pageTop(int page) {
		// The page image's own bounds, from its origin and at its size, are converted into view
		// coordinates, and y is the page's top edge.
		return scene.convertSceneToView(scene.getPageImage(page).convertLocalToScene(new Rectangle(scene.getPageImage(page).getSize()))).y;
	}

	public void testPageNavigationStaysInRangeAndShowsThePage() {
		assertEquals(3, scene.getPageCount());
		// Moving back from page 1 and forward from page 3 fire no event, and neither do the
		// rejected pages 0 and 4. The events heard are the two pageNext calls (2, 3), then
		// pageFirst (1) and pageFinal (3), which gives [2, 3, 1, 3].
		scene.pagePrevious();
		assertEquals("no page before the first", 1, scene.getCurrentPage());
		scene.pageNext();
		scene.pageNext();
		assertEquals(3, scene.getCurrentPage());
		// A 2 pixel tolerance allows for rounding when the scene converts coordinates.
		assertEquals("page 3 at the top of the view", pageTop(3), scene.getView().getVisibleRect().y, 2);
		scene.pageNext();
		assertEquals("no page after the last", 3, scene.getCurrentPage());
		scene.setCurrentPage(0);
		scene.setCurrentPage(4);
		assertEquals("out-of-range page numbers are ignored", 3, scene.getCurrentPage());
		scene.pageFirst();
		assertEquals(1, scene.getCurrentPage());
		assertEquals(0, scene.getView().getVisibleRect().y, 2);
		scene.pageFinal();
		assertEquals(3, scene.getCurrentPage());
		assertEquals("listeners hear each page change", "[2, 3, 1, 3]", pageEvents.toString());
	}

	public void testZoomStepsBoundsAndFits() {
		// The view's parent is taken to be the scroll pane's JViewport, and its extent is the
		// visible area to fit against.
		Dimension extent = ((javax.swing.JViewport) scene.getView().getParent()).getExtentSize();
		scene.fitWidth(false);
		assertEquals(PageScene.ViewMode.FIT_WIDTH, scene.getViewMode());
		int width = scene.getView().getPreferredSize().width;
		// The fitted width may be up to 30 pixels narrower than the extent, but never wider.
		assertTrue("widest page fills the width: " + width + " of " + extent.width, width <= extent.width && width >= extent.width - 30);

		double zoom = scene.getZoomFactor();
		// One zoom step is 0.1, and a manual zoom drops the fit mode to NONE.
		scene.zoomIn();
		assertEquals(zoom + 0.1, scene.getZoomFactor(), 1e-9);
		assertEquals(PageScene.ViewMode.NONE, scene.getViewMode());
		scene.zoomOut();
		assertEquals(zoom, scene.getZoomFactor(), 1e-9);
		// A hundred steps are used to reach the lower bound, and one more step must then leave the
		// factor unchanged.
		for (int ii = 0; ii < 100; ii++) {
			scene.zoomOut();
		}
		double smallest = scene.getZoomFactor();
		assertTrue("zoom stays above 0: " + smallest, 0 < smallest);
		scene.zoomOut();
		assertEquals("no zooming out past the smallest zoom", smallest, scene.getZoomFactor(), 1e-9);
		for (int ii = 0; ii < 100; ii++) {
			scene.zoomIn();
		}
		double largest = scene.getZoomFactor();
		scene.zoomIn();
		assertEquals("no zooming in past the largest zoom", largest, scene.getZoomFactor(), 1e-9);

		scene.setCurrentPage(2);
		// Page 2 is made current first, so fitPage must show all of page 2 and keep it current.
		scene.fitPage();
		assertEquals(PageScene.ViewMode.FIT_PAGE, scene.getViewMode());
		Rectangle page = scene.convertSceneToView(scene.getPageImage(2).convertLocalToScene(new Rectangle(scene.getPageImage(2).getSize())));
		Rectangle visible = scene.getView().getVisibleRect();
		assertTrue("page 2 shows whole: " + page + " in " + visible, visible.contains(page));
		assertEquals(2, scene.getCurrentPage());
	}
}
