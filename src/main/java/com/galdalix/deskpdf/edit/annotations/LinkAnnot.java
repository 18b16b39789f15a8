package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.DocToolGroup;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.ZLinkLayer;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.edit.properties.QuickPropertyDescriptor;
import com.galdalix.deskpdf.edit.tools_Link;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.pd.PDAction;
import de.intarsys.pdf.pd.PDActionGoTo;
import de.intarsys.pdf.pd.PDActionURI;
import de.intarsys.pdf.pd.PDDestination;
import de.intarsys.pdf.pd.PDGaldalixAppearanceTools;
import de.intarsys.pdf.pd.PDDocument;
import de.intarsys.pdf.pd.PDExplicitDestination;
import de.intarsys.pdf.pd.PDLinkAnnotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;
import org.openide.awt.HtmlBrowser;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

/**
 * LinkAnnot - representation of a Link annotation PDFNode.
 */
public final class LinkAnnot extends BaseWidget implements AnnotationInterface {

    private final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    // link types which are possible with quick properties
    public static final int PDF_PAGE_DEST = 0;
    public static final int WEB_PAGE_DEST = 1;
    
    
    // reference to Node that contains this annotation
    private BaseAnnotationNode node;    
    // keep around a reference to the PD Annot part of the node
    private PDLinkAnnotation annot;
    
    /**
     * Read once at class load from the tools_Link instance. annotSubtype is compared with the
     * active tool's subtype on select and unselect.
     */
    private static final String toolName = tools_Link.getInstance().getName();
    private static final String annotSubtype = tools_Link.getInstance().getAnnotSubtype();
    

    private Sheet.Set set;  // property set for this widget
    
