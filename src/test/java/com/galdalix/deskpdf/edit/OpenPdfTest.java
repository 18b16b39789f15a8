package com.galdalix.deskpdf.edit;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.netbeans.core.WindowSystem;
import org.netbeans.junit.NbTestCase;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Opens a two-page PDF the way File > Open and the command line do (DataObject + OpenCookie) and
 * checks the editor that comes up: it shows the page count and draws page 1 through jPod.
 */
public class OpenPdfTest extends NbTestCase {

	public OpenPdfTest(String name) {
		super(name);
	}

	private DocEditComponent dec;

	@Override
	protected void setUp() throws Exception {
		showWindowSystem();
	}

	/** The window system as the platform starts it: modes from the layers, main window shown. */
	public static void showWindowSystem() throws Exception {
		if (WindowManager.getDefault().findMode("editor") != null) {
			return;
		}
		final WindowSystem ws = Lookup.getDefault().lookup(WindowSystem.class);
		ws.init();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ws.load();
				ws.show();
			}
		});
	}

	@Override
	protected void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (dec != null) {
					dec.close();
				}
			}
		});
	}

	public void testOpenShowsPageCountAndRendersFirstPage() throws Exception {
		TestPdfs.write(new File(getWorkDir(), "two.pdf"), 2, null, null);
		// no masterfs here: a local file system stands for the disk
		LocalFileSystem disk = new LocalFileSystem();
		disk.setRootDirectory(getWorkDir());
		final DataObject dob = DataObject.find(disk.findResource("two.pdf"));
		assertTrue("a PDF is recognised", dob instanceof PDFDataObject);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dob.getLookup().lookup(OpenCookie.class).open();
				for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
					if (tc instanceof DocEditComponent && ((DocEditComponent) tc).getDataObject() == dob) {
						dec = (DocEditComponent) tc;
					}
				}
			}
		});
		assertNotNull("an editor is open for the document", dec);
		Field count = DocEditComponent.class.getDeclaredField("pageCount");
		count.setAccessible(true);
		assertEquals("2", ((JLabel) count.get(dec)).getText());
		assertEquals(1, dec.getScene().getCurrentPage());

		// the middle of page 1's red square, 172 pt from the left and 242 pt from the top of the
		// page; page widgets measure twice the PDF points
		final Point red = new Point();
		for (int ii = 0; ii < 100 && red.x == 0; ii++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					PageScene scene = dec.getScene();
					JComponent view = scene.getView();
					BufferedImage img = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D g = img.createGraphics();
					view.paint(g);
					g.dispose();
					Point inSquare = scene.convertSceneToView(scene.getPageImage(1).convertLocalToScene(new Point(2 * 172, 2 * 242)));
					if (new Color(img.getRGB(inSquare.x, inSquare.y)).equals(Color.RED)) {
						red.x = 1;
					}
				}
			});
		}
		assertEquals("page 1 drawn", 1, red.x);
	}
}
