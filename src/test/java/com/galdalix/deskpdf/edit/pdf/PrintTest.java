/*
 * Registers an in-process PrintService that draws each requested page of a Pageable into a white
 * BufferedImage. The test then opens a three-page PDF written by SaveTest and runs the Print
 * action while a helper thread fills in the print dialog. That thread polls about every 100 ms, up
 * to 200 times, for a showing window whose combo box lists the test printer. It selects the
 * printer, sets both page-range fields to 2 and clicks Print. Once the action returns and the
 * thread is joined, the test expects exactly one image. It checks that some sampled pixel of that
 * image is not white.
 */
package com.galdalix.deskpdf.edit.pdf;

import com.galdalix.testing.ModalWatcher;
import com.galdalix.deskpdf.edit.PDFDataObject;
import com.galdalix.deskpdf.edit.SaveTest;
import com.galdalix.deskpdf.edit.actions.PrintPDFAction;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;

import org.netbeans.junit.NbTestCase;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.LocalFileSystem;
import org.openide.loaders.DataObject;

/**
 * File > Print of a three-page document: the print dialog is answered with a Java print service
 * that draws the pages of the range it is handed; page 2 chosen in the dialog gives one drawn page.
 */
public class PrintTest extends NbTestCase {

	public PrintTest(String name) {
		super(name);
	}

	@Override
	protected boolean runInEQ() {
		return true;
	}

	/** A print service that draws the pages of the job, within its PageRanges, into images. */
	static final class ImageService implements PrintService {
		/**
		 * Holds only the images whose Printable answered PAGE_EXISTS, in page order.
		 */
		final List<BufferedImage> pages = new ArrayList<BufferedImage>();

