/*
 * Lets the user click or drag on a page to create a stamp annotation that carries a placeholder
 * PNG image. Activating the tool on a page installs a rectangular-select action once. When the
 * drag ends, DrawRectMakeStamp normalizes the rectangle and swaps small ones for a default size.
 * It converts the rectangle to PDF user space and adds the annotation to the page through
 * NodeUndoHelper. It then places the annotation's widget on the page's stamp layer, attaches the
 * image and selects the new annotation. The default size and image are signature-shaped when the
 * EasySign tool is active.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;
import com.galdalix.deskpdf.edit.annotations.AnnotationGeometry;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.pd.AnnotationFlags;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDGaldalixStampAnnotation;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.tools.stream.StreamTools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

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

public class tools_Stamp extends DocToolGroup.Tool implements DocToolGroup.DeleteProvider {

    protected tools_Stamp(){ }
    private static tools_Stamp instance = null;
    public  static tools_Stamp getInstance()
    {
        // The instance is made on the first call and reused after that.
        if  (instance == null) instance = new tools_Stamp();
        return instance;
    }

    private final String name = "Stamp";
    public String getName() { return name;}

    private final String label = "Image Tool";
    public String getLabel(){ return label;}

    private final String annotSubtype = "Stamp";
    public String getAnnotSubtype(){ return annotSubtype;}

    private ImageIcon icon24 = null;
    @Override
    public Icon getIcon24()
    {
        if  (icon24 == null)
            icon24 = new ImageIcon(getClass().getResource("/resources/stamp_icon24.png"));
        return icon24;
    }

    private ImageIcon icon16 = null;
    @Override
    public Icon getIcon16()
    {
        if  (icon16 == null)
                icon16 = new ImageIcon(getClass().getResource("/resources/stamp_icon.png"));
        return icon16;
    }

    public boolean isAnnotationHandler(PDAnnotation pdAnnot)
    {
        // Claims an annotation only when its subtype name is exactly "Stamp", compared
        // case-sensitively.
        return pdAnnot.cosGetSubtype().stringValue().equals(annotSubtype);
    }

    /**
     * Each provider is bound to one page index, and performSelection uses that index to find the
     * page and its layers.
     */
    public final DrawRectMakeStamp createDrawRectAction(PageImage pageImage)
    {
        return new DrawRectMakeStamp(dec.getDataObject(), scene, pageImage.getPageIndex());
    }

    public void pageSetToolActive(PageImage pageImage)
    {
        int pageNumber = pageImage.getPageIndex();
        LayerWidget pageLayer = scene.getPageLayer(pageNumber);
        //also instate actions
        pageImage.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        // Only the first activation on a page installs the drag action. Later activations reuse
        // the existing action chain.
        if(pageImage.createActions(getName()).getActions().isEmpty())
        {
            // The drag runs on the page layer, and the decorator supplies the green dashed outline
            // drawn while dragging.
            WidgetAction dragCreateRect
                    = ActionFactory.createRectangularSelectAction(new DrawRectDecorator(scene), pageLayer, createDrawRectAction(pageImage));
            pageImage.getActions(getName()).addAction(dragCreateRect);
        }
    }

    public void pageSetToolInactive(PageImage pageImage){}

    /**
     * The outline widget is built once and returned for every drag.
     */
    class DrawRectDecorator implements RectangularSelectDecorator
    {
        private Scene scene;
        public Widget widget;
        public DrawRectDecorator(Scene scene)
        {
            this.scene = scene;
            widget = new Widget(scene);
            BaseWidget.setWidgetBorder(widget, BorderFactory.createDashedBorder(Color.GREEN, 2, 2, true));
            widget.revalidate();
        }
        public Widget createSelectionWidget(){ return widget;}
    }

    public final class DrawRectMakeStamp implements RectangularSelectProvider
    {
        private PDFDataObject pdfData;
        private PageScene scene;
        private int pageNumber;

        public DrawRectMakeStamp(PDFDataObject pdfData, PageScene scene, int pageNumber)
        {
            this.pdfData = pdfData;
            this.scene = scene;
            this.pageNumber = pageNumber;
        }

        @Override
        public void performSelection(Rectangle selection)
        {
            //must clear the selection characteristic earlier applied to the draggable rectangle
            DocToolGroup.getDefault().clearSelection();
            // In reader mode, the method returns after clearing the selection and creates nothing.
            if(ModuleLifecycle.isInReaderMode()) return;

            //normalize the rectangle and add to unattached annotations layer
            final int width = selection.width;
            final int height = selection.height;
            // A drag up or to the left has a negative width or height, so the offset moves the
            // origin back to the true corner. For example, a drag from (100,200) with width -40
            // and height -30 gives (-40,-30,40,30), which translates to (60,170,40,30).
            Rectangle rect = new Rectangle(width >= 0 ? 0 : width, height >= 0 ? 0 : height, width >= 0 ? width : -width, height >= 0 ? height : -height);
            rect.translate(selection.x, selection.y);

            Dimension defaultSize;
            String defaultImage;
            // The default is chosen by comparing the active tool with the EasySign singleton by
            // identity: 360x72 with the signature placeholder, otherwise 200x200 with the stamp
            // placeholder.
            if(DocToolGroup.getActiveTool() == tools_EasySign.getInstance())
            {
                defaultSize = new Dimension(360, 72);
                defaultImage = "empty_signature";
            }
            else
            {
                defaultSize = new Dimension(200, 200);
                defaultImage = "empty_stamp";
            }

            //Do some reasonable size checks.
            //If the click or drag is short (<= 10px in width or height), or if both width and height are <= 50px
            if (rect.width <= 10 || rect.height <= 10 || (rect.width <= 50 && rect.height <= 50))
            {
                //Go with the default size
                rect.width  = defaultSize.width;
                // For example, a 30x40 drag (both sides at most 50) and a 300x8 drag (height at
                // most 10) both take the default size, while a 60x20 drag keeps its own size. The
                // origin stays where the drag started.
                rect.height = defaultSize.height;
            }

            LayerWidget pageLayer = scene.getPageLayer(pageNumber);
            ZStampLayer stampLayer = getZLayer(pageLayer);
            // The first stamp on a page creates that page's stamp layer.
            if  (stampLayer == null)
            {
                stampLayer = createZLayer(scene);
                ZLayerWidget.parentAddZLayerChild(pageLayer, stampLayer);
            }

            //OK now we're really going to go ahead and do something
            PDPage pdPage = pdfData.getPage(pageNumber).getPage();

            PDGaldalixStampAnnotation pdAnnot = (PDGaldalixStampAnnotation) PDGaldalixStampAnnotation.META.createNew();

            // The rectangle goes from scene coordinates to page-image local pixels, then to PDF
            // user space using the crop box, page rotation and display scale.
            pdAnnot.setRectangle(AnnotationGeometry.sceneXformToUserRectangle(
                    scene.getPageImage(pageNumber).convertSceneToLocal(rect), pdPage.getCropBox(), pdPage.getRotate(), AnnotationGeometry.PAGE_DISPLAY_SCALE
            ));
            // The annotation's /P entry points back to the page that owns it.
            pdAnnot.cosGetDict().put(PDAnnotation.DK_P, pdPage.cosGetObject());
            pdPage.addAnnotation(pdAnnot); //no content stream update required
            // The Invisible and Hidden flags are distinct bits, so adding them gives the same
            // value as OR-ing them.
            pdAnnot.basicSetFlags(AnnotationFlags.Bit_Invisible + AnnotationFlags.Bit_Hidden);

            // The helper returns the annotation's widget. When it returns null, nothing is added
            // to the stamp layer.
            Widget annotWidget = NodeUndoHelper.add(scene, pdfData, pageNumber, pdPage, pdAnnot);
            if  (annotWidget != null)
            {
                stampLayer.addChild(annotWidget);
            }

            try
            {
                // The placeholder PNG is read from the resources by the name chosen above. If
                // reading fails, the stack trace is printed and the annotation stays on the page
                // without an image.
                byte[] placeholder = StreamTools.toByteArray(this.getClass().getResourceAsStream("/resources/" + defaultImage + ".png"));
                pdAnnot.setImage("stamp_placeholder", placeholder, "png");
            } catch (IOException e) {e.printStackTrace();}
            // The new annotation's node becomes the scene selection.
            DocToolGroup.sceneSetSelectedObject(scene, scene.findObject(annotWidget));
        }
    }

    public void delete() { }

    /**
     * Returns the page layer's first ZStampLayer child, or null when the page has none yet.
     */
    @Override
    protected ZStampLayer getZLayer(LayerWidget pageLayer) {
        for(Widget ww : pageLayer.getChildren()) if(ww instanceof ZStampLayer) return (ZStampLayer)ww;
        return null;
    }

    @Override
    protected ZStampLayer createZLayer(PageScene scene) {return new ZStampLayer(scene);}

}
