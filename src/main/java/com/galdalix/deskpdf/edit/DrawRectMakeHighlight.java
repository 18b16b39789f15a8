/*
 * Turns a rectangle dragged on a page view into a text highlight annotation. performSelection
 * normalizes the drag rectangle, drops small ones, and extracts word hits from the page content.
 * It keeps the hits that cross the rectangle in PDF user space, sorts them row by row with
 * HitRowComparator and merges neighbours into quads. The quads become the QuadPoints of a new
 * yellow highlight whose rectangle is their union. The annotation is added to the page and wrapped
 * in a widget from NodeUndoHelper on the page's highlight layer, a popup is added if asked, and
 * the page is reloaded.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.AnnotationInterface;
import com.galdalix.deskpdf.edit.annotations.AnnotationGeometry;
import com.galdalix.deskpdf.edit.annotations.PopupAnnot;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.content.CSDeviceBasedInterpreter;
import de.intarsys.pdf.content.text.CSWordExtractor;
import de.intarsys.pdf.content.text.CSWordSearchHit;
import de.intarsys.pdf.pd.AnnotationFlags;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDGaldalixAppearanceTools;
import de.intarsys.pdf.pd.PDHighlightAnnotation;
import de.intarsys.pdf.pd.PDPage;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.netbeans.api.visual.action.RectangularSelectProvider;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;

/**
 * One instance serves one page: scene and pageNumber fix where the selection is read and where the
 * new widget goes.
 */
public final class DrawRectMakeHighlight implements RectangularSelectProvider {

    private PDFDataObject pdfData;
    private DocEditComponent dec;
    private PageScene scene;
    private int pageNumber;
    /**
     * When true, a popup is added through the new widget's AnnotationInterface after the widget is
     * placed.
     */
    private boolean addPopup;

    public DrawRectMakeHighlight(PDFDataObject pdfData, DocEditComponent dec,
            PageScene scene, int pageNumber, boolean addPopup) {
        this.pdfData = pdfData;
        this.dec = dec;
        this.scene = scene;
        this.pageNumber = pageNumber;
        this.addPopup = addPopup;
    }

    /**
     * Orders hits row by row: bottom edges (y + height) are grouped into bands of 5 units, and the
     * band is compared before any x difference. Bottoms 100 and 103 share the band 20, so those
     * two hits fall back to x order.
     */
    class HitRowComparator implements Comparator<CSWordSearchHit> {
        public int compare(CSWordSearchHit w1, CSWordSearchHit w2) {
            // Bands use floor, so close bottoms can still split rows: 99.9 falls in band 19 and
            // 100 in band 20.
            int row = Double.compare(
                    Math.floor((w1.getBounds().getY() + w1.getBounds().getHeight()) / 5.0),
                    Math.floor((w2.getBounds().getY() + w2.getBounds().getHeight()) / 5.0));
            return row != 0 ? row : Double.compare(w1.getBounds().getX(), w2.getBounds().getX());
        }
    }

    /**
     * RGB components in the 0 to 1 range: full red and green with no blue, which is yellow.
     */
    private final float[] defaultColor = new float[] { 1.0f, 1.0f, 0.0f };

