package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.InkAnnot;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import de.intarsys.pdf.cos.COSArray;
import de.intarsys.pdf.cos.COSName;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDMarkupAnnotation;
import de.intarsys.tools.locator.FileLocator;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import javax.swing.JComponent;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.netbeans.api.visual.widget.Widget;
import org.netbeans.junit.NbTestCase;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;
import org.openide.loaders.SaveAsCapable;
import org.openide.windows.TopComponent;

/**
 * The annotation tools as a user runs them: each tool is made active through DocToolGroup and a
 * click or drag is sent to the page view of an open document, so the tool's own create code
 * (DrawRectMakeFreeText, DrawRectMakeStamp, DrawRectMakeText, DrawRectMakeLink,
 * DrawRectMakeHighlight, DrawInkAction) makes the annotation and its
 * widget; File > Save (the data object's SaveCookie) writes it with its appearance. Moving an ink
 * annotation with the mouse and deleting it (Edit > Delete) are undone and redone.
 */
public class AnnotationToolsTest extends NbTestCase {

	public AnnotationToolsTest(String name) {
		super(name);
	}

	private PDFDataObject pdf;
	private DocEditComponent dec;
	private Object mode;
	private LocalFileSystem disk;

	private static Field currentMode() throws Exception {
		Field f = ModuleLifecycle.class.getDeclaredField("currentMode");
		f.setAccessible(true);
		return f;
	}

	@Override
	protected void setUp() throws Exception {
		clearWorkDir();
		// the Editor edition, which start-up reads from its edition resource
		mode = currentMode().get(null);
		currentMode().set(null, ModuleLifecycle.Mode.Editor);
		// every tool exists before a document opens, as the layer makes them at start-up
		for (DocToolGroup.Tool tool : new DocToolGroup.Tool[] {tools_Reader.getInstance(), tools_Select.getInstance(),
				tools_Text.getInstance(), tools_Popup.getInstance(), tools_FreeText.getInstance(), tools_Highlight.getInstance(),
				tools_Ink.getInstance(), tools_Link.getInstance(), tools_Stamp.getInstance(), tools_EasySign.getInstance()}) {
			assertNotNull(tool);
		}
		OpenPdfTest.showWindowSystem();
		TestPdfs.write(new File(getWorkDir(), "annots.pdf"), 1, null, null);
		disk = new LocalFileSystem();
		disk.setRootDirectory(getWorkDir());
		pdf = (PDFDataObject) DataObject.find(disk.findResource("annots.pdf"));
		edt(new Runnable() {
			public void run() {
				pdf.getLookup().lookup(OpenCookie.class).open();
				dec = pdf.getLookup().lookup(DocEditComponent.class);
				dec.requestActive();
			}
		});
		// the tools get the document through the global selection, on the event thread
		for (int ii = 0; ii < 100 && tools_Ink.getInstance().dec != dec; ii++) {
			Thread.sleep(50);
			edt(null);
		}
		assertSame("the tools work on the open document", dec, tools_Ink.getInstance().dec);
	}

