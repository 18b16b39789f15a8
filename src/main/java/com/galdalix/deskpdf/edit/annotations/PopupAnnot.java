/*
 * A NetBeans Visual Library widget that shows and edits a PDF popup annotation's text in an
 * embedded Swing panel, and draws a dashed connector to the markup annotation the popup belongs
 * to. The constructor binds the widget to its node's PDPopupAnnotation and adds undo support. It
 * also adds a document listener that writes the edited text back into the annotation's contents,
 * and a scene listener that refocuses the panel after each validation while grabFocus is set.
 * Scene selection changes arrive through notifyStateChanged, which updates the selection and focus
 * flags and revalidates. paintWidget finds the parent's widget on the current page layer, or falls
 * back to the parent's page rectangle, to place the connector's far end.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.PopupComponentWidget;
import com.galdalix.deskpdf.edit.PopupPanel;
import com.galdalix.deskpdf.edit.ZLayerWidget;
import com.galdalix.deskpdf.edit.ZPopupLayer;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.edit.tools_Popup;
import com.galdalix.deskpdf.undo.DocumentTextChangedListener;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDPopupAnnotation;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JTextArea;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public final class PopupAnnot extends PopupComponentWidget implements AnnotationInterface
{
    private BaseAnnotationNode node;
    private PDPopupAnnotation annot;

    /**
     * Both values come from the popup tool singleton; annotSubtype is what the constructor's
     * assertion checks the annotation against.
     */
    private static final String toolName = tools_Popup.getInstance().getName();
    private static final String annotSubtype = tools_Popup.getInstance().getAnnotSubtype();


    public static final int WIDTH = 300;
    /**
     * HORZ_PADDING is the horizontal run left of the popup that paintWidget uses for the
     * connector; its half (40) offsets the two arcs that form the bend.
     */
    public static final int HORZ_PADDING = 80;
    public static final int HORZ_PADDING_HALF = HORZ_PADDING/2;
    public static final int VERT_PADDING = 20;    //this is for the flag that connects the popup to the markup annotation
    public static final int HEIGHT =     200;   //entire panel height
    public static final int HEIGHT_HALF =     80;
    public static final int HEIGHT_CLOSED = 14;

    private PopupPanel popupPanel = null;
    private JTextArea textArea = null;




    //
    public PopupAnnot(Scene scene, BaseAnnotationNode node)
    {
        // The PopupPanel created here is fetched again through getComponent below and bound back
        // to this widget.
        super(scene, new PopupPanel(scene));

        this.node = node;
        // The cast throws ClassCastException if the node holds another annotation type; the
        // assertion below only runs when assertions are enabled.
        this.annot = (PDPopupAnnotation) node.getAnnotation();

        assert(this.annot.cosGetSubtype().stringValue().equals(annotSubtype)):"input node match annotation";


        node.setDisplayName("Popup Annotation");
        node.setShortDescription("Use popup annotations to add comments to pages.");


        setCheckClipping(false);
        getActions().addAction(AnnotationGeometry.popupAction);

        // Instance fields such as selectAction and focusListener are initialised right after the
        // super call, so they are already set when setEditable and addSceneListener run here.
        setEditable();  //set to editable here since this is a nested widget
        setUnSelected();


        // Read once; null when the popup has no parent. getFindParentWidget and the rectangle
        // fallback in paintWidget both depend on it.
        parentAnnotation = ((PDPopupAnnotation) getNode().getAnnotation()).getParent();

        popupPanel = (PopupPanel)super.getComponent();
        popupPanel.setWidget(this);
        textArea = popupPanel.getTextArea();


        //undo/redo support
        NodeUndoHelper.addUndoSupport((PageScene)scene, this);

        // Every text change stores the trimmed text, so leading or trailing whitespace typed in
        // the area never reaches the annotation's contents.
        getTextArea().getDocument().addDocumentListener(new DocumentTextChangedListener(getTextArea()) {
            @Override
            public final void onTextChanged() {
                String newValue = PopupAnnot.this.getTextArea().getText().trim();
                annot.setContents(newValue);
            }
        });


        scene.addSceneListener(focusListener);
    }

    /**
     * Runs after each scene validation, so focus keeps returning to the panel until setUnSelected
     * or setGrabFocus(false) clears grabFocus.
     */
    private final Scene.SceneListener focusListener = new Scene.SceneListener() {
            @Override public void sceneRepaint() {}
            @Override public void sceneValidating() {}

            @Override
            public void sceneValidated() {
                if (grabFocus) {
                    getComponent().requestFocusInWindow();
                }
            }
        };

    @Override
    protected void notifyAdded() {
        super.notifyAdded();
        // Removing before adding keeps a single registration even though the constructor already
        // added the listener.
        getScene().removeSceneListener(focusListener);
        getScene().addSceneListener(focusListener);
    }

    @Override
    protected void notifyRemoved() {
        super.notifyRemoved();
        // Without this, a widget taken out of the scene could still pull focus on later
        // validations.
        getScene().removeSceneListener(focusListener);
    }


    private boolean grabFocus = false;

    /**
     * Passing true requests focus at once and again after every later scene validation through
     * focusListener.
     */
    public void setGrabFocus(boolean newGrabFocus) {
        grabFocus = newGrabFocus;
        if (grabFocus) {
              getComponent().requestFocusInWindow();
        }
    }

    /* (non-Javadoc)
     * @see com.galdalix.deskpdf.edit.annotations.AnnotationInterface#getLayerWidgetClass()
     */
    @Override
    public Class getLayerWidgetClass()
    {
        return ZPopupLayer.class;
    }



    /* (non-Javadoc)
     * @see com.galdalix.deskpdf.edit.annotations.AnnotationInterface#getTextArea()
     */
    @Override
    public final JTextArea getTextArea()
    {
        return this.textArea;
    }





    /* (non-Javadoc)
     * @see com.galdalix.deskpdf.edit.annotations.AnnotationInterface#addPopup()
     */
    @Override
    public PopupAnnot addPopup()
    {
        // Returns null, and removePopup below does nothing, since a popup widget carries no popup
        // of its own.
        return null;
    }



    /* (non-Javadoc)
     * @see com.galdalix.deskpdf.edit.annotations.AnnotationInterface#removePopup()
     */
    @Override
    public void removePopup()
    {
    }





