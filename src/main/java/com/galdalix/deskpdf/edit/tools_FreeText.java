/*
 * Singleton annotation tool that creates PDF FreeText annotations by drawing a rectangle on a
 * page. pageSetToolActive puts a text cursor on the page image and adds one rectangular-select
 * action made of a dashed blue DrawRectDecorator and a DrawRectMakeFreeText provider. When a drag
 * ends, the provider normalises the rectangle, replaces tiny rectangles with a default box, and
 * builds and configures the PDFreeTextAnnotation on the page. It then adds the annotation through
 * NodeUndoHelper and places the resulting widget on the page's ZFreeTextLayer, creating that layer
 * if it is missing. Finally it selects the new widget and puts its text into edit mode.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;
import com.galdalix.deskpdf.edit.annotations.FreeTextNewAnnot;
import com.galdalix.deskpdf.edit.annotations.AnnotationGeometry;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.pd.AnnotationFlags;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDGaldalixAppearanceTools;
import de.intarsys.pdf.pd.PDFreeTextAnnotation;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDPageNode;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.RectangularSelectDecorator;
import org.netbeans.api.visual.action.RectangularSelectProvider;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.border.BorderFactory;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Existing FreeText annotations are claimed through isAnnotationHandler by their subtype.
 */
public final class tools_FreeText extends DocToolGroup.Tool
    implements DocToolGroup.DeleteProvider {

    /**
     * Private so getInstance is the only way to obtain the tool.
     */
    private tools_FreeText() { }

    private static tools_FreeText instance = null;

    // singleton
    public static tools_FreeText getInstance()
    {
        // Lazy creation without synchronisation. Callers are expected to use it from a single
        // thread.
        if (null == instance)
            instance = new tools_FreeText();
        return instance;
    }

    ////////////////////////////////////////////////////////////////////////////
    // For Annotation Tools:
    // --> do not change these unless really needed, keep unique but if it
    // needs a change then a migration will be needed to consider previous
    // values to instanties the same tool.

    final private String   name = "FreeText";

    public String getName() {
        return name;
    }

    final private String   label = "FreeText Tool";

    public String getLabel() {
        return label;
    }

    final private String   annotSubtype = "FreeText";

    public String getAnnotSubtype() {
        return annotSubtype;
    }

    private ImageIcon icon24 = null;

    public Icon getIcon24()
    {
        if (null == icon24)
            icon24 = new ImageIcon(getClass().getResource("/resources/freetext_icon24.png"));
        return icon24;
    }

    private ImageIcon icon16 = null;

    public Icon getIcon16()
    {
        if (null == icon16)
            icon16 = new ImageIcon(getClass().getResource("/resources/freetext_icon.png"));
        return icon16;
    }

    /**
     * Uses the tool's inherited scene and dec. The action is added only when the page image's
     * action chain for this tool name is empty, so repeated activation does not stack duplicate
     * select actions.
     */
    public void pageSetToolActive(PageImage pageImage)
    {
        LayerWidget pageLayer = scene.getPageLayer(pageImage.getPageIndex());
        pageImage.setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR ) );
        // The provider is given this page's index, so each page image gets its own provider bound
        // to its page.
        if (pageImage.createActions(getName()).getActions().isEmpty()) {
            WidgetAction drawRectAction =
                ActionFactory.createRectangularSelectAction(
                    new DrawRectDecorator(scene),
                    pageLayer,
                    new DrawRectMakeFreeText(dec.getDataObject(), scene, pageImage.getPageIndex())
                    );
            pageImage.getActions(getName()).addAction(drawRectAction);
        }
    }

    /**
     * Nothing is undone on deactivation. The cursor and action chain stay attached to the page
     * image.
     */
    public void pageSetToolInactive(PageImage pageImage) { }

    public boolean isAnnotationHandler(PDAnnotation pdAnnot)
    {
        // Compares the annotation's /Subtype name exactly with "FreeText", so the match is
        // case-sensitive.
        return pdAnnot.cosGetSubtype().stringValue().equals("FreeText");
    }

    ////////////////////////////////////////////////////////////////////////////
    //  Below here is internal implementation.
    ////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////
    //
    class DrawRectDecorator
        implements RectangularSelectDecorator
    {
        /**
         * Scene passed to the constructor. The selection widget below is created in it.
         */
        private Scene scene;
        public Widget widget;

        /**
         * Builds one widget with a two-pixel dashed blue border. createSelectionWidget returns
         * this same widget for every drag.
         */
        public DrawRectDecorator (Scene scene)
        {
            this.scene = scene;
            widget = new Widget (scene);
            BaseWidget.setWidgetBorder(widget, BorderFactory.createDashedBorder (Color.BLUE, 2, 2, true));
            widget.revalidate ();
        }

        public Widget createSelectionWidget ()
        {
            return widget;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    public final class DrawRectMakeFreeText
        implements RectangularSelectProvider
    {
        /**
         * Fixed at construction, so each instance only ever creates annotations on page pageNumber
         * of this document.
         */
        private PDFDataObject pdfData;
        private PageScene scene;
        private int pageNumber;

        public DrawRectMakeFreeText(PDFDataObject pdfData, PageScene scene, int pageNumber) {
            this.pdfData = pdfData;
            this.scene = scene;
            this.pageNumber = pageNumber;
        }

        /**
         * Called when a rectangle drag ends. The selection is in scene coordinates and may have a
         * negative width or height when dragged up or left.
         */
        public void performSelection (Rectangle selection) {
            // In reader mode the selection is cleared and no annotation is made.
            if (ModuleLifecycle.isInReaderMode()) {
                DocToolGroup.getDefault().clearSelection();
                return;
            }

            int w = selection.width;
            int h = selection.height;
            // Makes width and height positive by moving the origin. For example, x=100, y=50,
            // w=-40, h=30 becomes (-40,0,40,30) and, after the translate, (60,50,40,30). The
            // rectangle is then converted into the page image's local coordinates.
            Rectangle rect = new Rectangle(w >= 0 ? 0 : w , h >= 0 ? 0 : h, w >= 0 ? w : -w, h >= 0 ? h : -h);
            rect.translate(selection.x, selection.y);
            rect = scene.getPageImage(pageNumber).convertSceneToLocal(rect);

            // make an arbitrary 'first guess' rect if appropriate, adjust for hardcoded mouse cursor vert offset
            boolean isJustClick = (10 >= rect.width || 10 >= rect.height) || (50 >= rect.width && 50 >= rect.height);
            // A rectangle counts as a click if either side is at most 10, or if both sides are at
            // most 50: 60x8 and 40x40 qualify, 200x40 does not. Such a rectangle is replaced by a
            // box about eight font sizes wide and one line high plus an 8-pixel border on each
            // side, moved up by half a font size minus the cursor adjustment, and kept inside the
            // page image. With a font size of 12 this gives 112x30, moved up 9 pixels.
            if (isJustClick) {
                int cursorAdj = 5; // for better visual position on button-down
                rect.width = (int) (BaseAnnotationNode.DEFAULT_FONT_SIZE * 8f) + (8 * 2); // allow for border
                rect.height = (int) (BaseAnnotationNode.DEFAULT_FONT_SIZE * 1.2f) + (8 * 2);
                rect.translate(0, -(int)(BaseAnnotationNode.DEFAULT_FONT_SIZE/2f) - 8 + cursorAdj );
                rect = AnnotationGeometry.pageImageBoundedRect(scene.getPageImage(pageNumber), rect, 8);
            }

            // Each page layer gets one ZFreeTextLayer: it is looked up first and created and
            // attached only when absent.
            LayerWidget pageLayer = scene.getPageLayer(pageNumber);
            ZFreeTextLayer annotLayer = getZLayer(pageLayer);
            if (null == annotLayer) {
                annotLayer = createZLayer(scene);
                ZLayerWidget.parentAddZLayerChild(pageLayer, annotLayer);
            }

            // The rectangle is mapped to PDF user space using the page's crop box, rotation and
            // display scale. /P links the annotation back to its page before it is added to the
            // page.
            PDPage pdPage = pdfData.getPage(pageNumber).getPage();
            PDFreeTextAnnotation pdAnnot = (PDFreeTextAnnotation) PDFreeTextAnnotation.META.createNew();
            pdAnnot.setRectangle(
                AnnotationGeometry.sceneXformToUserRectangle(rect, pdPage.getCropBox(), pdPage.getRotate(), AnnotationGeometry.PAGE_DISPLAY_SCALE));
            pdAnnot.cosGetDict().put(PDAnnotation.DK_P, pdPage.cosGetObject());
            pdAnnot.setContents("FreeText");
            pdPage.addAnnotation(pdAnnot);

            PDGaldalixAppearanceTools.DefaultAppearance da =
                PDGaldalixAppearanceTools.annotCreateDefaultAppearance(pdAnnot);

            // Sets font family, size and fill colour in the default appearance, then writes it
            // back to the annotation.
            PDGaldalixAppearanceTools.annotSetFont(pdAnnot, da, BaseAnnotationNode.DEFAULT_FONT_FAMILY_INDEX, BaseAnnotationNode.DEFAULT_FONT_SIZE);
            da.setNonStrokeColor(BaseAnnotationNode.DEFAULT_NON_STROKE_COLOR);
            PDGaldalixAppearanceTools.annotSetDefaultAppearance(pdAnnot, da);

            // Sets the flags to just the print bit. A rotated page has its rotation copied into
            // the annotation's /Rotate, and the border width is zero.
            pdAnnot.basicSetFlags(AnnotationFlags.Bit_Print); // print flag
            if (0 != pdPage.getRotate()) {
                pdAnnot.setFieldInt(PDPageNode.DK_Rotate, pdPage.getRotate());
            }
            PDGaldalixAppearanceTools.annotSetBorderWidth(pdAnnot, 0f);

            try {
                // The flag is set only while NodeUndoHelper.add builds the widget. The finally
                // block removes it even if the add or later setup throws.
                FreeTextNewAnnot.IN_USER_CREATE.set(Boolean.TRUE);
                Widget annotWidget = NodeUndoHelper.add(scene, pdfData, pageNumber, pdPage, pdAnnot);
                assert null != annotWidget :" null annotWidget";

                // The cast assumes NodeUndoHelper.add returns a FreeTextNewAnnot for a FreeText
                // annotation. Dynamic sizing is turned on only for click-created default boxes,
                // not for dragged rectangles.
                final FreeTextNewAnnot ft = (FreeTextNewAnnot) annotWidget;
                ft.setDynamicSizing(isJustClick);
                ft.setSelected();

                // start out with the text selected and editable
                ft.getComponent().selectAll();
                ft.getComponent().requestFocus();
                ft.setTextEditable(true);

                // The widget is added to the layer and the scene validated before it is selected,
                // so scene.findObject runs after the widget has been placed.
                annotLayer.addChild(annotWidget);

                scene.validate();

                DocToolGroup.sceneSetSelectedObject(scene, scene.findObject(annotWidget));

                // repeat focus and edit mode once pending events have run
                SwingUtilities.invokeLater(new Runnable() {
                    // Runs after the queued events, so focus, select-all and edit mode are applied
                    // again once the layer addition and validation have been processed.
                    public void run()
                    {
                        ft.getComponent().requestFocus();
                        ft.getComponent().selectAll();
                        ft.setTextEditable(true);
                    }
                });
            } finally {
                FreeTextNewAnnot.IN_USER_CREATE.remove();
            }
        }
    }

    /**
     * Delete requests through DeleteProvider have no effect for this tool.
     */
    public void delete() {
    }

    ////////////////////////////////////////////////////////////////////////////
    // this tool's zlayer on the given page layer
    //
    protected ZFreeTextLayer getZLayer(LayerWidget pageLayer)
    {
        // Returns the first ZFreeTextLayer among the page layer's direct children, or null when
        // there is none.
        for (Widget ww : pageLayer.getChildren())
            if (ww instanceof ZFreeTextLayer)
                return (ZFreeTextLayer) ww;
        return null;
    }

    /**
     * Overridable factory used by performSelection when a page has no FreeText layer yet.
     */
    protected ZFreeTextLayer createZLayer(PageScene scene)
    {
        return new ZFreeTextLayer(scene);
    }

}
