/*
 * Draws a PDF text (comment) annotation on a page scene as a small pentagon marker pointing down,
 * filled with the node's color, and puts the node's color, color index and contents on a property
 * sheet. The constructor registers a node listener: a "clr" change revalidates the marker, and any
 * change refreshes a linked popup. The popup widget is looked up lazily in the page scene and
 * cached in popupWidget, which addPopup, removePopup and movementFinishedPostProcess share.
 * Selection changes reach setSelected and setUnSelected through notifyStateChanged. The marker's
 * bounds are cached once with a fixed size taken from the text tool.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.DocToolGroup;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.ZTextLayer;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.edit.properties.QuickPropertyDescriptor;
import com.galdalix.deskpdf.edit.tools_Popup;
import com.galdalix.deskpdf.edit.tools_Text;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.pd.PDMarkupAnnotation;
import de.intarsys.pdf.pd.PDTextAnnotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.Scene;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

public final class TextAnnot extends BaseWidget implements AnnotationInterface {

    private final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    private BaseAnnotationNode node;
    private PDTextAnnotation annot;
    /**
     * Both values are read once from the text tool singleton when the class loads; annotSubtype
     * backs the constructor's assert and the tool check in setSelected.
     */
    private static final String toolName = tools_Text.getInstance().getName();
    private static final String annotSubtype = tools_Text.getInstance().getAnnotSubtype();
    private Sheet.Set set;
    /**
     * Filled on first use by getCachedBounds and then reused by the anchor and paint code.
     */
    private Rectangle bounds;

    public TextAnnot(Scene scene, BaseAnnotationNode node) {
        super("Comment", scene);

        this.node = node;

        setWidgetBorder(this, WidgetHelper.ZERO_BORDER);

        // The cast runs before the assert, so a node holding another annotation type fails here
        // with a ClassCastException.
        annot = (PDTextAnnotation) node.getAnnotation();

        // Only checked when assertions are enabled with -ea.
        assert annot.cosGetSubtype().stringValue().equals(annotSubtype) : "input node doesn't match annotation";

        node.setDisplayName("Comment Annotation");
        node.setShortDescription("Use to associate comments with areas or text on pages.");

        set = Sheet.createPropertiesSet();
        set.setName("txt");
        set.setDisplayName("Text Properties");

        Node.Property prop = null;
        try {
            // The color property is also kept in propColor because prop is reassigned below, and
            // the quick property descriptor needs this first one.
            Node.Property propColor = prop = new PropertySupport.Reflection(node, Color.class, "getColor", "setColor");
            prop.setName("clr");
            prop.setDisplayName("Border Color");
            prop.setShortDescription("The color used to draw the border.");
            set.put(prop);

            prop = new PropertySupport.Reflection(node, Integer.class, "getColorIndex", "setColorIndex");
            prop.setName("clrndx");
            prop.setDisplayName("Color Name");
            prop.setShortDescription("The border color.");
            // These hints let the Integer editor offer a list of color names, each mapped to its
            // index value.
            prop.setValue("intValues", BaseAnnotationNode.colorArray2Indices);
            prop.setValue("stringKeys", BaseAnnotationNode.colorArray2Names);
            set.put(prop);

            prop = new PropertySupport.Reflection(node, String.class, "getContents", "setContents");
            prop.setName("cntnts");
            prop.setDisplayName("Comments");
            prop.setShortDescription("Comments related to this annotation.");
            set.put(prop);

            getQuickPropertyDescriptors().add(new QuickPropertyDescriptor(QuickPropertyDescriptor.Type.Color, "Color", propColor));

        } catch (Exception ex) {
            // If any property fails to build, the set keeps only those added so far and is still
            // attached to the node below.
            System.out.println("EXCEPTION trying to build property sheet: " + ex.getMessage());
        }

        node.addPropertySheetSet(set);

        NodeUndoHelper.addUndoSupport((PageScene) scene, this);

        node.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(final PropertyChangeEvent event) {
                if (event.getPropertyName().equals("clr")) {
                    revalidate();
                    getScene().validate();
                }
                // While no popup exists, each event repeats the scene search, because a null
                // result is not cached.
                if (getPopupWidget() != null) {
                    getPopupWidget().update();
                }
            }
        });


        setCheckClipping(false);

        getActions().addAction(WidgetHelper.popupAction);

        WidgetHelper.widgetSetGeometry(this, node);

        // setEditable adds the select action and setUnSelected sets the border; move is then added
        // only when editable, and resize starts off.
        setEditable();
        setUnSelected();
        disableResizeAction();
        if (isEditable()) {
            enableMoveAction();
        }
    }

    /**
     * Takes the widget's position but forces the size to the tool's constants, e.g. a widget at
     * (100, 200) gets bounds x=100, y=200 with ANNOT_WIDTH by ANNOT_HEIGHT.
     */
    private Rectangle getCachedBounds() {
        if (bounds == null) {
            bounds = WidgetHelper.widgetGetBounds(this);
            bounds.width = tools_Text.ANNOT_WIDTH;
            bounds.height = tools_Text.ANNOT_HEIGHT;
        }
        return bounds;
    }

    @Override
    public Class getLayerWidgetClass() {
        return ZTextLayer.class;
    }

    public Point getAnchorPoint() {
        getCachedBounds();
        // Anchor is 4 px right of the horizontal center on the bottom edge; with x=100, width=20,
        // y=200, height=24 it is (114, 224), the marker's tip shifted right.
        return new Point(bounds.x + bounds.width / 2 + 4, bounds.y + bounds.height);
    }


    /*
     * Popup
     *
     */
    private PopupAnnot popupWidget = null;

    private PopupAnnot getPopupWidget() {
        if (popupWidget == null) {
            // Searches the scene for a popup bound to this annotation; the result may still be
            // null.
            popupWidget = tools_Popup.findPopupWidget((PageScene) getScene(), annot);
        }
        return popupWidget;
    }

    @Override
    public synchronized PopupAnnot addPopup() {
        // Looks up an existing popup first so a second call does not create a duplicate.
        getPopupWidget();

        if (popupWidget == null) {
            popupWidget = tools_Popup.addPopup(this);
        }
        return popupWidget;
    }

    @Override
    public synchronized void removePopup() {
        getPopupWidget();
        if (popupWidget != null) {
            tools_Popup.removePopup(popupWidget);
            // Besides removing the widget, drops the /Popup entry from the annotation dictionary
            // so the PDF no longer links to it, then clears the cache.
            annot.cosRemoveField(PDMarkupAnnotation.DK_Popup);
            popupWidget = null;
        }

    }


    /*
     * Graphic Display
     *
     */
    @Override
    public void paintWidget() {
        super.paintWidget();

        getCachedBounds();

        // Works on a copy of the scene graphics so the color and stroke set here do not leak into
        // other painting; the copy is disposed at the end.
        Graphics2D g = (Graphics2D) getScene().getGraphics().create();

        // fill an outlined arrow, pointed down, with colored fill and Dark gray outline
        g.setColor(node.getColor());
        // Five points: top-left, top-right, right middle, bottom center, left middle; for 20x24
        // bounds at (0,0) they are (0,0), (20,0), (20,12), (10,24), (0,12).
        g.fillPolygon(new int[]{bounds.x, bounds.x + bounds.width, bounds.x + bounds.width, bounds.x + bounds.width / 2, bounds.x},
                new int[]{bounds.y, bounds.y, bounds.y + bounds.height / 2, bounds.y + bounds.height, bounds.y + bounds.height / 2},
                5);
        g.setColor(Color.DARK_GRAY);
        // A 3 px stroke is centered on the edges, so about 1.5 px falls outside the bounds;
        // clipping checks are turned off in the constructor.
        g.setStroke(new BasicStroke(3));
        g.drawPolygon(new int[]{bounds.x, bounds.x + bounds.width, bounds.x + bounds.width, bounds.x + bounds.width / 2, bounds.x},
                new int[]{bounds.y, bounds.y, bounds.y + bounds.height / 2, bounds.y + bounds.height, bounds.y + bounds.height / 2},
                5);

        g.dispose();
    }


    /*
     * Move Action: initially enabled if editable
     *
     */
    WidgetAction moveAction = null;

    public void enableMoveAction() {
        if (moveAction == null) {
            // The field doubles as an on/off flag, so repeated enable calls add the shared action
            // only once.
            moveAction = WidgetHelper.MOVE_ACTION;
            getActions().addAction(moveAction);
        }
    }

    public void disableMoveAction() {
        if (moveAction != null) {
            getActions().removeAction(moveAction);
            moveAction = null;
        }
    }


    /*
     * Resize Action: initially disabled
     *
     */
    WidgetAction resizeAction = null;

    public void enableResizeAction() {
        if (resizeAction == null) {
            resizeAction = WidgetHelper.RESIZE_ACTION;
            getActions().addAction(resizeAction);
        }
    }

    public void disableResizeAction() {
        if (resizeAction != null) {
            getActions().removeAction(resizeAction);
            resizeAction = null;
        }
    }


    /*
     * Actions
     *
     */
    protected Cursor getCursorAt(Point pp) {
        return MOVE_CURSOR;
    }


    /*
     * Editable/Selectable
     *
     */
    private WidgetAction selectAction = ((PageScene) getScene()).selectAction;

    @Override
    public synchronized void setInteractive() {
        setEditable(false);

        setWidgetBorder(this, WidgetHelper.ZERO_BORDER);

        // Without the select action the widget can no longer be selected by clicking.
        getActions().removeAction(selectAction);

        revalidate();
    }

    @Override
    public synchronized void setEditable() {
        setEditable(true);

        if (isEditable()) {
            setWidgetBorder(this, WidgetHelper.ZERO_BORDER);

            getActions().addAction(selectAction);
        }

        revalidate();
    }

    private boolean isSelected = false;

    @Override
    public boolean isSelected() {
        return isSelected;
    }

    @Override
    public synchronized void setSelected() {

        isSelected = true;

        setWidgetBorder(this, WidgetHelper.ZERO_BORDER);

        revalidate();

        // Selecting this marker clears any active tool whose subtype differs from a text
        // annotation; an active text tool stays.
        if (DocToolGroup.getActiveTool() != null && !DocToolGroup.getActiveTool().getAnnotSubtype().equals(annotSubtype)) {
            DocToolGroup.getDefault().setActiveTool(null);
        }
    }

    @Override
    public synchronized void setUnSelected() {

        isSelected = false;

        if (isEditable()) {
            setWidgetBorder(this, WidgetHelper.createResizeBorderEditable(this));
        } else {
            setWidgetBorder(this, WidgetHelper.createResizeBorderInactive(this));
        }

        setWidgetBorder(this, WidgetHelper.ZERO_BORDER);

        revalidate();
    }

    @Override
    protected void notifyStateChanged(ObjectState oldState, ObjectState newState) {

        super.notifyStateChanged(oldState, newState);


        // Only a change in selection is handled here; other state changes go to the superclass
        // alone.
        if (newState.isSelected() != oldState.isSelected()) {
            if (newState.isSelected()) {
                setSelected();
            } else {
                setUnSelected();
            }
            getScene().validate();
        }
    }


    /*
     * Pre/Post Process Procedures
     *
     */
    @Override
    public void movementStartedPostProcess() {
    }

    @Override
    public void movementFinishedPostProcess() {
        // Lets a linked popup re-lay out after the marker has been moved.
        if (getPopupWidget() != null) {
            getPopupWidget().revalidate();
        }
    }

    @Override
    public void resizingFinishedPostProcess() {
    }


    /*
     * Pass-thru Properties
     *
     */
    @Override
    public BaseAnnotationNode getNode() {
        return node;
    }

    /*
     * Clean-up Procedures
     *
     */
    @Override
    public void finalize()
            throws Throwable {
        super.finalize();
        // Drops the references to the node and the PDF annotation.
        node = null;
        annot = null;
    }
}
