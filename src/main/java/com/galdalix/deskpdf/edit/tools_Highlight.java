/*
 * Singleton annotation tool for highlighting with a dragged rectangle. pageSetToolActive puts a
 * crosshair cursor on the page image and adds one rectangular-select action, made of a dashed
 * green DrawRectDecorator and a DrawRectMakeHighlight provider bound to this document, edit
 * component and page. The tool claims no existing annotation as its own. Static getZLayerPublic
 * and createZLayerPublic let other code find or create a page's ZHighlightLayer without going
 * through the singleton.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;

import de.intarsys.pdf.pd.PDAnnotation;

import java.awt.Color;
import java.awt.Cursor;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.RectangularSelectDecorator;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.border.BorderFactory;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public final class tools_Highlight extends DocToolGroup.Tool
    implements DocToolGroup.DeleteProvider {

    /**
     * Private so getInstance is the only way to obtain the tool.
     */
    private tools_Highlight() { }

    private static tools_Highlight instance = null;

    // singleton
    public static tools_Highlight getInstance()
    {
        // Lazy creation without synchronisation. Callers are expected to use it from a single
        // thread.
        if (null == instance)
            instance = new tools_Highlight();
        return instance;
    }

    ////////////////////////////////////////////////////////////////////////////
    // For Annotation Tools:
    // --> do not change these unless really needed, keep unique but if it
    // needs a change then a migration will be needed to consider previous
    // values to instanties the same tool.

    final private String   name = "Highlight";

    public String getName() {
        return name;
    }

    final private String   label = "Highlight Tool";

    public String getLabel() {
        return label;
    }

    final private String   annotSubtype = "Highlight";

    public String getAnnotSubtype() {
        return annotSubtype;
    }

    private ImageIcon icon24 = null;

    public Icon getIcon24()
    {
        if (null == icon24)
            icon24 = new ImageIcon(getClass().getResource("/resources/highlight_icon24.png"));
        return icon24;
    }

    private ImageIcon icon16 = null;

    public Icon getIcon16()
    {
        if (null == icon16)
            icon16 = new ImageIcon(getClass().getResource("/resources/highlight_icon.png"));
        return icon16;
    }

    /**
     * Uses the tool's inherited scene and dec. The action is added only when this tool's action
     * chain on the page image is empty, so activating again does not add a second select action.
     */
    public void pageSetToolActive(PageImage pageImage)
    {
        LayerWidget pageLayer = scene.getPageLayer(pageImage.getPageIndex());
        pageImage.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        if (pageImage.createActions(getName()).getActions().isEmpty()) {
            WidgetAction drawRectAction =
                ActionFactory.createRectangularSelectAction(
                    new DrawRectDecorator(scene),
                    pageLayer,
                    new DrawRectMakeHighlight(dec.getDataObject(), dec, scene, pageImage.getPageIndex(), false)
                    );
            pageImage.getActions(getName()).addAction(drawRectAction);
        }
    }

    /**
     * Deactivation leaves the cursor and action chain on the page image unchanged.
     */
    public void pageSetToolInactive(PageImage pageImage) { }

    /**
     * Always false, so existing annotations are never routed to this tool.
     */
    public boolean isAnnotationHandler(PDAnnotation pdAnnot)
    {
        return false;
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
         * One widget with a two-pixel dashed green border, returned for every drag by
         * createSelectionWidget.
         */
        public DrawRectDecorator (Scene scene)
        {
            this.scene = scene;
            widget = new Widget (scene);
            BaseWidget.setWidgetBorder(widget, BorderFactory.createDashedBorder (Color.GREEN, 2, 2, true));
            widget.revalidate ();
        }

        public Widget createSelectionWidget ()
        {
            return widget;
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
    protected ZHighlightLayer getZLayer(LayerWidget pageLayer)
    {
        // Returns the first ZHighlightLayer among the page layer's direct children, or null when
        // there is none.
        for (Widget ww : pageLayer.getChildren()) {
            if (ww instanceof ZHighlightLayer)
                return (ZHighlightLayer) ww;
        }
        return null;
    }

    /**
     * Instance factory for a highlight layer, overridable by subclasses.
     */
    protected ZHighlightLayer createZLayer(PageScene scene)
    {
        return new ZHighlightLayer(scene);
    }

    ////////////////////////////////////////////////////////////////////////////
    // static access to the highlight zlayer
    //
    public static ZHighlightLayer createZLayerPublic(PageScene scene)
    {
        // Static counterpart of createZLayer. It creates the layer but does not attach it to a
        // page layer.
        return new ZHighlightLayer(scene);
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    public static ZHighlightLayer getZLayerPublic(LayerWidget pageLayer)
    {
        // Same search as getZLayer, made static so callers need no tool instance. It returns null
        // when the page has no highlight layer yet.
        for (Widget ww : pageLayer.getChildren()) {
            if (ww instanceof ZHighlightLayer)
                return (ZHighlightLayer) ww;
        }
        return null;
    }
}