    public LinkAnnot(Scene scene, BaseAnnotationNode node) {
        // call the super to do the initial setup
        super("Link", scene);
        
        this.node = node;
        // This cast requires the node to hold a PDLinkAnnotation. The subtype assert below only
        // runs when assertions are enabled.
        this.annot = (PDLinkAnnotation) node.getAnnotation();

        assert this.annot.cosGetSubtype().stringValue().equals(annotSubtype) 
                : "input node doesn't match annotation";

        // Set descriptors in the node.
        this.node.setDisplayName("Link Annotation");
        this.node.setShortDescription(
            "Use link annotations to add hyperlinks to document pages or " +
            "web pages.");
        
        // setup property sheet and link in our special quick properties
        this.set = Sheet.createPropertiesSet();
        this.set.setName("lnk");
        this.set.setDisplayName("Link Properties");
        Node.Property prop = null;
        
        // A failure here only logs. Properties put before the failing one stay in the set.
        try {            
            /*
             * Border Color - color used to draw the border
             */
            prop = new PropertySupport.Reflection(this.node, Color.class,
                "getColor", "setColor");
            prop.setName("clr");
            prop.setDisplayName("Border Color");
            prop.setShortDescription("The color used to draw the border.");    
            this.set.put(prop);
        
            prop = new PropertySupport.Reflection(this.node, Integer.class,
                "getColorIndex", "setColorIndex");
            prop.setName("clrndx");
            prop.setDisplayName("Color Name");
            prop.setShortDescription("The border color.");    
            // intValues and stringKeys pair up by index, so both arrays must have the same length
            // and order.
            prop.setValue("intValues", BaseAnnotationNode.colorArray2Indices);
            prop.setValue("stringKeys", BaseAnnotationNode.colorArray2Names);
            this.set.put(prop);

            /*
             * Border Width - border line width
             */
            prop = new PropertySupport.Reflection(this.node, Float.class,
                "getBorderWidth", "setBorderWidth");
            prop.setName("brdrwdth");
            prop.setDisplayName("Border Width");
            prop.setShortDescription("The line width used to draw the border.");    
            this.set.put(prop);

            /*
             * Contents - public description of this annotation
             */
            prop = new PropertySupport.Reflection(this.node, String.class,
                "getContents", "setContents");
            prop.setName("cntnts");
            prop.setDisplayName("Description");
            prop.setShortDescription("A description of this annotation.");    
            this.set.put(prop);
            
            
            /*
             * Destination type is offered as a quick property.
             */
            prop = new PropertySupport.Reflection(this, Integer.class,
                "getDestinationType", "setDestinationType");
            prop.setName("dsttyp");
            prop.setDisplayName("Destination Type");
            prop.setShortDescription("Select whether you want this link to open a page in the PDF or a web page.");    
            prop.setValue("intValues", new int [] {PDF_PAGE_DEST, WEB_PAGE_DEST});
            prop.setValue("stringKeys", new String[] {"PDF Page", "Web Page"});
            // The destination type is offered only as a quick property. It is not put into the
            // "lnk" set.
            this.getQuickPropertyDescriptors().add(
                new QuickPropertyDescriptor(QuickPropertyDescriptor.Type.DestinationType,
                                            "Type", prop));
        } catch (Exception e) {
            System.out.println("EXCEPTION trying to build property sheet: " 
                    + e.getMessage());
        }
        this.node.addPropertySheetSet(this.set);
        
        // add undo support
        NodeUndoHelper.addUndoSupport((PageScene) scene, this);
        
        // Create a property sheet and property to set the link destination
        this.set = Sheet.createPropertiesSet();
        this.set.setName("lnkdstntn");
        this.set.setDisplayName("Link Destination");

        try {
            this.getQuickPropertyDescriptors().add(
                new QuickPropertyDescriptor(
                    QuickPropertyDescriptor.Type.Destination, "Destination", null));
            this.set.put(prop);
        } catch (Exception e) {
            System.out.println("EXCEPTION trying to build property sheet: " 
                    + e.getMessage());
        }

        // set initial destination and property sheet based on destination type
        if (this.node.getDestinationPageNumber() != 0) {
            this.setDestinationType(PDF_PAGE_DEST);
        } else if (!this.node.getDestinationURL().isEmpty()) {
            this.setDestinationType(WEB_PAGE_DEST);
        } else {
            // default the page destination 1 and destination type
            this.node.setDestinationPageNumber(1);
            this.setDestinationType(PDF_PAGE_DEST);
        }
        this.node.addPropertySheetSet(this.set);        
        
        
        // Listen for border width/color changes and repaint when those happen
        this.node.addPropertyChangeListener(new PropertyChangeListener(){
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // These names must match the property names "brdrwdth" and "clr" given above.
                // Renaming either stops the repaint.
                if (evt.getPropertyName().equals("brdrwdth")
                    || evt.getPropertyName().equals("clr")) {
                     revalidate();
                     // make sure widget gets revalidated
                     getScene().validate();                  
                }
            }
        });
        
        // don't do clipping check when we're checking if it's on screen
        this.setCheckClipping(false);
        
        // get a popup menu set up
        this.getActions().addAction(AnnotationGeometry.popupAction);
        
        // set the initial location/size
        AnnotationGeometry.widgetSetGeometry(this, this.node);
        
        // set this as interactive, which is the default mode
        this.setInteractive();
        