    /**
     * Runs on each completed rectangle drag; it clears the current tool selection first, and in
     * reader mode it stops there without touching the document.
     */
    public void performSelection(Rectangle selection) {
        DocToolGroup.getDefault().clearSelection();
        if (ModuleLifecycle.isInReaderMode()) {
            return;
        }

        int w = selection.width;
        int h = selection.height;
        // Dragging up or left gives a negative width or height, so the origin is shifted to keep
        // the size positive. Example: x 100 and width -30 give an offset of -30, then translate
        // moves it to x 70 with width 30.
        Rectangle rect = new Rectangle(w >= 0 ? 0 : w, h >= 0 ? 0 : h, w >= 0 ? w : -w, h >= 0 ? h : -h);
        rect.translate(selection.x, selection.y);
        rect = scene.getPageImage(pageNumber).convertSceneToLocal(rect);

        // check for overall size
        if (10 >= rect.width || 10 >= rect.height ||
                    (50 >= rect.width && 50 >= rect.height)) {
            return; // too small to be meaningful
        }

        PDFDataObject pdfData = dec.getDataObject();
        PDPage pdPage = pdfData.getPage(pageNumber).getPage();

        // The extractor collects word hits while the interpreter walks the page content; if an
        // exception is thrown it is printed, and the hits gathered so far are still used.
        CSWordExtractor wordExtractor = new CSWordExtractor();
        CSDeviceBasedInterpreter wordInterpreter = new CSDeviceBasedInterpreter(null, wordExtractor);
        try {
            wordInterpreter.process(pdPage.getContentStream(), pdPage.getResources());
        } catch (Throwable xx) {
            System.out.println("EXCEPTION: trying to interpret page for highlighter: " + xx.getMessage());
            xx.printStackTrace();
        }

        System.out.println("highlighting page word count: " + wordExtractor.getHits().size());

        // bounding rectangle in userspace
        Rectangle2D userRect = AnnotationGeometry.sceneXformToUserRectangle(rect,
                pdPage.getCropBox(), pdPage.getRotate(), AnnotationGeometry.PAGE_DISPLAY_SCALE).toRectangle();

        LinkedList<CSWordSearchHit> sortedHits = new LinkedList<CSWordSearchHit>();
        for (CSWordSearchHit hit : wordExtractor.getHits()) {
            if (userRect.intersects(hit.getBounds())) {
                sortedHits.add(hit);
            }
        }
        // Sorting by row and then by x lets the loop below merge each hit only with the quad built
        // from the hits just before it.
        Collections.sort(sortedHits, new HitRowComparator());

        // Rectangle2D compares by value, so identical quads are stored once; the set's iteration
        // order, and so the order of the quad points, is not fixed.
        HashSet<Rectangle2D> quads = new HashSet<Rectangle2D>();
        Rectangle2D annotBounds = null;

        if (!sortedHits.isEmpty()) {

            Rectangle2D quadBounds = null;
            Rectangle2D hitBounds = null;
            for (CSWordSearchHit hit : sortedHits) {
                hitBounds = hit.getBounds();
                // A new quad starts when the height differs by 5 or more, the bottom edge by 10 or
                // more, or the gap from the quad's right edge reaches twice the hit height, since
                // int truncation turns smaller ratios into 0. Example: height 12 and a quad right
                // edge at 100 with a hit at x 130 give 30/24, truncated to 1, so a new quad
                // starts; a hit at x 120 gives 20/24, truncated to 0, so it merges.
                if (null == quadBounds) {
                    quadBounds = (Rectangle2D) hitBounds.clone();
                } else if (0 !=
                        (int)((hitBounds.getHeight() - quadBounds.getHeight()) / 5) ||
                        0 !=
                        (int)((hitBounds.getY() + hitBounds.getHeight() -
                                (quadBounds.getY() + quadBounds.getHeight())) / 10) ||
                        0 !=
                        (int)((hitBounds.getX() - (quadBounds.getX() + quadBounds.getWidth())) /
                                (hitBounds.getHeight() * 2))) {
                    // Closing a quad stores it and widens annotBounds, the union used as the
                    // annotation rectangle; the current hit then seeds the next quad through a
                    // clone, so the add calls never act on the object getBounds returned.
                    quads.add(quadBounds);
                    if (null == annotBounds) {
                        annotBounds = (Rectangle2D) quadBounds.clone();
                    } else {
                        annotBounds.add(quadBounds);
                    }
                    quadBounds = (Rectangle2D) hitBounds.clone();
                } else {
                    quadBounds.add(hitBounds);
                }
            }
            // The last quad is never closed inside the loop, so it is stored here.
            if (null != quadBounds) {
                quads.add(quadBounds);
                if (null == annotBounds) {
                    annotBounds = (Rectangle2D) quadBounds.clone();
                } else {
                    annotBounds.add(quadBounds);
                }
            }
        } else {
            // no text found within selection bounds, highlight the whole area
            quads.add(userRect);
            annotBounds = userRect;
        }

        LayerWidget pageLayer = scene.getPageLayer(pageNumber);
        // The highlight z-layer is created and attached to the page layer the first time a
        // highlight is made on that page; later calls reuse it.
        ZHighlightLayer annotLayer = tools_Highlight.getZLayerPublic(pageLayer);
        if (null == annotLayer) {
            annotLayer = tools_Highlight.createZLayerPublic(scene);
            ZLayerWidget.parentAddZLayerChild(pageLayer, annotLayer);
            pageLayer.revalidate();
        }

        PDHighlightAnnotation pdAnnot = (PDHighlightAnnotation)PDHighlightAnnotation.META.createNew();
        // DK_P links the annotation back to its page object, and setRectangle receives the union
        // of all quads.
        pdAnnot.cosGetDict().put(PDAnnotation.DK_P, pdPage.cosGetObject());
        pdAnnot.setRectangle(new CDSRectangle(annotBounds));
        pdAnnot.setColor(defaultColor);
        pdAnnot.basicSetFlags(AnnotationFlags.Bit_Print); // print flag
        PDGaldalixAppearanceTools.annotSetBorderWidth(pdAnnot, 0.0f);

        // Each quad adds 8 floats: the two corners at its lower y, then the two at its upper y,
        // left before right. Example: x 10, y 20, width 30 and height 5 give 10,20 40,20 10,25
        // 40,25.
        float[] quadsArray = new float[quads.size() * 8];
        int ii = 0;
        for (Rectangle2D rr : quads) {
            quadsArray[ii + 0] = (float) rr.getX();
            quadsArray[ii + 1] = (float) rr.getY();
            quadsArray[ii + 2] = (float) rr.getX() + (float) rr.getWidth();
            quadsArray[ii + 3] = (float) rr.getY();
            quadsArray[ii + 4] = (float) rr.getX();
            quadsArray[ii + 5] = (float) rr.getY() + (float) rr.getHeight();
            quadsArray[ii + 6] = (float) rr.getX() + (float) rr.getWidth();
            quadsArray[ii + 7] = (float) rr.getY() + (float) rr.getHeight();
            ii += 8;
        }
        pdAnnot.setQuadPoints(quadsArray);

        // The annotation joins the page's annotation list first; NodeUndoHelper.add then builds
        // its widget, which is added to the z-layer before both are revalidated.
        pdPage.addAnnotation(pdAnnot);
        Widget annotWidget = NodeUndoHelper.add(scene, pdfData, pageNumber, pdPage, pdAnnot);
        assert null != annotWidget : " null annotWidget";
        annotLayer.addChild(annotWidget);
        annotWidget.revalidate();
        annotLayer.revalidate();
        PopupAnnot popupWidget = null;
        if (addPopup) {
            // The cast requires the widget from NodeUndoHelper to implement AnnotationInterface;
            // the popup widget is kept only in this local.
            popupWidget = ((AnnotationInterface)annotWidget).addPopup();
        }

        System.out.println("is EDT: " + SwingUtilities.isEventDispatchThread());

        // Reloading re-renders the page so the new highlight shows in the page image, and validate
        // then lays out the scene.
        scene.reloadAndRefreshPage(pageNumber);

        // force refresh
        scene.validate();
    }

}
