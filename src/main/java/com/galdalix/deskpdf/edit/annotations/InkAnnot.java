/*
 * Shows a PDF ink annotation, taken from a node, as a widget on a page scene: it draws the
 * annotation's stroke lists as polylines and lets the user select, move and resize it. The
 * constructor reads the /InkList entry into a cache of point lists, builds the node's property
 * sheet and toolbar properties, adds undo support and a listener that repaints on property edits,
 * and starts the widget editable and unselected. Hovering picks either the move or the resize
 * action from where the pointer is. After a move or resize the cache is rebuilt from the
 * annotation, and the linked popup widget is looked up on first use and then kept.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.DocToolGroup;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.ZInkLayer;
import com.galdalix.deskpdf.edit.actions_DeleteAction;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.edit.properties.QuickPropertyDescriptor;
import com.galdalix.deskpdf.edit.tools_Ink;
import com.galdalix.deskpdf.edit.tools_Popup;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.cos.COSArray;
import de.intarsys.pdf.pd.PDInkAnnotation;
import de.intarsys.pdf.pd.PDMarkupAnnotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.netbeans.api.visual.action.PopupMenuProvider;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

public final class InkAnnot extends BaseWidget implements AnnotationInterface {

    /**
     * Returned when the pointer is inside the client area, or on the border where no resize handle
     * applies.
     */
    private final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    private BaseAnnotationNode node;
    private PDInkAnnotation annot;
    /**
     * Both statics are read once from the tool singleton when the class loads; annotSubtype is
     * used by the assert and by the active-tool check in setSelected.
     */
    private static final String toolName = tools_Ink.getInstance().getName();
    private static final String annotSubtype = tools_Ink.getInstance().getAnnotSubtype();
    // NOTE: For ad hoc scene points, do not confuse them with the annotation's ink points!
    public LinkedList<LinkedList<Point>> inkList = new LinkedList<LinkedList<Point>>();

    // constructor wraps the ink annotation of the provided node
    public InkAnnot(Scene scene, BaseAnnotationNode node) {
        super("Freehand", scene);

        // setup the document annotation
        this.node = node;
        // The cast requires the node to wrap an ink annotation; any other annotation type throws
        // ClassCastException here.
        this.annot = (PDInkAnnotation) node.getAnnotation();
        // This check runs only when assertions are enabled.
        assert annot.cosGetSubtype().stringValue().equals(annotSubtype) : "input node match annotation";

        // read the ink annotation and create the ad hoc scene list of points
        loadInkList();

        this.node.setDisplayName("Freehand Annotation");
        this.node.setShortDescription("Use freehand annotations to draw on pages.");

        // add properties (property sheets use node properties)
        Sheet.Set set = Sheet.createPropertiesSet();
        set.setName("frhnd");
        set.setDisplayName("Freehand Properties");

        // color widget
        Node.Property prop = null;

        try {
            // Reflection calls getColor and setColor on the node by name, and its constructor
            // throws NoSuchMethodException if they are missing, which lands in the catch below.
            prop = new PropertySupport.Reflection(node, Color.class, "getColor", "setColor");
            final Node.Property propColor = prop;
            // Short names such as "clr" are the same strings the property listener compares
            // against, so renaming one means renaming the other.
            prop.setName("clr");
            prop.setDisplayName("Line Color");
            prop.setShortDescription("The color used to draw the annotation.");
            set.put(prop);

            // color index widget
            prop = new PropertySupport.Reflection(node, Integer.class, "getColorIndex", "setColorIndex");
            prop.setName("clrndx");
            prop.setDisplayName("Color Name");
            prop.setShortDescription("The color used to draw the annotation.");

            // set color values and names
            prop.setValue("intValues", BaseAnnotationNode.colorArray2Indices);
            prop.setValue("stringKeys", BaseAnnotationNode.colorArray2Names);
            set.put(prop);

            // border properties
            prop = new PropertySupport.Reflection(node, Float.class, "getBorderWidth", "setBorderWidth");
            prop.setName("brdrwdth");
            prop.setDisplayName("Line Width");
            prop.setShortDescription("The line width used to draw the annotation.");
            set.put(prop);
            // Kept so the toolbar line-width descriptor can share this property object.
            final Node.Property propLineWidth = prop;

            prop = new PropertySupport.Reflection(node, String.class, "getText", "setText");
            prop.setName("txt");
            prop.setDisplayName("Author");
            prop.setShortDescription("The person who created this annotation.");
            set.put(prop);

            prop = new PropertySupport.Reflection(node, String.class, "getContents", "setContents");
            prop.setName("cntnts");
            prop.setDisplayName("Comments");
            prop.setShortDescription("Comments related to this annotation.");
            set.put(prop);

            // add properties visible in the toolbar
            getQuickPropertyDescriptors().add(new QuickPropertyDescriptor(QuickPropertyDescriptor.Type.Color, "Color", propColor));
            getQuickPropertyDescriptors().add(new QuickPropertyDescriptor(QuickPropertyDescriptor.Type.LineWidth, "Line Width", propLineWidth));
        } catch (Exception ex) {
            // On failure, any properties added before the exception stay in the set, which is
            // still added below; the toolbar descriptors are then skipped.
            System.out.println("EXCEPTION trying to build property sheet: "+ex.getMessage());
        }

        // The set is added even when the try block failed part way, so it may be partial or empty.
        node.addPropertySheetSet(set);

        // add undo/redo support
        NodeUndoHelper.addUndoSupport((PageScene) scene, this);
        node.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // Only these four names cause a refresh; "clrndx" is not among them.
                if (evt.getPropertyName().equals("brdrwdth")
                        || evt.getPropertyName().equals("clr")
                        || evt.getPropertyName().equals("cntnts")
                        || evt.getPropertyName().equals("txt")) {
                    // The popup presents this annotation's data, so it is updated too when one
                    // exists.
                    if (getPopupWidget() != null) {
                        getPopupWidget().update();
                    }
                    revalidate();
                    getScene().validate();
                }
            }
        });

        // Turns off clipping of painting to the client area, which lets wide round-capped strokes
        // reach past the bounds.
        setCheckClipping(false);

        // add actions (note: move and resize handle by widget status)
        getActions().addAction(AnnotationGeometry.popupAction);

        AnnotationGeometry.widgetSetGeometry(this, this.node);

        // setEditable comes first, so setUnSelected then picks the editable border.
        setEditable();
        setUnSelected();
    }

    public Point getAnchorPoint() {
        Rectangle bounds = AnnotationGeometry.widgetGetBounds(this);
        // Anchor sits 2 pixels beyond the bottom-right corner, e.g. bounds (10,20,100,50) give
        // (112,72).
        return new Point(bounds.x + bounds.width + 2, bounds.y + bounds.height + 2);
    }

    @Override
    public Class getLayerWidgetClass() {
        // Return the appropriate interactive widget layer. This is a de facto
        // plug-in model of annotations and their popups.
        return ZInkLayer.class;
    }
    private PopupAnnot popupWidget = null;

    private PopupAnnot getPopupWidget() {
        // A null search result is not stored, so the next call searches the scene again.
        if (popupWidget == null) {
            popupWidget = tools_Popup.findPopupWidget((PageScene) getScene(), annot);
        }
        return popupWidget;
    }

    public synchronized PopupAnnot addPopup() {
        // Called for its side effect of filling the cache, so an existing popup is reused instead
        // of a second one being added.
        getPopupWidget();

        if (popupWidget == null) {
            popupWidget = tools_Popup.addPopup(this);
        }

        return popupWidget;
    }

    public synchronized void removePopup() {
        getPopupWidget();

        if (popupWidget != null) {
            tools_Popup.removePopup(popupWidget);
            // Removing the /Popup key from the dictionary as well keeps the dropped popup from
            // being found again for this annotation.
            annot.cosRemoveField(PDMarkupAnnotation.DK_Popup);
            popupWidget = null;
        }
    }

    Point getSceneLocation() {
        // Top-left of the annotation's normalized rectangle in scene space after applying crop
        // box, page rotation and display scale; loadInkList subtracts it from every point.
        return AnnotationGeometry.userXformToSceneRectangle(annot.getNormalizedRectangle(),
                annot.getPage().getCropBox(), annot.getPage().getRotate(), AnnotationGeometry.PAGE_DISPLAY_SCALE).getLocation();
    }

    @Override
    public void paintWidget() {
        super.paintWidget();

        // draw the ink lines in the scene graphic space
        Graphics2D g2d = (Graphics2D) getScene().getGraphics().create();
        g2d.setColor(node.getColor());
        // The stroke is twice the node's border width, with round caps and joins.
        g2d.setStroke(new BasicStroke(node.getBorderWidth() * 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Only segments between consecutive points are drawn, so a line holding one point paints
        // nothing.
        for (LinkedList<Point> lineList : inkList) {
            Point prev = null;
            for (Point point : lineList) {
                if (prev != null) {
                    g2d.drawLine(prev.x, prev.y, point.x, point.y);
                }
                prev = point;
            }
        }
        g2d.dispose();
    }
    /**
     * Holds the action only while it is attached; null means detached, so repeated enable or
     * disable calls add or remove it at most once.
     */
    WidgetAction moveAction = null;

    public void enableMoveAction() {
        if (moveAction == null) {
            moveAction = AnnotationGeometry.MOVE_ACTION;
            getActions().addAction(moveAction);
        }
    }

    public void disableMoveAction() {
        if (moveAction != null) {
            getActions().removeAction(moveAction);
            moveAction = null;
        }
    }
    WidgetAction resizeAction = null;

    public void enableResizeAction() {
        if (resizeAction == null) {
            resizeAction = AnnotationGeometry.RESIZE_ACTION;
            getActions().addAction(resizeAction);
        }
    }

    public void disableResizeAction() {
        if (resizeAction != null) {
            getActions().removeAction(resizeAction);
            resizeAction = null;
        }
    }

    @Override
    protected Cursor getCursorAt(Point localLocation) {
        Cursor result = null;

        // A non-editable widget gets a null cursor and has both move and resize removed.
        if (isEditable()) {
            // only lock editable objects
            result = Cursor.getDefaultCursor();
            Rectangle bounds = getBounds();

            // only allow moves within widget boundaries (note: point starts at 0,0)
            if (0 <= localLocation.x
                    && 0 <= localLocation.y
                    && localLocation.x <= bounds.width - (2 * getBorder().getInsets().left)
                    && localLocation.y <= bounds.height - (2 * getBorder().getInsets().left)) {

                result = MOVE_CURSOR;
                disableResizeAction();
                enableMoveAction();
            } else {
                // get resize cursor, if any
                result = AnnotationGeometry.getResizeCursor(bounds, localLocation);

                if (result == Cursor.getDefaultCursor()) {
                    result = MOVE_CURSOR;
                    disableResizeAction();
                    enableMoveAction();
                } else {
                    disableMoveAction();
                    enableResizeAction();
                }
            }
        } else {
            disableMoveAction();
            disableResizeAction();
        }

        return result;
    }

    /**
     * Field initializers run after the superclass constructor, so the scene is already set; the
     * scene must be a PageScene.
     */
    private WidgetAction selectAction = ((PageScene) getScene()).selectAction;

    public synchronized void setInteractive() {
        setEditable(false);
        setWidgetBorder(this, AnnotationGeometry.createResizeBorderInactive(this));
        // Without the select action, clicks no longer select the widget.
        getActions().removeAction(selectAction);
        revalidate();
    }

    public synchronized void setEditable() {
        setEditable(true);
        if ( isEditable() ) {
            setWidgetBorder(this, AnnotationGeometry.createResizeBorderEditable(this));
            getActions().addAction(selectAction);
        }
        revalidate();
    }
    private boolean isSelected = false;

    public boolean isSelected() {
        return isSelected;
    }

    public synchronized void setSelected() {

        // Kept in this field apart from the widget's ObjectState and reported by isSelected.
        isSelected = true;
        setWidgetBorder(this, AnnotationGeometry.createResizeBorderActive(this));
        revalidate();

        // deactivate an active but incompatible tool
        if ( DocToolGroup.getActiveTool() != null && !DocToolGroup.getActiveTool().getAnnotSubtype().equals(annotSubtype) ) {
            DocToolGroup.getDefault().setActiveTool(null);
        }
    }

    public synchronized void setUnSelected() {

        isSelected = false;

        if (isEditable()) {
            setWidgetBorder(this, AnnotationGeometry.createResizeBorderEditable(this));
        } else {
            setWidgetBorder(this, AnnotationGeometry.createResizeBorderInactive(this));
        }

        revalidate();
    }

    @Override
    final protected void notifyStateChanged(ObjectState oldState, ObjectState newState) {

        super.notifyStateChanged(oldState, newState);

        // and then adjust scene state
        if (newState.isSelected() != oldState.isSelected()) {
            if (newState.isSelected()) {
                setSelected();
            } else {
                setUnSelected();
            }

            getScene().validate();
        }
    }

    public synchronized void movementStartedPostProcess() {
    }

    public synchronized void movementFinishedPostProcess() {
        // A move changes the annotation's coordinates, so the cached scene-relative points are
        // rebuilt from it before layout is redone.
        loadInkList();
        revalidate();
        getScene().validate();
    }

    public synchronized void resizingFinishedPostProcess() {
        loadInkList();
        revalidate();
        getScene().validate();
    }

    // read the annotation coordinates for the ink points into the ad hoc scene ink point cache
    private synchronized void loadInkList() {

        // If the dictionary has no /InkList, the cache is left as it was, which is the empty list
        // when called from the constructor.
        COSArray inkListWrapper = (COSArray) annot.cosGetDict().get(PDMarkupAnnotation.DK_InkList);

        if (inkListWrapper != null) {

            // reset the ink points list
            inkList = new LinkedList<LinkedList<Point>>();

            // get parameters once, calculate new location below
            CDSRectangle pageCropBox = annot.getPage().getCropBox();
            int pageRotation = annot.getPage().getRotate();
            // Crop box, rotation and scene location are read once per load instead of once per
            // point.
            Point annotSceneLoc = getSceneLocation();

            // parse into sets of (x,y) points ("line" arrays)
            for (int i = 0; i < inkListWrapper.size(); i++) {

                COSArray line = inkListWrapper.get(i).asArray();
                LinkedList<Point> lineList = new LinkedList<Point>();

                // Numbers are read as x,y pairs; the j + 1 bound drops an odd trailing number,
                // e.g. a size of 5 reads pairs at 0 and 2 and ignores index 4.
                for (int j = 0; j + 1 < line.size(); j += 2) {
                    // convert annotation ink points to scene coordinates and make relative to annotation (not scene)

                    Point point = AnnotationGeometry.userXformToScenePoint(
                            line.get(j).asNumber().floatValue(), line.get(j + 1).asNumber().floatValue(),
                            pageCropBox, pageRotation, AnnotationGeometry.PAGE_DISPLAY_SCALE);

                    // Makes the point an offset from the annotation, e.g. scene point (150,230)
                    // with annotation at (100,200) becomes (50,30).
                    point.x -= annotSceneLoc.x;
                    point.y -= annotSceneLoc.y;

                    lineList.add(point);
                }

                // Lines with no complete pair are dropped instead of stored empty.
                if (lineList.isEmpty() == false) {
                    inkList.add(lineList);
                }
            }
        }
    }

    /**
     * A single shared provider that builds a new menu on each request; it first makes the clicked
     * widget's object the scene selection so the menu actions apply with it selected.
     */
    static PopupMenuProvider popupMenuProvider = new PopupMenuProvider() {

        @Override
        public JPopupMenu getPopupMenu(Widget widget, Point localLocation) {
            // select the object for the popup menu
            DocToolGroup.sceneSetSelectedObject((PageScene) widget.getScene(),
                    ((PageScene) widget.getScene()).findObject(widget));
            // build tool specific popup menu
            JPopupMenu result = new JPopupMenu();
            JMenuItem item = new JMenuItem("Delete");

            item.addActionListener(new actions_DeleteAction(null));
            result.add(item);

            item = new JMenuItem("Properties...");

            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent ev) {
                    ((PageScene) widget.getScene()).showTab("properties");
                }
            });

            result.add(item);

            return result;
        }
    };

    @Override
    public BaseAnnotationNode getNode() {
        return this.node;
    }

    @Override
    public void finalize() throws Throwable {
        // Clearing both fields drops this widget's links to the node and the annotation once it is
        // collected.
        super.finalize();

        // break the references to the document and node
        node = null;
        annot = null;
    }
}