        // set this as unselected
        this.setUnSelected();
    }
    

    @Override
    public PopupAnnot addPopup() {
        // Link annotations have no popup, so callers get null.
        return null;
    }

    @Override
    public void removePopup() {
        ;
    }
    
    @Override
    public Class getLayerWidgetClass() {
       return ZLinkLayer.class;
    }
    
    public Integer getDestinationType() {
        return this.node.getDestinationType();
    }
    
    /**
     * Switching types removes the other type's property from the destination set and resets its
     * value, either to page 1 or to the default URL. When the old type is -1 nothing is removed or
     * reset, so a page or URL already read from the document is kept. Calling with the current
     * type does nothing at all.
     */
    public synchronized void setDestinationType(Integer type) {
        Integer oldDestinationType = this.getDestinationType();
                
        // only do something if we're actually changing types
        if (!type.equals(oldDestinationType)) {
            if (type.equals(PDF_PAGE_DEST)) {
                // -1 means no destination type was set yet
                if (oldDestinationType.intValue() != -1) {
                    // remove the dest URL property from the property sheet
                    this.set.remove("dstntnrl");
                    // reset the page number
                    this.node.setDestinationPageNumber(1);
                }
                try {
                    // allow the PDF Page property so that it can be set
                    Node.Property prop = new PropertySupport.Reflection(this.node,
                            Integer.class, "getDestinationPageNumber", "setDestinationPageNumber");
                    prop.setName("dstntnpgnmbr");
                    prop.setDisplayName("PDF Page Number");
                    prop.setShortDescription("The page number for the PDF page where you want the "
                            + "link to go. The first page is 1.");
                    this.set.put(prop);
                } catch (Exception e) {
                    System.out.println("EXCEPTION trying to create property: " + 
                            e.getMessage());
                }
            } else {
                if (oldDestinationType.intValue() != -1) {
                    this.set.remove("dstntnpgnmbr");    // remove the page property
                    this.node.setDestinationURL("http://www.sample-vendor.example"); // reset the URL
                }
                // allow the DestinationURL property so that it can be set
                try {
                    Node.Property prop = new PropertySupport.Reflection(this.node, 
                            String.class, "getDestinationURL", "setDestinationURL");
                    prop.setName("dstntnrl");
                    prop.setDisplayName("Web Page URL");
                    prop.setShortDescription("The web page URL where you want the link to go.");
                    this.set.put(prop);
                } catch (Exception e) {
                    System.out.println("EXCEPTION trying to create property: " + 
                            e.getMessage());
                }                
            }
            // Change the action so that the link goes to the new destination
            this.node.setDestinationType(type);
        }
    }
    
    /**
     * This is one static instance shared by every link widget, so it keeps no per-widget state and
     * reads the annotation from the clicked widget.
     */
    private static WidgetAction linkAction = new WidgetAction.Adapter() {
        
        // Returns a 1-based page number: node index 4 gives page 5. Returns -1 when there is no
        // destination or its page can't be resolved.
        private int destinationPageNumber(PDDocument pdDocument, PDDestination destination) {
            if (destination != null) {
                PDExplicitDestination expDest = destination.getResolvedDestination(pdDocument);
                if (expDest != null && expDest.getPage(pdDocument) != null) 
                    return expDest.getPage(pdDocument).getNodeIndex()+1;
            }
            return -1;
        }
                
        public WidgetAction.State mouseClicked(Widget widget, WidgetMouseEvent event){
            // only process the click if we are in reader mode
            if (!ModuleLifecycle.isInReaderMode())
                return WidgetAction.State.REJECTED;
            
            PDLinkAnnotation annot = ((LinkAnnot) widget).annot;
            PDDocument pdDocument = annot.getDoc();
                        
            // An explicit destination is tried before the action. If its page doesn't resolve, the
            // action is still tried.
            if (annot.getDestination() != null) {
                int pageNumber = destinationPageNumber(pdDocument, 
                        annot.getDestination());
                if (pageNumber != -1) {
                    ((PageScene)widget.getScene()).setCurrentPage(pageNumber);
                    return WidgetAction.State.CONSUMED;
                }
            }
            
            if (annot.getAction() != null) {
                PDAction action = annot.getAction();
                if (action instanceof PDActionGoTo) {
                    int pageNumber = destinationPageNumber(pdDocument, 
                            ((PDActionGoTo)action).getDestination());
                    if (pageNumber != -1) {
                        ((PageScene)widget.getScene()).setCurrentPage(pageNumber);
                        return WidgetAction.State.CONSUMED;
                    }                    
                } else if (action instanceof PDActionURI) {
                    String uri = ((PDActionURI)action).getURI();
                    // A malformed URI makes new URL throw. That is caught here, and the click ends
                    // up REJECTED.
                    try {
                        // open the web page externally (outside IDE)
                        HtmlBrowser.URLDisplayer.getDefault().showURLExternal(new URL(uri));
                        return WidgetAction.State.CONSUMED;                        
                    } catch (Exception e) {
                        System.out.println("EXCEPTION trying to open LinkAnnot web destination: " + uri);
                    }
                }
            }            
            // REJECTED leaves the click to other actions in the widget's chain.
            return WidgetAction.State.REJECTED;
        }
    };
    
    
    @Override
    public void paintWidget() {
        super.paintWidget();
        
        Rectangle bounds = AnnotationGeometry.widgetGetBounds(this);
        
        // Draw the border
        float borderWidth = PDGaldalixAppearanceTools.annotGetBorderWidth(annot);
        // Widths at or below 0.001 skip the border, since a zero-width BasicStroke still draws the
        // thinnest visible line.
        if (0.001 < borderWidth) {
            // This works on a copy so that the color and stroke don't stay on the scene's
            // graphics. The copy is disposed right after drawing.
            Graphics2D graphics = (Graphics2D) getScene().getGraphics().create();
            graphics.setColor(this.node.getColor());
            graphics.setStroke(new BasicStroke(borderWidth));
            graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);        
            graphics.dispose();
        }
    }
    
    WidgetAction moveAction = null;
    /**
     * enable the moving action
     */ 
    public void enableMoveAction()
    {
         // if the moveAction is already enabled we don't do anything
        if (this.moveAction == null) {
            this.moveAction = AnnotationGeometry.MOVE_ACTION;
            this.getActions().addAction(this.moveAction);
        }
    }
    /**
     * disable the moving action
     */
    public void disableMoveAction()
    {
        // if the moveAction is already disabled we don't do anything
        if (this.moveAction != null) {
            this.getActions().removeAction(this.moveAction);
            this.moveAction = null;
        }
    }
    /**
     * enable the resizing action
     */
    WidgetAction resizeAction = null;
    public void enableResizeAction()
    {
        // if the resizeAction is already enabled we don't do anything
        if (this.resizeAction == null) {
            this.resizeAction = AnnotationGeometry.RESIZE_ACTION;
            this.getActions().addAction(this.resizeAction);
        }
    }
    /**
     * disable the resizing action
     */
    public void disableResizeAction()
    {
        // if the resizeAction is already disabled we don't do anything
        if (this.resizeAction != null) {
            this.getActions().removeAction(this.resizeAction);
            this.resizeAction = null;
        }
    }

    /**
     * Besides choosing a cursor, this swaps the move and resize actions as the pointer moves. When
     * not editable it shows a hand cursor with neither action. When editable, the inner area is
     * bounds minus twice the left inset on each axis, using the left inset for both axes. For
     * example, width 100 with left inset 4 moves for x from 0 to 92; outside that area AnnotationGeometry picks
     * the cursor.
     */
    protected Cursor getCursorAt(Point point) {
        Cursor result = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

        if (this.isEditable()) {
            // get the editable cursors
            result = Cursor.getDefaultCursor();
            Rectangle bounds = this.getBounds();
            if (0 <= point.x  &&  0 <= point.y  &&
                point.x <= (int) (bounds.width - 2*this.getBorder().getInsets().left) &&
                point.y <= (int) (bounds.height - 2*this.getBorder().getInsets().left)) {
                result = MOVE_CURSOR;
                this.disableResizeAction();
                this.enableMoveAction();
            } else {
                // get resize cursor from common function
                result = AnnotationGeometry.getResizeCursor(bounds, point);
                // A default cursor from AnnotationGeometry means no resize handle is under the point, so the
                // pointer falls back to moving.
                if (result == Cursor.getDefaultCursor()) {
                    result = MOVE_CURSOR;
                    this.disableResizeAction();
                    this.enableMoveAction();
                } else {
                    this.disableMoveAction();
                    this.enableResizeAction();
                }
            }
        } else {
            this.disableMoveAction();
            this.disableResizeAction();
        }
        return result;
    }

    /*
     * When we are editable, we still want to be able to select/unselect 
     * this object.  We get the select action from the scene
     */
    private WidgetAction selectAction = ((PageScene) this.getScene()).selectAction;
    
    @Override
    public synchronized void setInteractive() {
        // add the link action to respond to clicks
        this.getActions().addAction(linkAction);        
        // not editable anymore
        this.setEditable(false);
        // remove the action that let's us select/unselect
        this.getActions().removeAction(selectAction);
        this.revalidate();
    }

    @Override
    public synchronized void setEditable() {
        System.out.println("link setEditable");

        // remove the link action that responds to clicks
        this.getActions().removeAction(linkAction);
        // make it editable
        this.setEditable(true);
        // we need to add selectAction back in if we are editable
        if (this.isEditable())
            this.getActions().addAction(selectAction);
        this.revalidate();
    }
    
    private boolean isSelected = false;
    @Override
    public boolean isSelected() {
        return this.isSelected;
    }

    @Override
    public synchronized void setSelected() {
        this.isSelected = true;
        BaseWidget.setWidgetBorder(this, AnnotationGeometry.createResizeBorderActive(this));
        this.revalidate();
        // When the link tool itself is active, selecting leaves the current mode unchanged.
        if (DocToolGroup.getActiveTool() == null
                || !DocToolGroup.getActiveTool().getAnnotSubtype().equals(annotSubtype)) {
            // set no active annotation tool
            DocToolGroup.getDefault().setActiveTool(null);
            // when selecting a link annotation, it needs to be set to 
            // at least editable mode. If we do not explicitely set 
            // it to editable, the link behavior of interactive mode 
            // will react and we want to avoid that.
            this.setEditable();
        }
    }

    @Override
    public synchronized void setUnSelected() {
        this.isSelected = false;
        if (this.isEditable())
            BaseWidget.setWidgetBorder(this, AnnotationGeometry.createResizeBorderEditable(this));
        else 
            BaseWidget.setWidgetBorder(this, AnnotationGeometry.createResizeBorderInactive(this));
        this.revalidate();
        // When the link tool is active, the widget stays editable after unselecting.
        if (DocToolGroup.getActiveTool() == null
                || !DocToolGroup.getActiveTool().getAnnotSubtype().equals(annotSubtype)) {
            // when unselecting a link annotation, it needs to be set back to
            // interactive mode. If we do not explicitely reset it to 
            // interactive it would remain editable and this would allow
            // the annotation to be manipulated.
            this.setInteractive();
        }
    }
    
    @Override
    protected void notifyStateChanged (ObjectState oldState, ObjectState newState) {
        super.notifyStateChanged (oldState, newState);
        // Only changes in selection are handled here. Other state changes go only to super.
        if (newState.isSelected() != oldState.isSelected()) {
            if (newState.isSelected()) {
                this.setSelected();
            } else {
                this.setUnSelected();
            }
            // make sure widget gets revalidated
            this.getScene().validate();            
        }
    }
    
    /**
     * generic movementStartedPostProcess - called when we start moving
     * the widget
     */    
    @Override
    public void movementStartedPostProcess() {  
    }
    
    // generic movementFinishedPostProcess method
    @Override
    public void movementFinishedPostProcess() {
    }
    
    // generic resizingFinishedPostProcess method
    @Override
    public void resizingFinishedPostProcess() { 
    }  
    
    /*
     * Reference to the node this widget corresponds to.
     */
    @Override
    public BaseAnnotationNode getNode() {
        return this.node;
    }
    
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        this.node = null;
        this.annot = null;
    }

}