	@Override
	protected void tearDown() throws Exception {
		edt(new Runnable() {
			public void run() {
				DocToolGroup.getDefault().setActiveTool(tools_Select.getInstance());
				for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
					if (tc instanceof DocEditComponent) {
						((DocEditComponent) tc).getDataObject().setModified(false);
						tc.close();
					}
				}
			}
		});
		currentMode().set(null, mode);
	}

	/** Runs the task on the event thread and lets the events it queues run too. */
	private static void edt(Runnable task) throws Exception {
		if (task != null) {
			SwingUtilities.invokeAndWait(task);
		}
		for (int ii = 0; ii < 3; ii++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
				}
			});
		}
	}

	private void activate(final DocToolGroup.Tool tool) throws Exception {
		edt(new Runnable() {
			public void run() {
				DocToolGroup.getDefault().setActiveTool(tool);
			}
		});
	}

	/** A point on page 1 given in PDF points from the page's top left, in view pixels. */
	private Point view(double x, double y) {
		PageScene scene = dec.getScene();
		// page widgets measure twice the PDF points
		return scene.convertSceneToView(scene.getPageImage(1).convertLocalToScene(new Point((int) (2 * x), (int) (2 * y))));
	}

	private void mouse(int id, Point p, int modifiers, int button) {
		JComponent view = dec.getScene().getView();
		Point screen = new Point(p);
		SwingUtilities.convertPointToScreen(screen, view);
		view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), modifiers, p.x, p.y, screen.x, screen.y,
				id == MouseEvent.MOUSE_MOVED ? 0 : 1, button == MouseEvent.BUTTON3 && id == MouseEvent.MOUSE_PRESSED, button));
	}

	/** Presses the left button at the first point, drags through the others and lets go. */
	private void drag(final double... xy) throws Exception {
		edt(new Runnable() {
			public void run() {
				mouse(MouseEvent.MOUSE_MOVED, view(xy[0], xy[1]), 0, MouseEvent.NOBUTTON);
				mouse(MouseEvent.MOUSE_PRESSED, view(xy[0], xy[1]), InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
			}
		});
		for (int ii = 2; ii < xy.length; ii += 2) {
			final Point p = view(xy[ii], xy[ii + 1]);
			edt(new Runnable() {
				public void run() {
					mouse(MouseEvent.MOUSE_DRAGGED, p, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
				}
			});
		}
		final Point end = view(xy[xy.length - 2], xy[xy.length - 1]);
		edt(new Runnable() {
			public void run() {
				mouse(MouseEvent.MOUSE_RELEASED, end, 0, MouseEvent.BUTTON1);
			}
		});
	}

	private List<PDAnnotation> annotations() {
		List<PDAnnotation> result = pdf.pdGetDoc().getPageTree().getFirstPage().getAnnotations();
		return result == null ? new ArrayList<PDAnnotation>() : result;
	}

	private PDAnnotation only(String subtype) {
		PDAnnotation found = null;
		for (PDAnnotation a : annotations()) {
			if (subtype.equals(a.cosGetSubtype().stringValue())) {
				assertNull("one " + subtype, found);
				found = a;
			}
		}
		assertNotNull(subtype + " made", found);
		return found;
	}

	private static float[] floats(COSArray array) {
		float[] result = new float[array.size()];
		for (int ii = 0; ii < result.length; ii++) {
			result[ii] = array.get(ii).asNumber().floatValue();
		}
		return result;
	}

	public void testEachToolMakesItsAnnotationAndSaveKeepsItWithItsAppearance() throws Exception {
		activate(tools_Text.getInstance());
		drag(100, 100, 102, 101); // a click places the note icon
		activate(tools_FreeText.getInstance());
		drag(100, 200, 300, 240);
		activate(tools_Highlight.getInstance());
		drag(300, 100, 450, 130);
		activate(tools_Ink.getInstance());
		drag(100, 300, 130, 330, 160, 300, 190, 330);
		activate(tools_Link.getInstance());
		drag(100, 400, 250, 420);
		activate(tools_Stamp.getInstance());
		drag(300, 400, 400, 500);
		activate(tools_EasySign.getInstance());
		drag(100, 600, 102, 601); // a click places the empty signature

		List<String> subtypes = new ArrayList<String>();
		for (PDAnnotation a : annotations()) {
			subtypes.add(a.cosGetSubtype().stringValue());
		}
		Collections.sort(subtypes);
		// the note gets its popup; the easy signature is a stamp
		assertEquals("[FreeText, Highlight, Ink, Link, Popup, Stamp, Stamp, Text]", subtypes.toString());
		for (PDAnnotation a : annotations()) {
			assertNotNull("a widget shows the " + a.cosGetSubtype(), dec.getScene().findWidget(node(a)));
		}
		float[] stroke = floats(only("Ink").cosGetField(PDMarkupAnnotation.DK_InkList).asArray().get(0).asArray());
		assertEquals("the stroke starts where the mouse went down", 100, stroke[0], 2);
		assertEquals(pdf.pdGetDoc().getPageTree().getFirstPage().getMediaBox().getHeight() - 300, stroke[1], 2);
		// the stamp's Select... button hands its node the chosen image: a 16-bit RGB PNG
		ColorModel rgb16 = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
				Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
		File png = new File(getWorkDir(), "rgb16.png");
		ImageIO.write(new BufferedImage(rgb16, rgb16.createCompatibleWritableRaster(8, 8), false, null), "png", png);
		for (final PDAnnotation a : annotations()) {
			if ("Stamp".equals(a.cosGetSubtype().stringValue())) {
				edt(() -> node(a).setImagePath(png));
			}
		}

		// File > Save As writes the document, then opens the saved file; that reopening needs
		// the platform's disk file system (masterfs), absent here, and ends in a message box,
		// which is closed
		Timer closer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isVisible()) {
						w.dispose();
					}
				}
			}
		});
		closer.start();
		try {
			pdf.getLookup().lookup(SaveAsCapable.class).saveAs(disk.getRoot(), "saved.pdf");
		} finally {
			closer.stop();
		}
		PDDocument back = PDDocument.createFromLocator(new FileLocator(new File(getWorkDir(), "saved.pdf")));
		try {
			List<String> saved = new ArrayList<String>();
			for (PDAnnotation a : back.getPageTree().getFirstPage().getAnnotations()) {
				String subtype = a.cosGetSubtype().stringValue();
				saved.add(subtype);
				if (!"Link".equals(subtype) && !"Popup".equals(subtype)) {
					assertNotNull(subtype + " saved with its appearance",
							a.cosGetField(COSName.constant("AP")).asDictionary().get(COSName.constant("N")).asStream());
				}
			}
			Collections.sort(saved);
			assertEquals(subtypes, saved);
		} finally {
			back.close();
		}

		// opened again as File > Open does: no error is logged or shown, and every annotation
		// gets its widget and shows
		final List<Object> errors = Collections.synchronizedList(new ArrayList<Object>());
		Handler errorLog = new Handler() {
			public void publish(LogRecord record) {
				if (record.getThrown() != null) {
					errors.add(record.getThrown());
				}
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger.getLogger("").addHandler(errorLog);
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		try {
			disk.getRoot().refresh();
			final PDFDataObject reopened = (PDFDataObject) DataObject.find(disk.findResource("saved.pdf"));
			edt(new Runnable() {
				public void run() {
					reopened.getLookup().lookup(OpenCookie.class).open();
					reopened.getLookup().lookup(DocEditComponent.class).requestActive();
				}
			});
			final List<String> shown = new ArrayList<String>();
			for (int ii = 0; ii < 100 && shown.size() < subtypes.size(); ii++) {
				Thread.sleep(50);
				edt(new Runnable() {
					public void run() {
						shown.clear();
						PageScene scene = reopened.getLookup().lookup(DocEditComponent.class).getScene();
						for (Object o : scene.getObjects()) {
							if (o instanceof BaseAnnotationNode && scene.findWidget(o).isVisible()
									&& !((BaseAnnotationNode) o).getAnnotation().isHidden()) {
								shown.add(((BaseAnnotationNode) o).getAnnotation().cosGetSubtype().stringValue());
							}
						}
					}
				});
			}
			Collections.sort(shown);
			assertEquals(subtypes, shown);
			for (Window w : Window.getWindows()) {
				assertFalse("no message box", w instanceof Dialog && w.isVisible());
			}
			assertEquals("[]", errors.toString());
		} finally {
			Logger.getLogger("").removeHandler(errorLog);
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	public void testToolActivatedAndReplacedInOneEventLeavesOnlyTheLastActive() throws Exception {
		activate(tools_Select.getInstance());
		edt(new Runnable() {
			public void run() {
				DocToolGroup.getDefault().setActiveTool(tools_Ink.getInstance());
				DocToolGroup.getDefault().setActiveTool(tools_Select.getInstance());
			}
		});
		assertFalse("Ink is not active", tools_Ink.getInstance().isActive());
		assertTrue("Select is active", tools_Select.getInstance().isActive());
	}

	/** The node the scene holds for an annotation. */
	private BaseAnnotationNode node(PDAnnotation annot) {
		for (Object o : dec.getScene().getObjects()) {
			if (o instanceof BaseAnnotationNode && ((BaseAnnotationNode) o).getAnnotation() == annot) {
				return (BaseAnnotationNode) o;
			}
		}
		return null;
	}

	public void testMoveInkWithTheMouseMovesItsStrokesAndDeleteUndoes() throws Exception {
		activate(tools_Ink.getInstance());
		drag(100, 300, 130, 330, 160, 300, 190, 330);
		final PDAnnotation ink = only("Ink");
		float[] rect = ink.getRectangle().toArray();
		float[] stroke = floats(ink.cosGetField(PDMarkupAnnotation.DK_InkList).asArray().get(0).asArray());
		final InkAnnot widget = (InkAnnot) dec.getScene().findWidget(node(ink));
		final List<Point> drawn = new ArrayList<Point>(widget.inkList.get(0));

		// a right click on it selects it for its menu (Properties... shows the selection) and its
		// release keeps it selected
		activate(tools_Select.getInstance());
		edt(new Runnable() {
			public void run() {
				dec.getScene().select(Collections.emptySet());
				mouse(MouseEvent.MOUSE_PRESSED, view(150, 315), InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
				mouse(MouseEvent.MOUSE_RELEASED, view(150, 315), 0, MouseEvent.BUTTON3);
				MenuSelectionManager.defaultManager().clearSelectedPath();
			}
		});
		assertEquals(Collections.singleton(node(ink)), dec.getScene().getSelectedObjects());

		// the new ink is selected; a drag inside it moves it 50 pt right and 100 pt down
		drag(150, 315, 175, 365, 200, 415);
		float[] moved = ink.getRectangle().toArray();
		assertEquals(50, moved[0] - rect[0], 2);
		assertEquals(-100, moved[1] - rect[1], 2);
		float[] movedStroke = floats(ink.cosGetField(PDMarkupAnnotation.DK_InkList).asArray().get(0).asArray());
		assertEquals("the stroke moves with its rectangle", moved[0] - rect[0], movedStroke[0] - stroke[0], 0.01);
		assertEquals(moved[1] - rect[1], movedStroke[1] - stroke[1], 0.01);
		assertEquals("drawn where it was in the widget", drawn, widget.inkList.get(0));

		dec.getUndoRedo().undo();
		assertEquals(rect[0], ink.getRectangle().toArray()[0], 0.01);
		assertEquals(stroke[1], floats(ink.cosGetField(PDMarkupAnnotation.DK_InkList).asArray().get(0).asArray())[1], 0.01);

		// Edit > Delete on the selected annotation, undone and redone
		edt(new Runnable() {
			public void run() {
				DocToolGroup.sceneSetSelectedObject(dec.getScene(), node(ink));
				new actions_DeleteAction(pdf).actionPerformed(null);
			}
		});
		assertTrue(annotations().isEmpty());
		Widget gone = dec.getScene().findWidget(node(ink));
		assertNull(gone);
		dec.getUndoRedo().undo();
		assertEquals(1, annotations().size());
		assertNotNull("its widget is back", dec.getScene().findWidget(node(annotations().get(0))));
		dec.getUndoRedo().redo();
		assertTrue(annotations().isEmpty());
	}
}