		/**
		 * The answering thread matches this name against the combo box items to pick the service.
		 */
		public String getName() { return "h7 test printer"; }
		public DocPrintJob createPrintJob() {
			return new DocPrintJob() {
				public PrintService getPrintService() { return ImageService.this; }
				public javax.print.attribute.PrintJobAttributeSet getAttributes() { return null; }
				public void addPrintJobListener(PrintJobListener l) { }
				public void removePrintJobListener(PrintJobListener l) { }
				public void addPrintJobAttributeListener(PrintJobAttributeListener l, javax.print.attribute.PrintJobAttributeSet a) { }
				public void removePrintJobAttributeListener(PrintJobAttributeListener l) { }
				public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
					// This is null when the request names no range, and then every page is drawn.
					PageRanges ranges = (PageRanges) attributes.get(PageRanges.class);
					try {
						Pageable pageable = (Pageable) doc.getPrintData();
						for (int i = 0; i < pageable.getNumberOfPages(); i++) {
							// PageRanges counts from 1 while Pageable indices start at 0. With the
							// range 2 to 2, only i = 1 passes.
							if (ranges != null && !ranges.contains(i + 1)) {
								continue;
							}
							PageFormat pf = pageable.getPageFormat(i);
							// Uses one pixel per point, truncated, so a Letter page of 612 by 792
							// points gives a 612 by 792 image.
							BufferedImage image = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
							Graphics2D g = image.createGraphics();
							// Filling with white first means any non-white pixel afterwards came
							// from the Printable.
							g.setColor(Color.WHITE);
							g.fillRect(0, 0, image.getWidth(), image.getHeight());
							// A page that answers NO_SUCH_PAGE is drawn but not kept.
							if (pageable.getPrintable(i).print(g, pf, i) == Printable.PAGE_EXISTS) {
								pages.add(image);
							}
							g.dispose();
						}
					} catch (Exception e) {
						// Wraps any failure in a PrintException, so it reaches the caller as a
						// print error.
						throw new PrintException(e);
					}
				}
			};
		}
		public void addPrintServiceAttributeListener(javax.print.event.PrintServiceAttributeListener l) { }
		public void removePrintServiceAttributeListener(javax.print.event.PrintServiceAttributeListener l) { }
		/**
		 * Returns an empty set rather than null.
		 */
		public PrintServiceAttributeSet getAttributes() { return new HashPrintServiceAttributeSet(); }
		public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) { return null; }
		public DocFlavor[] getSupportedDocFlavors() { return new DocFlavor[] { DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE }; }
		public boolean isDocFlavorSupported(DocFlavor flavor) { return flavor.equals(DocFlavor.SERVICE_FORMATTED.PAGEABLE) || flavor.equals(DocFlavor.SERVICE_FORMATTED.PRINTABLE); }
		/**
		 * Only media and orientation are offered, and each allows just one value (Letter,
		 * portrait). The dialog therefore has a single choice for each.
		 */
		public Class<?>[] getSupportedAttributeCategories() { return new Class<?>[] { Media.class, OrientationRequested.class }; }
		public boolean isAttributeCategorySupported(Class<? extends Attribute> category) { return category == Media.class || category == OrientationRequested.class; }
		public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
			return category == Media.class ? MediaSizeName.NA_LETTER : category == OrientationRequested.class ? OrientationRequested.PORTRAIT : null;
		}
		public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
			return category == Media.class ? new Media[] { MediaSizeName.NA_LETTER } : category == OrientationRequested.class ? new OrientationRequested[] { OrientationRequested.PORTRAIT } : null;
		}
		/**
		 * Accepts every attribute value, including the page range the dialog sets.
		 */
		public boolean isAttributeValueSupported(Attribute attrval, DocFlavor flavor, AttributeSet attributes) { return true; }
		/**
		 * Returning null reports no unsupported attributes.
		 */
		public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) { return null; }
		public ServiceUIFactory getServiceUIFactory() { return null; }
	}

	public void testPrintJobDrawsThePagesChosenInTheDialog() throws Exception {
		// Clearing the work directory means doc.pdf is written fresh each run.
		clearWorkDir();
		Field mode = com.galdalix.deskpdf.edit.ModuleLifecycle.class.getDeclaredField("currentMode");
		mode.setAccessible(true);
		// The mode is set by reflection so the action sees the Reader edition without the module
		// having started.
		mode.set(null, com.galdalix.deskpdf.edit.ModuleLifecycle.Mode.Reader);
		final ImageService service = new ImageService();
		// After registration the lookup returns this service, so the print dialog can list it.
		PrintServiceLookup.registerService(service);
		SaveTest.writePdf(new File(getWorkDir(), "doc.pdf"), 3);
		LocalFileSystem disk = new LocalFileSystem();
		disk.setRootDirectory(getWorkDir());
		PDFDataObject pdf = (PDFDataObject) DataObject.find(disk.findResource("doc.pdf"));
		pdf.getLookup().lookup(OpenCookie.class).open();

		// answers the print dialog: picks the test printer, pages 2 to 2, and presses Print
		Thread answer = new Thread() {
			@Override
			public void run() {
				// 200 tries with a 100 ms sleep each give the dialog about 20 seconds to appear.
				for (int tries = 0; tries < 200; tries++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
					// The one-slot array lets the Runnable on the event thread report a click back
					// to this polling loop.
					final boolean[] done = new boolean[1];
					try {
						// invokeAndWait runs on the event thread. The modal dialog keeps pumping
						// events there even though the test's own event-thread call is blocked in
						// the action.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								for (Window w : Window.getWindows()) {
									if (!w.isShowing()) {
										continue;
									}
									for (JComboBox combo : ModalWatcher.find(w, JComboBox.class, new ArrayList<JComboBox>())) {
										for (int i = 0; i < combo.getItemCount(); i++) {
											if (service.getName().equals(String.valueOf(combo.getItemAt(i)))) {
												combo.setSelectedIndex(i);
												// The "Pages" button switches the dialog from all
												// pages to a range.
												ModalWatcher.findButton(w, "Pages").doClick();
												List<JFormattedTextField> fromAndTo = ModalWatcher.find(w, JFormattedTextField.class, new ArrayList<JFormattedTextField>());
												// Both the from and the to field get 2, so the range
												// is page 2 only.
												for (JFormattedTextField field : fromAndTo) {
													field.setText("2");
												}
												// Firing the field's action event lets the typed
												// value be taken up before Print is pressed.
												fromAndTo.get(0).postActionEvent();
												for (AbstractButton b : ModalWatcher.find(w, AbstractButton.class, new ArrayList<AbstractButton>())) {
													if ("Print".equals(b.getText())) {
														b.doClick();
														done[0] = true;
														// Stops after the first Print click so the dialog is
														// answered once.
														return;
													}
												}
											}
										}
									}
								}
							}
						});
					} catch (Exception e) {
						// If invokeAndWait fails, the thread ends without answering.
						return;
					}
					if (done[0]) {
						return;
					}
				}
			}
		};
		answer.start();
		// runs the print dialog, then the job on its own thread behind a modal progress dialog
		new PrintPDFAction(pdf).actionPerformed(null);
		// The join waits at most 30 seconds, and the assertion then reports how many pages were
		// drawn.
		answer.join(30000);
		assertEquals("just the page chosen in the dialog is printed", 1, service.pages.size());
		BufferedImage first = service.pages.get(0);
		boolean drawn = false;
		// Samples every fourth pixel in both directions and stops at the first non-white one.
		for (int x = 0; x < first.getWidth() && !drawn; x += 4) {
			for (int y = 0; y < first.getHeight() && !drawn; y += 4) {
				drawn = (first.getRGB(x, y) & 0xffffff) != 0xffffff;
			}
		}
		assertTrue("the page's content reaches the paper", drawn);
	}
}