// ++++++++++++++++++++++++ editing state and interaction control methods +++++++++++++++++++++++++++++++

    private WidgetAction selectAction = ((PageScene) this.getScene()).selectAction;


    @Override
    public synchronized void setInteractive() {
        // Turns editing off and drops the select action, so clicks no longer select the widget.
        setEditable(false);
        getActions().removeAction(selectAction);
    }



    @Override
    public synchronized void setEditable() {
        setEditable(true);
        if (isEditable()) {
            getActions().addAction(selectAction);
        }
    }



    /**
     * Mirrors the scene's selection state; notifyStateChanged keeps it in step.
     */
    private boolean isSelected = false;

    public boolean isSelected() { return isSelected; }




    @Override
    public synchronized void setSelected() {
        isSelected = true;
    }




    @Override
    public synchronized void setUnSelected() {
        isSelected = false;
        grabFocus = false;
    }




    @Override
    protected final void notifyStateChanged(ObjectState oldState, ObjectState newState)
    {
        super.notifyStateChanged(oldState, newState);


        // Only a flip of the selection bit is handled here; other state changes such as hover go
        // only to the superclass.
        if (newState.isSelected() != oldState.isSelected()) {
            //selection state has changed
            if (newState.isSelected()) {
                setSelected();
            }
            else {
                setUnSelected();
            }
            // Validation fires sceneValidated, so a newly selected popup with grabFocus set
            // regains focus.
            getScene().validate();
        }
    }



    @Override
    public void movementStartedPostProcess() { }



    /** note that this method is no-op for popup widget
     *
     */
    @Override
    public void movementFinishedPostProcess() { }

    /** note that this method is no-op for popup widget
     *
     */
    @Override
    public void resizingFinishedPostProcess() { }





    @Override
    public BaseAnnotationNode getNode() {
        return this.node;
    }


    private PDAnnotation parentAnnotation = null;



    public PDAnnotation getParentAnnotation() {
        return parentAnnotation;
    }


    // stroke for the anchor line to the parent annotation

    private BasicStroke anchorLineStroke = new BasicStroke(3f, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_ROUND, 10f, new float[]{6, 6}, 0);


    /** draw anchor line to the parent markup annotation
     *
     */
    @Override
    public void paintWidget()
    {
        // The panel is painted first, so the connector is drawn on top of it.
        super.paintWidget();

        Point anchorPoint = null;
        // Scans the current page layer on each paint for the parent's widget; null when there is
        // no parent or none matches.
        Widget parentWidget = getFindParentWidget();
        Method method;

        if (parentWidget != null)
        {
            try {
                // Any parent widget class with a public no-argument getAnchorPoint returning a
                // Point works. Reflection or cast failures are printed and leave anchorPoint null,
                // which leads to the rectangle fallback.
                method = parentWidget.getClass().getMethod("getAnchorPoint");
                if (method != null) {
                    anchorPoint = (Point) method.invoke(parentWidget);
                }
            }
            catch(Exception e) {
                System.out.println("unable to run getAnchorPoint on widget: " + e.getMessage());
            }

            if (anchorPoint != null) {
                // The point is converted from the parent's local coordinates through scene
                // coordinates into this widget's local coordinates.
                anchorPoint = parentWidget.convertLocalToScene(anchorPoint);
                anchorPoint = convertSceneToLocal(anchorPoint);
            }
        }

        PDPage page = annot.getPage();
        // Fallback anchor is the lower-right corner of the parent's rectangle, relative to this
        // widget. For example, parentRect (100,50,40,20) with the popup at (300,10) gives
        // (140-300, 70-10) = (-160, 60).
        if (anchorPoint==null && parentAnnotation!=null && page!=null) {
            Rectangle parentRect = AnnotationGeometry.userXformToSceneRectangle(parentAnnotation.getRectangle().normalize(), page.getCropBox().normalize(), page.getRotate()%360, AnnotationGeometry.PAGE_DISPLAY_SCALE);
            anchorPoint = new Point(parentRect.x+parentRect.width - getLocation().x, parentRect.y+parentRect.height - getLocation().y);
        }


        if (anchorPoint != null)
        {
            // popupPoint is the top-left corner of the bounds in local coordinates.
            Rectangle popupRect = getBounds();
            Point popupPoint = popupRect.getLocation();

            //keep the line horizontal when the anchor lies within the popup's vertical extent
            if (popupPoint.y<anchorPoint.y && anchorPoint.y<popupPoint.y+popupRect.height) {
                // For example, with the popup spanning y 0 to 200 and the anchor at y 60, the end
                // point moves to y 60 and the connector becomes one straight line.
                popupPoint.y = anchorPoint.y;
            }

            // A copy of the scene graphics keeps the colour and stroke changes from leaking into
            // other painting; it is disposed below.
            Graphics2D g2d = (Graphics2D) getScene().getGraphics().create();

            g2d.setColor(node.getColor());

            g2d.setStroke(anchorLineStroke);

            // The horizontal segment runs from the anchor to HORZ_PADDING left of the popup.
            g2d.drawLine(anchorPoint.x, anchorPoint.y, popupPoint.x - HORZ_PADDING, anchorPoint.y);

            if (anchorPoint.y==popupPoint.y) {// no vertical offset
                g2d.drawLine(popupPoint.x - HORZ_PADDING, anchorPoint.y, popupPoint.x, popupPoint.y);
            }
            else if (anchorPoint.y<popupPoint.y)
            {   // anchor point is above popupPoint
                //IMPORTANT NOTE: remember that arc start angle is relative to the horizontal, in CCW direction. (example: positive 90 degrees points straight up)
                g2d.drawArc(popupPoint.x - HORZ_PADDING - HORZ_PADDING_HALF, anchorPoint.y , HORZ_PADDING, popupPoint.y - anchorPoint.y, 0, 90);
                // Two quarter arcs span the vertical gap. With the popup at x 500 the curve runs
                // from (420, anchor y) through (460, midpoint) to (500, popup y), meeting the
                // horizontal segment's end.
                g2d.drawArc(popupPoint.x - HORZ_PADDING + HORZ_PADDING_HALF, anchorPoint.y, HORZ_PADDING, popupPoint.y - anchorPoint.y, 180, 90);
            }
            else
            {   //popupPoint.y<anchor.y
                // Mirror of the branch above for an anchor below the popup: the arcs go from the
                // bottom point up through the midpoint to the popup's top-left.
                g2d.drawArc(popupPoint.x - HORZ_PADDING - HORZ_PADDING_HALF, popupPoint.y, HORZ_PADDING, anchorPoint.y - popupPoint.y, 270, 90);
                g2d.drawArc(popupPoint.x - HORZ_PADDING + HORZ_PADDING_HALF, popupPoint.y, HORZ_PADDING, anchorPoint.y - popupPoint.y, 90, 90);
            }

            g2d.dispose();
        }
    }// paintWIdget()




    private Widget parentWidget = null;

    /**
     * Looks only in ZLayerWidgets flagged as markup, and matches the child whose scene object is a
     * BaseAnnotationNode holding the same parentAnnotation instance.
     */
    private Widget getFindParentWidget()
    {
        Object o;
        Widget result = null;

        if (parentWidget == null && parentAnnotation!=null) {
            ZLayerWidget zLayer;
            LayerWidget pageLayer = ((PageScene)this.getScene()).getCurrentPageLayer();


                for (Widget widget : pageLayer.getChildren()) {
                    if (widget instanceof ZLayerWidget) {
                        zLayer = (ZLayerWidget) widget;
                        if (zLayer.isMarkup()) {
                                for (Widget child : zLayer.getChildren()) {
                                    o = ((PageScene)this.getScene()).findObject(child);
                                    if (o instanceof BaseAnnotationNode  &&
                                        ((BaseAnnotationNode)o).getAnnotation()==parentAnnotation)
                                    {
                                        //widget found
                                        result = child;
                                        break;
                                    }
                                }
                        }
                    }
                    // The inner break only leaves the child loop; this one stops the scan of the
                    // page layer once a match is found.
                    if (result!=null) {break;}
                }
        }
        return result;
    }




    public boolean isOpen() {
        // The open state comes from the PDF annotation itself, not from the widget.
        return annot.isOpen();
    }


    /** force update the panel
     */
    public synchronized void update() {
        ((PopupPanel)getComponent()).update();
    }


    /*
     * (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    public void finalize() throws Throwable
    {
        super.finalize();

        node = null;
        annot = null;
    }

} //end PopupAnnot class
