/*
 * A single shared reader-mode tool turns page text into selectable word widgets and copies the
 * selected words to the system clipboard. loadAnnotations interprets a page's content stream with
 * a word extractor at most once per page, clips each word to the crop box, and adds one WordWidget
 * per word to that page's ZWordLayer. unloadAnnotations unregisters those widgets and detaches the
 * layer. Activating the tool on a page sets Temporary reader mode and installs a text-selection
 * action the first time. copy sorts the selected words into rows and joins them with spaces.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;
import com.galdalix.deskpdf.edit.annotations.AnnotationGeometry;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.CSDeviceBasedInterpreter;
import de.intarsys.pdf.content.text.CSWordExtractor;
import de.intarsys.pdf.content.text.CSWordSearchHit;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDPage;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.netbeans.api.visual.action.RectangularSelectDecorator;
import org.netbeans.api.visual.border.BorderFactory;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;
import org.openide.nodes.AbstractNode;

public final class tools_Reader extends DocToolGroup.Tool implements DocToolGroup.CopyProvider {
	// Specific to tools_Reader
	/**
	 * Ensures only single instance.
	 */
	private tools_Reader() {
	}

	private static tools_Reader instance = null;

	public static tools_Reader getInstance() {
		if (instance == null) {
			instance = new tools_Reader();
		}
		return instance;
	}

	// ___________ Tool name.
	private final String name = "Read";

	@Override
	public String getName() {
		return name;
	}

	// ___________ Tool label.
	private final String label = "Reader Mode";

	@Override
	public String getLabel() {
		return label;
	}

	// ___________ Annotation subtype used.
	private final String annotSubtype = "";

	@Override
	public String getAnnotSubtype() {
		return annotSubtype;
	}

	// ___________ Tool icons. grabbed at run-time from modules jar file
	private ImageIcon icon24 = null;

	@Override
	public Icon getIcon24() {
		if (icon24 == null)
			icon24 = new ImageIcon(getClass().getResource("/resources/readModeToggle24.png"));
		return icon24;
	}

	private ImageIcon icon16 = null;

	@Override
	public Icon getIcon16() {
		if (icon16 == null)
			icon16 = new ImageIcon(getClass().getResource("/resources/readModeToggle.png"));
		return icon16;
	}

	@Override
	public void loadAnnotations(PageImage pageImage) {
		try {
			// Loading and unloading both lock the scene, so building and tearing down one page's
			// word layer never interleave.
			synchronized (scene) {
				int pageNumber = pageImage.getPageIndex();
				LayerWidget pageLayer = scene.getPageLayer(pageNumber);
				ZWordLayer wordLayer = getZLayer(pageLayer); // check for existing wordLayer
				// An existing word layer means the page was already extracted, so a repeated call
				// only revalidates the scene.
				if (wordLayer == null) {
					PDPage pdPage = dec.getDataObject().getPage(pageNumber).getPage();
					CSWordExtractor wordExtractor = new CSWordExtractor();
					CSDeviceBasedInterpreter wordInterpreter = new CSDeviceBasedInterpreter(null, wordExtractor);
					// An interpretation failure is printed, and the layer is still built from
					// whatever hits the extractor holds.
					try {
						wordInterpreter.process(pdPage.getContentStream(), pdPage.getResources());
					} catch (Throwable xx) {
						System.out.println("EXCEPTION trying interpret page: " + pageNumber + " message: " + xx.getMessage());
						xx.printStackTrace();
					}
					wordLayer = createZLayer(scene);
					ZLayerWidget.parentAddZLayerChild(pageLayer, wordLayer);
					CDSRectangle pageBounds = pdPage.getCropBox().normalize();
					for (CSWordSearchHit hit : wordExtractor.getHits()) {
						CDSRectangle hitBounds = new CDSRectangle(hit.getBounds());
						// clip text outside of the visible margins; skip what is left too small
						if (hitBounds.getLowerLeftX() < pageBounds.getLowerLeftX()
								|| hitBounds.getLowerLeftY() < pageBounds.getLowerLeftY()
								|| pageBounds.getUpperRightX() < hitBounds.getUpperRightX()
								|| pageBounds.getUpperRightY() < hitBounds.getUpperRightY()) {
							// Each corner is pulled inside the crop box. For example, a word
							// spanning x 40..120 on a crop box starting at x 50 becomes 50..120.
							hitBounds.setCorners(
									hitBounds.getLowerLeftX() < pageBounds.getLowerLeftX() ? pageBounds
											.getLowerLeftX() : hitBounds.getLowerLeftX(),
									hitBounds.getLowerLeftY() < pageBounds.getLowerLeftY() ? pageBounds
											.getLowerLeftY() : hitBounds.getLowerLeftY(),
									pageBounds.getUpperRightX() < hitBounds.getUpperRightX() ? pageBounds
											.getUpperRightX() : hitBounds.getUpperRightX(),
									pageBounds.getUpperRightY() < hitBounds.getUpperRightY() ? pageBounds
											.getUpperRightY() : hitBounds.getUpperRightY());
							// Only words that were clipped face this check: if less than 5 user
							// units of width or height remain, the word is dropped.
							if (hitBounds.getUpperRightX() - hitBounds.getLowerLeftX() < 5
									|| hitBounds.getUpperRightY() - hitBounds.getLowerLeftY() < 5)
								continue;
						}
						Rectangle sceneRect = AnnotationGeometry.userXformToSceneRectangle(hitBounds, pageBounds, pdPage.getRotate() % 360, AnnotationGeometry.PAGE_DISPLAY_SCALE);
						WordWidget ww = new WordWidget(scene, hit.getText(), sceneRect, hit.getIndex());
						wordLayer.addChild(ww);
						// Registering a WordNode for the widget lets copy find selected words and
						// lets unloadAnnotations find the node to remove.
						scene.addObject(new WordNode(), ww);
					}
				}
			}
		} catch (Throwable xx) {
			System.out.println("EXCEPTION trying to loadAnnotations(): " + xx.getMessage());
			xx.printStackTrace();
		} finally {
			// Validation runs even after a failure, so any partially built layer is laid out.
			scene.validate();
		}
	}

	@Override
	public void unloadAnnotations(PageImage pageImage) {
		synchronized (scene) {
			int pageNumber = pageImage.getPageIndex();
			LayerWidget pageLayer = scene.getPageLayer(pageNumber);
			ZLayerWidget annotLayer = getZLayer(pageLayer);
			if (annotLayer != null) {
				// Each word widget's node is unregistered before the layer is detached from the
				// page layer, so the scene keeps no object mapping to detached widgets.
				Widget children[] = annotLayer.getChildren().toArray(new Widget[annotLayer.getChildren().size()]);
				for (Widget ww : children) {
					AbstractNode nn = (AbstractNode) scene.findObject(ww);
					assert nn != null : "null node for widget: " + ww;
					scene.removeObject(nn);
				}
				annotLayer.revalidate();
				pageLayer.removeChild(annotLayer);
				scene.validate();
			}
		}
	}

	@Override
	public void pageSetToolActive(PageImage pageImage) {
		// Reader mode stays Temporary while this tool is active on a page and returns to No when
		// the tool becomes inactive there.
		ModuleLifecycle.setReaderMode(ModuleLifecycle.ReaderMode.Temporary, false);
		scene.getPageLayer(pageImage.getPageIndex());
		pageImage.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		// createActions returns the same chain on later calls, so the text-selection action is
		// added only once per page.
		if (pageImage.createActions(getName()).getActions().isEmpty()) { // will not be empty if not first time
			TextSelectionAction textSelectAction = new TextSelectionAction(scene);
			pageImage.getActions(getName()).addAction(textSelectAction);
		}
	}

	@Override
	public void pageSetToolInactive(PageImage pageImage) {
		ModuleLifecycle.setReaderMode(ModuleLifecycle.ReaderMode.No, false);
	}

	@Override
	public boolean isAnnotationHandler(PDAnnotation annot) {
		return false; // no PDAnnotations for this tool
	}

	@Override
	protected ZWordLayer getZLayer(LayerWidget pageLayer) {
		for (Widget ww : pageLayer.getChildren()) {
			if (ww instanceof ZWordLayer)
				return (ZWordLayer) ww;
		}
		return null;
	}

	@Override
	protected ZWordLayer createZLayer(PageScene scene) {
		return new ZWordLayer(scene);
	}

	/**
	 * A single dashed-border widget is built in the constructor and returned from every
	 * createSelectionWidget call.
	 */
	class TextSelectDecorator implements RectangularSelectDecorator {

		private Scene scene;
		private Widget widget;

		public TextSelectDecorator(Scene scene) {
			this.scene = scene;
			widget = new Widget(scene);
			BaseWidget.setWidgetBorder(widget, BorderFactory.createDashedBorder(Color.BLACK, 2, 2, true));
			widget.revalidate();
		}

		@Override
		public Widget createSelectionWidget() {
			return widget;
		}

	}

	@Override
	public void copy() {
		LinkedList<WordWidget> wordWidgets = new LinkedList<WordWidget>();
		for (Object oo : scene.getSelectedObjects()) {
			if (scene.findWidget(oo) instanceof WordWidget) {
				wordWidgets.add((WordWidget) scene.findWidget(oo));
			}
		}
		// For example, "world" at x 80 and "Hello" at x 10 in the same band become "Hello world".
		Collections.sort(wordWidgets, wordRowComparator); // sort left to right and top to bottom
		// build up the word-string
		String words = "";
		for (WordWidget ww : wordWidgets) {
			words += ww.getWord() + " ";
		}
		words = words.trim(); // get rid of last " "
		// An empty selection leaves the clipboard untouched, and a clipboard failure is only
		// printed.
		if (!words.isEmpty()) {
			ClipboardData data = new ClipboardData(words);
			try {
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				clipboard.setContents(data, data);
			} catch (Exception xx) {
				System.out.println("EXCEPTION trying to add text to clipboard");
			}
		}
	}

	/**
	 * Bottom edges are compared in fixed bands of 10, and the band outweighs any x difference. For
	 * example, bottoms 201 and 209 both fall in band 20, so x decides. The band comes from each
	 * bottom edge on its own, not from the difference.
	 */
	static final Comparator<WordWidget> wordRowComparator = new Comparator<WordWidget>() {
		@Override
		public int compare(WordWidget w1, WordWidget w2) {
			int row1 = (w1.getWordBounds().y + w1.getWordBounds().height) / 10;
			int row2 = (w2.getWordBounds().y + w2.getWordBounds().height) / 10;
			if (row1 != row2)
				return Integer.compare(row1, row2);
			return Integer.compare(w1.getWordBounds().x, w2.getWordBounds().x);
		}
	};
}
