/*
 * Presents a highlight markup annotation as a scene widget. The constructor fills the node's
 * property sheet with color, color name, author and comment properties and registers undo support.
 * It also listens to the node, so a color change reloads the page and any change refreshes the
 * popup. paintWidget fills each quadrilateral from the annotation's quad points with a multiply
 * blend, switching to a translucent fill for good if blending throws. It also draws a dashed line
 * from a cached anchor point to the popup when one is found. Selection changes arrive through
 * notifyStateChanged, and the move and resize hooks do nothing.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.DocToolGroup;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.ZHighlightLayer;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.edit.properties.QuickPropertyDescriptor;
import com.galdalix.deskpdf.edit.tools_Highlight;
import com.galdalix.deskpdf.edit.tools_Popup;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.pd.PDHighlightAnnotation;
import de.intarsys.pdf.pd.PDMarkupAnnotation;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.RasterFormatException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.jdesktop.swingx.graphics.BlendComposite;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.Scene;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;

/**
 * Widget for a highlight annotation. The highlighted area is painted from the
 * quad points of the underlying annotation, and an anchor line is drawn to its
 * popup when one exists.
 */

public final class HighlightAnnot extends BaseWidget implements AnnotationInterface
{
 private BaseAnnotationNode node = null;
 private PDHighlightAnnotation annot = null;

 /**
  * Once set true it stays true for this widget, so every later paint uses the 30 percent alpha
  * fill instead of the multiply blend.
  */
 private boolean blendingFailed = false;

 private static final String toolName = tools_Highlight.getInstance().getName();
 /**
  * Read once from the highlight tool singleton when the class loads; used to check the node's
  * subtype and, in setSelected, to tell whether the active tool makes a different kind of
  * annotation.
  */
 private static final String annotSubtype = tools_Highlight.getInstance().getAnnotSubtype();

 //----------------------------------------------
 // Constructor
 //----------------------------------------------

 public HighlightAnnot(Scene scene, BaseAnnotationNode node)
 {
  super("Highlight", scene);

  this.node = node;
  this.annot = (PDHighlightAnnotation)node.getAnnotation();
  // Checked only when the JVM runs with assertions enabled.
  assert( annot.cosGetSubtype().stringValue().equals(annotSubtype) ) : "input node doesn't match annotation";

  node.setDisplayName("Highlight Annotation");
  node.setShortDescription("Use highlight annotations to call attention to page text or other regions.");

  Sheet.Set set = Sheet.createPropertiesSet();
  set.setName("hghlght");
  set.setDisplayName("Highlight Properties");

  Node.Property prop = null;
  try
  {
   // propColor keeps a reference to the color property so the quick-property descriptor below can
   // share it.
   Node.Property propColor = prop = new PropertySupport.Reflection(node, Color.class, "getColor", "setColor");
   prop.setName("clr");
   prop.setDisplayName("Highlight Color");
   prop.setShortDescription("The color used to highlight the text.");
   set.put(prop);

   prop = new PropertySupport.Reflection(node, Integer.class, "getColorIndex", "setColorIndex");
   prop.setName("clrndx");
   prop.setDisplayName("Color Name");
   prop.setShortDescription("The color used to highlight the text.");
   // The intValues and stringKeys hints let the property editor offer the color index as a choice
   // among the node's named colors.
   prop.setValue("intValues", BaseAnnotationNode.colorArray2Indices);
   prop.setValue("stringKeys", BaseAnnotationNode.colorArray2Names);
   set.put(prop);
 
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

   // Quick properties.
   getQuickPropertyDescriptors().add(new QuickPropertyDescriptor(QuickPropertyDescriptor.Type.Color, "Color", propColor));
  }
  catch(Exception ex)
  {
   // Reflection fails, for instance, when a getter or setter is missing. Properties put before the
   // failure stay in the set, which is still added below, but the quick color property is skipped
   // whenever anything threw.
   System.out.println("EXCEPTION trying to build property sheet: " + ex.getMessage());
  }

  node.addPropertySheetSet(set);

  NodeUndoHelper.addUndoSupport((PageScene)scene, this);

  node.addPropertyChangeListener(new PropertyChangeListener()
  {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
          // Only the color property reloads the whole page; every property change, color included,
          // refreshes the popup when one exists.
          if (evt.getPropertyName().equals("clr"))
          {
              ((PageScene)(getScene())).reloadAndRefreshCurrentPage();
          }
          if (getPopupWidget() != null)
          {
              getPopupWidget().update();
          }
      }
  });

