/*
 * Creates comment (note) annotations from a click or a small drag, and passes larger drags to
 * DrawRectMakeHighlight. Activating the tool on a page installs a rectangular-select action once,
 * backed by DrawRectMakeText. DrawRectMakeText normalizes the drag, converts it to page-image
 * local pixels and decides between a note and a highlight. For a note, it builds a fixed-size
 * rectangle whose bottom middle sits at the drag origin. It then creates a yellow text annotation
 * with no border that is neither zoomed nor rotated. The annotation is registered through
 * NodeUndoHelper on the page's text layer and a popup is opened for its content.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.AnnotationInterface;
import com.galdalix.deskpdf.edit.annotations.BaseWidget;
import com.galdalix.deskpdf.edit.annotations.AnnotationGeometry;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.pd.AnnotationFlags;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDGaldalixAppearanceTools;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDTextAnnotation;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.RectangularSelectDecorator;
import org.netbeans.api.visual.action.RectangularSelectProvider;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.border.BorderFactory;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public final class tools_Text extends DocToolGroup.Tool  implements DocToolGroup.DeleteProvider
{
    /**
     * These constants give the note rectangle's size in page-image pixels. The halves are used to
     * center it horizontally on the click.
     */
    public static final int ANNOT_WIDTH  = 24;
    public static final int ANNOT_WIDTH_HALF = ANNOT_WIDTH/2;
    public static final int ANNOT_HEIGHT = 40;
    public static final int ANNOT_HEIGHT_HALF = ANNOT_HEIGHT/2;

    private tools_Text(){};
    private static tools_Text instance = null;
    public  static tools_Text getInstance()
    {
        // The instance is made on the first call and reused after that.
        if  (instance == null) instance = new tools_Text();
        return instance;
    }

    private final String name = "Comment";
    public String getName() { return name;}

    private final String label = "Comment Tool";
    public String getLabel(){ return label;}

    private final String annotSubtype = "Text";
    public String getAnnotSubtype(){ return annotSubtype;}

    @Override
    public boolean isAnnotationHandler(PDAnnotation pdAnnot)
    {
        // Claims an annotation only when its subtype name is exactly "Text", compared
        // case-sensitively.
        return pdAnnot.cosGetSubtype().stringValue().equals(annotSubtype);
    }

    private ImageIcon icon24 = null;
    @Override
    public Icon getIcon24()
    {
        if  (icon24 == null)
            icon24 = new ImageIcon(getClass().getResource("/resources/comments24.png"));
        return icon24;
    }

    private ImageIcon icon16 = null;
    @Override
    public Icon getIcon16()
    {
        if  (icon16 == null)
                icon16 = new ImageIcon(getClass().getResource("/resources/comments.png"));
        return icon16;
    }

    @Override
    public void pageSetToolActive(PageImage pageImage)
    {
        int pageNumber = pageImage.getPageIndex();
        LayerWidget pageLayer = scene.getPageLayer(pageNumber);

        //also instate actions
        pageImage.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        // Only the first activation on a page installs the drag action, so reactivation adds no
        // duplicate provider.
        if(pageImage.createActions(getName()).getActions().isEmpty())
        {
            WidgetAction dragCreateRect
                = ActionFactory.createRectangularSelectAction(new DrawRectDecorator(scene), pageLayer,
                                              new DrawRectMakeText(dec.getDataObject(), scene, pageImage.getPageIndex()));
            pageImage.getActions(getName()).addAction(dragCreateRect);
        }
    }

    @Override
    public void pageSetToolInactive(PageImage pageImage){}//nothing to do

    class DrawRectDecorator implements RectangularSelectDecorator
    {
        private Scene scene;
        public Widget widget;
        public DrawRectDecorator(Scene scene)
        {
            this.scene = scene;
            widget = new Widget(scene) {};
            BaseWidget.setWidgetBorder(widget, BorderFactory.createDashedBorder(Color.GREEN, 2, 2, true));
            widget.revalidate();
        }
        public Widget createSelectionWidget() { return widget;}
    }

    /**
     * Each provider is bound to one page index, given when the action is installed.
     */
    public final class DrawRectMakeText implements RectangularSelectProvider
    {
        private PDFDataObject pdfData;
        private PageScene scene;
        private int pageNumber;

        public DrawRectMakeText(PDFDataObject pdfData, PageScene scene, int pageNumber)
        {
            this.pdfData = pdfData;
            this.scene = scene;
            this.pageNumber = pageNumber;
        }

        /**
         * RGB components range from 0 to 1, so 1, 1, 0 is full red plus full green.
         */
        private final float[] defaultColor = {1.0f, 1.0f, 0.0f}; //yellow

        public void performSelection(Rectangle selection)
        {
            //must clear the selection characteristic earlier applied to the draggable rectangle
            DocToolGroup.getDefault().clearSelection();
            if(ModuleLifecycle.isInReaderMode()) return;

            //normalize the rectangle and add to unattached annotations layer
            final int width = selection.width;
            final int height = selection.height;
            // A drag up or to the left is flipped so the width and height are positive. For
            // example, width -40 at x 100 gives x 60 and width 40.
            Rectangle rect = new Rectangle(width >= 0 ? 0 : width, height >= 0 ? 0 : height, width >= 0 ? width : -width, height >= 0 ? height : -height);
            rect.translate(selection.x, selection.y);
            // Unlike the stamp tool, the rectangle is converted to local pixels before the size
            // test, so the thresholds apply to local sizes.
            rect = scene.getPageImage(pageNumber).convertSceneToLocal(rect);

            //Do some reasonable size checks.
            //If the click or drag is short (<= 10px in width or height), or if both width and height are <= 50px
            boolean shortWidth  = rect.width <= 10;
            boolean shortHeight = rect.height <= 10;

            if (shortWidth || shortHeight || (rect.width <= 50 && rect.height <= 50))
            {
                //give it a regular comment annotation rectangle
                //Go with the default comment size
                rect.width = ANNOT_WIDTH;
                rect.height = ANNOT_HEIGHT;
                // For example, a click at (100,200) gives a 0x0 rectangle, which is short. It
                // becomes 24x40 at (100,200), then shifts to (88,160), so the note sits above the
                // point and is centered on it horizontally.
                rect.translate(-(ANNOT_WIDTH_HALF), -ANNOT_HEIGHT);
                // The note rectangle is passed through AnnotationGeometry.pageImageBoundedRect for
                // this page's image before it is used.
                rect = AnnotationGeometry.pageImageBoundedRect(scene.getPageImage(pageNumber), rect, 8);

            }

            else{//its an honest to goodness rectangle, create a square highlight annotation
                // The highlight action gets the original scene-space selection, not the local
                // rectangle computed above. The early return means no text annotation is made for
                // a large drag.
                new DrawRectMakeHighlight(pdfData, dec, scene, pageNumber, true).performSelection(selection);
                return;
            }


            LayerWidget pageLayer = scene.getPageLayer(pageNumber);
            ZTextLayer textLayer = getZLayer(pageLayer);
            // The first note on a page creates that page's text layer.
            if  (textLayer == null)
            {
                textLayer = createZLayer(scene);
                ZLayerWidget.parentAddZLayerChild(pageLayer, textLayer);
            }

            PDPage pdPage = pdfData.getPage(pageNumber).getPage();
            PDTextAnnotation pdAnnot = (PDTextAnnotation) PDTextAnnotation.META.createNew();
            // The annotation's /P entry points back to the page that owns it.
            pdAnnot.cosGetDict().put(PDAnnotation.DK_P, pdPage.cosGetObject());

            //convert the comment annotation rectangle into user space
            pdAnnot.setRectangle(AnnotationGeometry.sceneXformToUserRectangle(
                rect, pdPage.getCropBox(), pdPage.getRotate(), AnnotationGeometry.PAGE_DISPLAY_SCALE
            ));

            pdAnnot.setColor(defaultColor);

            //NoZoom and NoRotate
            pdAnnot.basicSetFlags(AnnotationFlags.Bit_NoZoom + AnnotationFlags.Bit_NoRotate);

            // The border width is set to zero.
            PDGaldalixAppearanceTools.annotSetBorderWidth(pdAnnot, 0.0f);

            pdPage.addAnnotation(pdAnnot); //no content stream update required
            Widget annotWidget = NodeUndoHelper.add(scene, pdfData, pageNumber, pdPage, pdAnnot);
            // The layer code below needs the returned widget to be non-null.
            assert annotWidget != null : " null annotWidget";
            textLayer.addChild(annotWidget);

            //and add a popup for note content...
            AnnotationInterface annotation = (AnnotationInterface) annotWidget;
            annotation.addPopup();

            // The scene is validated so the new widget and its popup are laid out.
            scene.validate();
        }
    }

    public void delete() { }

    @Override
    protected ZTextLayer getZLayer(LayerWidget pageLayer) {
        // Returns the page layer's first ZTextLayer child, or null when the page has none yet.
        for(Widget ww : pageLayer.getChildren()) if(ww instanceof ZTextLayer) return (ZTextLayer)ww;
        return null;
    }

    @Override
    protected ZTextLayer createZLayer(PageScene scene) { return new ZTextLayer(scene); }

}