  // With clip checking off, the widget is painted even when its bounds miss the repaint area,
  // which matters because the anchor line reaches past those bounds toward the popup.
  setCheckClipping(false);

  getActions().addAction(AnnotationGeometry.popupAction);
  AnnotationGeometry.widgetSetGeometry(this, node);

  // Starts editable, so the select action is attached, and unselected with the inactive border.
  setEditable();
  setUnSelected();
 }

 /**
  * Filled on the first call that finds quad points and kept afterwards; nothing in this class
  * resets it, so it stays relative to the widget location at that moment.
  */
 private Point anchorPoint = null;

 // Anchor for the popup line: the right-most (then lowest) quad point, relative to this widget.
 public Point getAnchorPoint()
 {
     if (anchorPoint == null)
     {
         CDSRectangle pageCropBox = annot.getPage().getCropBox().normalize();
         // Takes the remainder of the rotation, so 450 becomes 90; negative values stay negative.
         int pageRotate = annot.getPage().getRotate() % 360;

         float[] quadPoints = annot.getQuadPoints();
         Point bestScenePoint = null;
         // Walks (x, y) pairs; the ii+1 bound drops a trailing unpaired value.
         for (int ii = 0; ii+1 < quadPoints.length; ii += 2)
         {
             Point scenePoint = AnnotationGeometry.userXformToScenePoint(quadPoints[ii], quadPoints[ii + 1], pageCropBox, pageRotate, AnnotationGeometry.PAGE_DISPLAY_SCALE);
             // Keeps the point with the largest scene x, with ties going to the larger y; of (100,
             // 40) and (100, 60), (100, 60) wins.
             if (bestScenePoint == null ||
                     bestScenePoint.x < scenePoint.x ||
                     ((bestScenePoint.x == scenePoint.x) && (bestScenePoint.y < scenePoint.y)))
             {
                 bestScenePoint = scenePoint;
             }
         }
         if (bestScenePoint != null)
         {
             anchorPoint = bestScenePoint;
             // Converts the scene point to widget-local coordinates, then shifts it 2 pixels right
             // and down. With no points the field stays null and the next call tries again.
             anchorPoint.x -= getLocation().x;
             anchorPoint.y -= getLocation().y;
             anchorPoint.x += 2;
             anchorPoint.y += 2;
         }
     }
     return anchorPoint;
 }

 private PopupAnnot popupWidget = null;
 /**
  * Searches the scene on each call until a popup is found, then returns the cached widget.
  */
 private PopupAnnot getPopupWidget()
 {
     if (popupWidget == null)
     {
         popupWidget = tools_Popup.findPopupWidget((PageScene)getScene(), annot);
     }
     return popupWidget;
 }

 /**
  * Returns an existing popup if the scene has one; otherwise creates one through tools_Popup and
  * caches it.
  */
 @Override
 public synchronized PopupAnnot addPopup()
 {
     // Make sure the 'popupWidget' field is set correctly.
     getPopupWidget();

     if (popupWidget == null)
     {
         popupWidget = tools_Popup.addPopup(this);
     }
     return popupWidget;
 }
 /**
  * Removes the popup widget, deletes the Popup entry from the annotation dictionary and clears the
  * cache; does nothing if no popup is found.
  */
 @Override
 public synchronized void removePopup()
 {
     // Make sure the 'popupWidget' field is set correctly.
     getPopupWidget();

     if (popupWidget != null)
     {
         tools_Popup.removePopup(popupWidget);
         annot.cosRemoveField(PDMarkupAnnotation.DK_Popup);
         popupWidget = null;
     }
 }

 @Override
 public Class getLayerWidgetClass()
 { return ZHighlightLayer.class; }

 /**
  * A 3-pixel round-capped dashed stroke, with 6 pixels drawn and then 6 skipped.
  */
 private BasicStroke anchorLineStroke = new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[]{ 6, 6 }, 0);
 @Override
 public void paintWidget()
 {
     super.paintWidget();

     PopupAnnot popupWidget = getPopupWidget();
     if (popupWidget != null)
     {
         Point anchorPoint = getAnchorPoint();
         if (anchorPoint != null)
         {
             // Popup bounds go from popup-local to scene and then to this widget's local
             // coordinates, the same space as the anchor point.
             Rectangle popupRect = popupWidget.convertLocalToScene(popupWidget.getBounds());
             popupRect = convertSceneToLocal(popupRect);
             Point popupPoint = popupRect.getLocation();
             // When the anchor height lies strictly inside the popup's vertical span, the target
             // snaps to that height and gives a straight line; a popup with top 100, height 50 and
             // an anchor y of 120 gets a target y of 120.
             if ((popupPoint.y < anchorPoint.y) && (anchorPoint.y < popupPoint.y + popupRect.height))
             {
                 popupPoint.y = anchorPoint.y;
             }

             // Drawing goes to a copy of the scene graphics, disposed after use, so the stroke and
             // color don't carry over to other painting.
             Graphics2D g2d = (Graphics2D)getScene().getGraphics().create();

             g2d.setColor(node.getColor());
             g2d.setStroke(anchorLineStroke);
             // The horizontal run ends 80 pixels left of the popup's left edge; the branches below
             // finish the route.
             g2d.drawLine(anchorPoint.x, anchorPoint.y, popupPoint.x - 80, anchorPoint.y);
             if (anchorPoint.y == popupPoint.y)
             {
                 g2d.drawLine(popupPoint.x - 80, anchorPoint.y, popupPoint.x, popupPoint.y);
             }
             else if (anchorPoint.y < popupPoint.y)
             {
                 // Two quarter-ellipse arcs, each 80 wide, meet 40 pixels left of the popup
                 // halfway between the two heights. Together they form an S-curve from the end of
                 // the run down to the popup's corner; the else branch mirrors it upward.
                 g2d.drawArc(popupPoint.x - 80 - 40, anchorPoint.y, 80, popupPoint.y - anchorPoint.y, 0, 90);
                 g2d.drawArc(popupPoint.x - 80 + 40, anchorPoint.y, 80, popupPoint.y - anchorPoint.y, 180, 90);
             }
             else
             {
                 g2d.drawArc(popupPoint.x - 80 - 40, popupPoint.y, 80, anchorPoint.y - popupPoint.y, 270, 90);
                 g2d.drawArc(popupPoint.x - 80 + 40, popupPoint.y, 80, anchorPoint.y - popupPoint.y, 90, 90);
             }

             g2d.dispose();
         }
     }

     if (annot.getQuadPoints() != null)
     {
         Graphics2D g2d = (Graphics2D)getScene().getGraphics().create();

         Composite oldComposite = g2d.getComposite();
         boolean tryingBlending = false;
         if (!blendingFailed)
         {
             // SwingX's multiply blend darkens what lies underneath, like a marker, instead of
             // covering it.
             g2d.setComposite(BlendComposite.Multiply);
             tryingBlending = true;
         }
         else
         {
             g2d.setComposite(AlphaComposite.SrcOver.derive(0.3f));
         }

         g2d.setColor(node.getColor());
         g2d.setBackground(node.getColor());

         float[] quadPoints = annot.getQuadPoints();
         // With assertions off, the loop bound (ii+8) <= length ignores a trailing partial group;
         // 12 values draw one quadrilateral and skip 4.
         assert( (quadPoints.length % 8) == 0 ) : "wrong number of quad points: " + quadPoints.length;

         for (int ii = 0; (ii+8) <= quadPoints.length; )
         {
             try
             {
                 // Convert the array of float segments like this:
                 //   ( x1, y1,  x2, y2,  x3, y3,  x4, y4)
                 // into a 4-point polygon like this:
                 int numPoints = 4;
                 float[] xPoints = new float[]{ quadPoints[ii+0], quadPoints[ii+2], quadPoints[ii+4], quadPoints[ii+6] };
                 float[] yPoints = new float[]{ quadPoints[ii+1], quadPoints[ii+3], quadPoints[ii+5], quadPoints[ii+7] };
                 AnnotationGeometry.widgetFillPolygon(g2d, xPoints, yPoints, numPoints, this, node);
                 // Go to the next quadrilateral.
                 ii += 8;
             }
             catch (RasterFormatException | InternalError e) // X11 surfaces give no raster to a custom composite
             {
                 // Quadrilaterals already filled stay drawn; the rest are left for the repaint
                 // below.
                 blendingFailed = true;
                 break;
             }
         }

         g2d.setComposite(oldComposite);
         g2d.dispose();

         // Repaints the whole widget, anchor line included, with the alpha fill; blendingFailed is
         // now true, so the nested call does not repeat this branch.
         if (tryingBlending && blendingFailed)
         {
             // Blending failed inside the loop above; paint again without blending.
             paintWidget();
         }
     }
 }

 // Highlights are neither moved nor resized.

 WidgetAction moveAction = null;
 /**
  * Empty, so highlights ignore the move and resize hooks.
  */
 public void enableMoveAction(){ /* no-op */ }
 public void disableMoveAction(){ /* no-op */ }

 WidgetAction resizeAction = null;
 public void enableResizeAction()
 { /* no-op */ }
 public void disableResizeAction()
 { /* no-op */ }

 // Always shows the default cursor.
 protected Cursor getCursorAt(Point pp)
 { return Cursor.getDefaultCursor(); }

 /**
  * Field initializers run after the super constructor sets the scene and before the constructor
  * body, so the scene's select action is ready when the constructor calls setEditable.
  */
 private WidgetAction selectAction = ((PageScene)getScene()).selectAction;

 @Override
 public synchronized void setInteractive()
 {
  // Interactive mode makes the widget non-editable, shows the inactive border and removes the
  // select action, so clicks no longer select the highlight.
  setEditable(false);
  
  // Set the default border for this widget to its 'inactive' state.
  BaseWidget.setWidgetBorder(this,AnnotationGeometry.createResizeBorderInactive(this));
  // No selection while interactive.
  getActions().removeAction(selectAction);
  
  revalidate();
 }
 
 @Override
 public synchronized void setEditable()
 {
  // Editable mode adds the scene's select action back and restores the inactive border.
  setEditable(true);

  if (isEditable())
  {
   // Set the default border for this widget to its 'inactive' state.
   BaseWidget.setWidgetBorder(this,AnnotationGeometry.createResizeBorderInactive(this));
   // Allow selection while editable.
   getActions().addAction(selectAction);
  }
  
  revalidate();
 }

 private boolean isSelected = false;
 @Override
 public boolean isSelected()
 { return isSelected; }
 
 @Override
 public synchronized void setSelected()
 { 
  // Selecting shows the active static border and clears the active tool unless that tool also
  // creates highlight annotations.
  isSelected = true;

  // Set the default border for this widget to its 'active' state.
  BaseWidget.setWidgetBorder(this,AnnotationGeometry.createStaticBorderActive(this));

  revalidate();

  // If the current tool is of a different type, deactivate it.
  if (DocToolGroup.getActiveTool() != null && !DocToolGroup.getActiveTool().getAnnotSubtype().equals(annotSubtype))
  {
   DocToolGroup.getDefault().setActiveTool(null);
  }
 }

 @Override
 public synchronized void setUnSelected()
 {
  isSelected = false;

  // Set the default border for this widget to its 'inactive' state.
  BaseWidget.setWidgetBorder(this,AnnotationGeometry.createResizeBorderInactive(this));

  revalidate();
}

 /**
  * Reacts only when the selected flag actually changes, then validates the scene so the border
  * swap is laid out.
  */
 @Override
 protected void notifyStateChanged(ObjectState oldState, ObjectState newState)
 {
        super.notifyStateChanged(oldState, newState);
        if (newState.isSelected() != oldState.isSelected())
        {
            if (newState.isSelected())
            {
                setSelected();
            }
            else
            {
                setUnSelected();
            }
            getScene().validate ();
        }
 }
 @Override
 public void movementStartedPostProcess()
 { }
 @Override
 public void movementFinishedPostProcess()
 { }
 @Override
 public void resizingFinishedPostProcess()
 { }

 @Override
 public BaseAnnotationNode getNode()
 { return node;  }

 @Override
 public void finalize() throws Throwable
 {
  super.finalize();
  // Drops the node and annotation references after base-class finalization.
  node = null;
  annot = null;
 } 

} // HighlightAnnot
