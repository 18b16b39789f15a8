package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.DocToolGroup;
import com.galdalix.deskpdf.edit.PageImage;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.actions_DeleteAction;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.edit.tools_Popup;
import com.galdalix.deskpdf.undo.DefaultSimpleUndoable;
import com.galdalix.deskpdf.undo.IUndoRedoManagerManager;
import com.galdalix.deskpdf.undo.IWidgetHandle;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.cos.COSArray;
import de.intarsys.pdf.cos.COSFixed;
import de.intarsys.pdf.pd.PDMarkupAnnotation;
import de.intarsys.pdf.pd.PDPage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.MoveProvider;
import org.netbeans.api.visual.action.MoveStrategy;
import org.netbeans.api.visual.action.PopupMenuProvider;
import org.netbeans.api.visual.action.ResizeProvider;
import org.netbeans.api.visual.action.ResizeStrategy;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.border.Border;
import org.netbeans.api.visual.border.BorderFactory;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

/**
 * Static helpers that map annotation geometry between PDF user space and the widget scene,
 * together with the shared move, resize and popup actions for annotation widgets. Scene sizes add
 * a border of RESIZE_BORDER_WIDTH on each side of the inner annotation area.
 */
public class AnnotationGeometry {

    /**
     * Scene pixels per PDF user space unit. It is used in both directions, so a round trip keeps
     * the size, apart from int truncation.
     */
    public static final int PAGE_DISPLAY_SCALE = 2;
    /**
     * Every non-empty border made here uses this width. The size helpers read insets.left and
     * double it, so they assume all four insets are equal.
     */
    public static final int RESIZE_BORDER_WIDTH = 8;
    /** Constant empty border. */
    public static final Border ZERO_BORDER = BorderFactory.createEmptyBorder(0);

    
    /**
     * Convert a user space point to an annotation scene point.
     * <p>
     * Here we handle rotation and rectangle corner offset. Upper left corner of
     * the cropbox is converted to origin (0,0).
     * <p>
     * Assertion: the rectangles are already normalized.
     * 
     * @param userX x point coord in user space
     * @param userY y point coord in user space
     * @param cropBox the PDF cropbox rect
     * @param rotation degrees of rotation, modulo 360, positive or negative
     * @param scale display scale factor
     * @return point of return component space (Swing 2D)
     */
    public static Point userXformToScenePoint(float userX, float userY,
            CDSRectangle cropBox, int rotation, int scale) {
        // Java % keeps the sign, so callers pass getRotate() % 360 and negative values are
        // accepted. Example: 450 becomes 90 and -90 stays -90. With assertions off, a value that
        // is not a multiple of 90 falls through to the rotation 0 mapping.
        assert (-360 < rotation) && (rotation < 360): 
            "rotation not normalized: " + rotation;
        assert (0 == (rotation % 90)): "rotation not a multiple of 90: " + rotation;
        switch (rotation) {
            case 0:
                // The offset is cast to int before it is scaled, so fractional user units are
                // dropped first. Example: cropbox at (0,0), height 792, user point (100.7, 700)
                // gives scene point (200, 184).
                return new Point((int) (userX - cropBox.getLowerLeftX()) * scale,
                        (int) (cropBox.getHeight() - (userY - cropBox.getLowerLeftY())) * scale);
            case 90:
            case -270:
                return new Point((int) (userY - cropBox.getLowerLeftY()) * scale,
                        (int) (userX - cropBox.getLowerLeftX()) * scale);
            case 180:
            case -180:
                return new Point((int)(cropBox.getWidth() - (userX - cropBox.getLowerLeftX())) * scale,
                        (int) (userY - cropBox.getLowerLeftY()) * scale);
            case 270:
            case -90:
                return new Point((int)(cropBox.getHeight() - (userY - cropBox.getLowerLeftY())) * scale,
                        (int) (cropBox.getWidth() - (userX - cropBox.getLowerLeftX())) * scale);
        }
        return new Point((int) (userX - cropBox.getLowerLeftX()) * scale,
                         (int) (cropBox.getHeight() - (userY - cropBox.getLowerLeftY())) * scale);
    }

    
    /**
     * Convert a PDF user space annotation rectangle to a widget scene rectangle.
     * <p>
     * Here we handle rotation and rectangle corner offset. Upper left corner of
     * the cropbox is converted to origin (0,0).
     * <p>
     * Assertion: the rectangles are already normalized.
     * 
     * @param annotRect user space rectangle (from annotation)
     * @param cropBox pdf page cropbox (from page)
     * @param rotation degrees of rotation, modulo 360, positive or negative
     * @param scale display scale factor
     * @return rectangle in scene space
     */
    public static Rectangle userXformToSceneRectangle(CDSRectangle annotRect,
            CDSRectangle cropBox, int rotation, int scale) {
        assert (-360 < rotation) && (rotation < 360): 
            "rotation not normalized: " + rotation;
        assert (0 == (rotation % 90)): "rotation not a multiple of 90: " + rotation;
        Rectangle rv;
        switch (rotation) {
            case 0:
                // Location offsets are truncated before scaling, while width and height are scaled
                // before truncation. Example: width 10.7 becomes 21, but an x offset of 10.7
                // becomes 20.
                rv = new Rectangle(
                        (int) (annotRect.getLowerLeftX() - cropBox.getLowerLeftX()) * scale,
                        (int) (cropBox.getHeight() - (annotRect.getUpperRightY() - cropBox.getLowerLeftY())) * scale,
                        (int) (annotRect.getWidth() * scale),
                        (int) (annotRect.getHeight() * scale));
                break;
            case 90: case -270:
                rv = new Rectangle(
                        (int) (annotRect.getLowerLeftY() - cropBox.getLowerLeftY()) * scale,
                        (int) (annotRect.getLowerLeftX() - cropBox.getLowerLeftX()) * scale,
                        (int) (annotRect.getHeight() * scale),
                        (int) (annotRect.getWidth() * scale));
                break;
            case 180: case -180:
                rv = new Rectangle(
                        (int)(cropBox.getWidth() - (annotRect.getUpperRightX() - cropBox.getLowerLeftX())) * scale,
                        (int) (annotRect.getLowerLeftY() - cropBox.getLowerLeftY()) * scale,
                        (int) (annotRect.getWidth() * scale),
                        (int) (annotRect.getHeight() * scale));
                break;
            case 270: case -90:
                rv = new Rectangle(
                        (int)(cropBox.getHeight() - (annotRect.getUpperRightY() - cropBox.getLowerLeftY())) * scale,
                        (int)(cropBox.getWidth() - (annotRect.getUpperRightX() - cropBox.getLowerLeftX())) * scale,
                        (int) (annotRect.getHeight() * scale),
                        (int) (annotRect.getWidth() * scale));
                break;
            default:
	            rv = new Rectangle(
	                    (int) (annotRect.getLowerLeftX() - cropBox.getLowerLeftX()) * scale,
	                    (int) (cropBox.getHeight() - (annotRect.getUpperRightY() - cropBox.getLowerLeftY())) * scale,
	                    (int) (annotRect.getWidth() * scale),
	                    (int) (annotRect.getHeight() * scale));
        }

        return rv;
    }


    /**
     * Convert a widget scene rectangle to a PDF user space rectangle.
     * <p>
     * Here we handle rotation and rectangle corner offset. Upper left corner of
     * the scene maps to the upper left corner of the rotated cropbox.
     * <p>
     * Assertion: the rectangles are already normalized.
     * 
     * @param rectInner inner widget scene rectangle (from component)
     * @param cropBox pdf page cropbox (from page)
     * @param rotation degrees of rotation, modulo 360, positive or negative
     * @param scale display scale factor
     * @return PDF user space rectangle of requested rotation for store
     */
    public static CDSRectangle sceneXformToUserRectangle(Rectangle rectInner,
            CDSRectangle cropBox, int rotation, int scale) {
        assert (-360 < rotation) && (rotation < 360): 
            "rotation not normalized: " + rotation;
        assert (0 == (rotation % 90)): "rotation not a multiple of 90: " + rotation;
        CDSRectangle results;
        switch (rotation) {
            case 0: 
                // Inverse of the rotation 0 case of userXformToSceneRectangle. The scene top edge
                // gives the user upper Y and the scene bottom edge gives the lower Y. Example:
                // scene (200,184,40,20) with cropbox (0,0) and height 792 gives
                // (100,690)-(120,700).
                results = new CDSRectangle(
                    1.0f * rectInner.x / scale + cropBox.getLowerLeftX(),
                    cropBox.getHeight() - 1.0f * (rectInner.y + rectInner.height) / scale + cropBox.getLowerLeftY(),
                    1.0f * (rectInner.x + rectInner.width) / scale + cropBox.getLowerLeftX(),
                    cropBox.getHeight() - 1.0f * rectInner.y / scale + cropBox.getLowerLeftY()); 
                break;
            case 90: case -270:
                results = new CDSRectangle(
                    1.0f * rectInner.y / scale + cropBox.getLowerLeftX(),
                    1.0f * rectInner.x / scale + cropBox.getLowerLeftY(),
                    1.0f * (rectInner.y + rectInner.height) / scale + cropBox.getLowerLeftX(),
                    1.0f * (rectInner.x + rectInner.width) / scale + cropBox.getLowerLeftY());
                break;
            case 180: case -180:
                results = new CDSRectangle(
                    cropBox.getWidth() - 1.0f * (rectInner.x + rectInner.width) / scale + cropBox.getLowerLeftX(),
                    1.0f * rectInner.y / scale + cropBox.getLowerLeftY(),
                    cropBox.getWidth() - 1.0f * rectInner.x / scale + cropBox.getLowerLeftX(),
                    1.0f * (rectInner.y + rectInner.height) / scale + cropBox.getLowerLeftY());
                break;
            case 270: case -90:
                results = new CDSRectangle(
                    cropBox.getWidth() - 1.0f * (rectInner.y + rectInner.height) / scale + cropBox.getLowerLeftX(),
                    cropBox.getHeight() - 1.0f * (rectInner.x + rectInner.width) / scale + cropBox.getLowerLeftY(),
                    cropBox.getWidth() - 1.0f * rectInner.y / scale + cropBox.getLowerLeftX(),
                    cropBox.getHeight() - 1.0f *  rectInner.x / scale + cropBox.getLowerLeftY());
                break;
            default:
            	results = new CDSRectangle(
                        1.0f * rectInner.x / scale + cropBox.getLowerLeftX(),
                        cropBox.getHeight() - 1.0f * (rectInner.y + rectInner.height) / scale + cropBox.getLowerLeftY(),
                        1.0f * (rectInner.x + rectInner.width) / scale + cropBox.getLowerLeftX(),
                        cropBox.getHeight() - 1.0f * rectInner.y / scale + cropBox.getLowerLeftY());
        }
        return results;
    }

    
    /**
     * Set the widget geometry from the underlying PDF user space geometry. The
     * widget location and size are set from the annotation rectangle relative
     * to the rotated cropbox, with room for the resize border.
     * 
     * @param widget
     *            the annotation to set the GUI geometry
     * @param node
     *            source of the geometry (user space) attribute
     */
    public static void widgetSetGeometry(Widget widget, BaseAnnotationNode node) {
        PDPage annotPage = node.getAnnotation().getPage();
        assert annotPage != null: "null page reference in annotation";
        // The rectangle and cropbox are normalized first, as the conversion assumes.
        Rectangle mRectInner = userXformToSceneRectangle(
                node.getAnnotation().getRectangle().normalize(),
                annotPage.getCropBox().normalize(),
                annotPage.getRotate() % 360, PAGE_DISPLAY_SCALE);

        widget.setPreferredLocation(new Point(mRectInner.x, mRectInner.y));
        // Adds the border on both sides: 8 * 2 = 16. An inner 40x20 rectangle gives a preferred
        // size of 56x36.
        widget.setPreferredSize(new Dimension(mRectInner.width + RESIZE_BORDER_WIDTH * 2, 
                mRectInner.height + RESIZE_BORDER_WIDTH * 2));
        widget.revalidate();
    }

    
    /**
     * Update the node geometry from the widget geometry. The widget location
     * and its size without the border are transformed back to PDF user space
     * for the page rotation.
     * 
     * @param node the node that receives the new user space rectangle
     * @param widget the widget component (source of the scene geometry)
     */
    public static void nodeSetGeometry(BaseAnnotationNode node, Widget widget) {
        PDPage annotPage = node.getAnnotation().getPage();
        assert annotPage != null: "null page reference in annotation";
        assert widget.getBounds() != null: 
            "widget bounds not init; called too early?";

        // The inner size is the bounds minus twice the left inset. Example: bounds width 56 with
        // an 8 px border gives 48, and 48 / 2 gives 24 user units. Bounds must already be laid
        // out, so call this after validate.
        Rectangle rectInner = new Rectangle(widget.getLocation().x,
                widget.getLocation().y, 
                widget.getBounds().width - widget.getBorder().getInsets().left * 2, 
                widget.getBounds().height - widget.getBorder().getInsets().left * 2);
        CDSRectangle newRect = sceneXformToUserRectangle(rectInner,
                                    annotPage.getCropBox().normalize(),
                                    annotPage.getRotate() % 360, PAGE_DISPLAY_SCALE);
        node.setRect(newRect);
    }

    
    /**
     * Return a new rectangle translated for the global screen.
     */
    public static Rectangle convertRectangleToScreen(Rectangle rect,
                                                Component viewComponentRef) {
        Point locConverted = rect.getLocation();
        // Both corners are converted, not the origin plus the size, so width and height follow any
        // scaling in the conversion. getLocation returns a new Point, so the converter changing it
        // in place leaves rect untouched.
        Point secondPoint = new Point(locConverted.x + rect.width, locConverted.y + rect.height);

        SwingUtilities.convertPointToScreen(locConverted, viewComponentRef);
        SwingUtilities.convertPointToScreen(secondPoint, viewComponentRef);
        Rectangle out = new Rectangle(locConverted.x, locConverted.y,
                             secondPoint.x - locConverted.x, secondPoint.y - locConverted.y);
        return out;
    }

    
    /**
     * Return a new rectangle translated from the global screen to a
     * component-local coordinate system.
     */
    public static Rectangle convertRectangleFromScreen(Rectangle rect,
                                                Component viewComponentRef) {
        Point locConverted = rect.getLocation();
        Point secondPoint = new Point(locConverted.x + rect.width, locConverted.y + rect.height);

        SwingUtilities.convertPointFromScreen(locConverted, viewComponentRef);
        SwingUtilities.convertPointFromScreen(secondPoint, viewComponentRef);
        Rectangle out = new Rectangle(locConverted.x, locConverted.y,
                             secondPoint.x - locConverted.x, secondPoint.y - locConverted.y);
        return out;
    }

    
	/**
	 * Return a new rectangle translated from the view coordinate system to
	 * the scene coordinate system.
	 * 
	 * @param rect
	 *            the custom rectangle to transform
	 * @param viewComponentRef
	 *            the scene that does the conversion
	 * @return a new transformed rectangle in the scene coordinate system
	 */
    public static Rectangle convertViewToScene(Rectangle rect,
            				                   Scene viewComponentRef) {
        Point locConverted = rect.getLocation();
        Point secondPoint = new Point(locConverted.x + rect.width, locConverted.y + rect.height);

        // Converting both corners makes the size follow the scene zoom as well as the offset.
        locConverted = viewComponentRef.convertViewToScene(locConverted);
        secondPoint = viewComponentRef.convertViewToScene(secondPoint);
        Rectangle out = new Rectangle(locConverted.x, locConverted.y,
        		                      secondPoint.x - locConverted.x, 
        		                      secondPoint.y - locConverted.y);
        return out;
    }
    
    /**
     * Return a new rectangle translated from the scene coordinate system to the
     * view coordinate system.
     * 
     * @param rect
     *            the custom rectangle to transform
     * @param viewComponentRef
     *            the scene that does the conversion
     * @return a new transformed rectangle in the view coordinate system
     */
    public static Rectangle convertSceneToView(Rectangle rect,
            				                   Scene viewComponentRef) {
        Point locConverted = rect.getLocation();
        Point secondPoint = new Point(locConverted.x + rect.width, locConverted.y + rect.height);

        locConverted = viewComponentRef.convertSceneToView(locConverted);
        secondPoint = viewComponentRef.convertSceneToView(secondPoint);
        Rectangle out = new Rectangle(locConverted.x, locConverted.y,
        		                      secondPoint.x - locConverted.x, 
        		                      secondPoint.y - locConverted.y);
        return out;
    }

    /**
     * Return the widget's x location in the scene.
     */
    static int widgetGetX(Widget widget) { 
        return widget.getLocation().x; 
    }

    static int widgetGetY(Widget widget) { 
        return widget.getLocation().y; 
    }

    /**
     * Create a resize border with width RESIZE_BORDER_WIDTH.
     * <p>
     * Active border means that the widget can be resized. The border is
     * visibly colored to show selection.
     */
    public static Border createResizeBorderActive(Widget widget) {
        return new DynamicResizeBorder(RESIZE_BORDER_WIDTH, 
                new Color(100, 205, 255, 200), widget, false, true);
    }

    /**
     * Create a resizable border like the active border, in the editing color.
     */
    public static Border createResizeBorderEditing(Widget widget) {
        return new DynamicResizeBorder(RESIZE_BORDER_WIDTH, 
                new Color(85, 0, 205, 100), widget, false, true);
    }

    /**
     * Create an active border without drag corner icons.
     */
    public static Border createStaticBorderActive(Widget widget) {
        return new DynamicResizeBorder(RESIZE_BORDER_WIDTH, 
                new Color(100, 205, 255, 200), widget, false, false);
    }


    /**
     * Create a resize border with empty space filling the width of the live
     * resize border, but without visible ornamentation.
     */
    public static Border createResizeBorderInactive(Widget widget) {
        // Reserves the same 8 px as the live borders, so changing the selection state does not
        // shift or resize the inner area.
        return BorderFactory.createEmptyBorder(RESIZE_BORDER_WIDTH);
    }


    /**
     * Create a non-resizable border with width RESIZE_BORDER_WIDTH.
     * <p>
     * Editable border means that the widget is not selected but an object in
     * scene may or could be selected for editing.
     */
    public static Border createResizeBorderEditable(Widget widget) {
        return new DynamicResizeBorder(RESIZE_BORDER_WIDTH, 
                new Color(100, 100, 100, 100), widget, false, false);
    }

    /**
     * Get the widget size, according to preferred size or bounds. This returns
     * a valid size even before the widget's bounds have been set.
     * <p>
     * The return value excludes the border on both sides.
     * 
     * @return the size or null
     */
    public static Dimension widgetGetSize(Widget widget) {
        Dimension result = null;
        // Preferred size is read after bounds and replaces them when both are set. widgetGetWidth
        // and widgetGetHeight do the opposite and prefer bounds.
        if (widget.getBounds() != null) {
            result = new Dimension(widget.getBounds().width, widget.getBounds().height);
        }
        if (widget.getPreferredSize() != null) {
            result = new Dimension(widget.getPreferredSize());
        }
        if (result != null) {
            result.width -= widget.getBorder().getInsets().left * 2;
            result.height -= widget.getBorder().getInsets().left * 2;
        }
        return result;
    }
    
    /**
     * Get the widget width, according to preferred or bounds. This returns a
     * valid size even before the widget's bounds have been set.
     * <p>
     * Return value excludes default border.
     * 
     * @return the size or -1
     */
    static int widgetGetWidth(Widget widget) {
        // Bounds win over preferred size here. A widget with neither gives -1.
        if (widget.getBounds() != null) {
            return widget.getBounds().width - widget.getBorder().getInsets().left * 2;
        }
        if (widget.getPreferredSize() != null) {
            return widget.getPreferredSize().width - widget.getBorder().getInsets().left * 2;
        }
        return -1;
    }

    /**
     * Get the widget height, according to preferred or bounds. This returns a
     * valid size even before the widget's bounds have been set.
     * 
     * @return the size or -1
     */
    static int widgetGetHeight(Widget widget) {
        if (widget.getBounds() != null) {
            return widget.getBounds().height - widget.getBorder().getInsets().left * 2;
        }
        if (widget.getPreferredSize() != null) {
            return widget.getPreferredSize().height - widget.getBorder().getInsets().left * 2;
        }
        return -1;
    }

    static Rectangle widgetGetBounds(Widget widget) {
        // Returns the inner rectangle in widget coordinates, or null before the first layout.
        Rectangle result = widget.getBounds();
        if (result != null) {
            result = new Rectangle(
                result.x + widget.getBorder().getInsets().left, 
                result.y + widget.getBorder().getInsets().left, 
                result.width - widget.getBorder().getInsets().left * 2, 
                result.height - widget.getBorder().getInsets().left * 2);
        }
        return result;
    }


    /**
     * Adjust measured point to displayable bounds allowed by the background 
     * image.
     * 
     * @param point point to check against image bounds
     * @param reservedBorder reserve gap (in pixels)
     */
    public static Point pageImageBoundedPoint(PageImage pageImage, 
            Point point, int reservedBorder) {
        Point out = new Point(point);
        Dimension imageSize = new Dimension(pageImage.getSize());
        imageSize.width -= reservedBorder;
        imageSize.height -= reservedBorder;

        // Each coordinate is clamped to [reservedBorder, size - reservedBorder]. Example: image
        // width 1224 and border 8 allow x from 8 to 1216. The lower bound is tested first, so it
        // wins when the range is empty.
        if (out.x < reservedBorder) {
            out.x = reservedBorder;
        } else if (imageSize.width < out.x) {
            out.x = imageSize.width;
        }
        if (out.y < reservedBorder) {
            out.y = reservedBorder;
        } else if (imageSize.height < out.y) {
            out.y = imageSize.height;
        }

        return out;
    }


    /**
     * Adjust measured rectangle to displayable bounds allowed by the background 
     * image.
     * 
     * @param r rectangle to check against image bounds
     * @param reservedBorder reserve gap (in pixels), or 0 for none
     * @return moved rectangle with the same size as the reference
     */
    public static Rectangle pageImageBoundedRect(PageImage pageImage, 
            Rectangle r, int reservedBorder) {
        Rectangle out = new Rectangle(r);
        Dimension imageSize = new Dimension(pageImage.getSize());
        imageSize.width -= reservedBorder;
        imageSize.height -= reservedBorder;

        // The rectangle is only moved, never resized. The left and top check is tested first, so a
        // rectangle too big for the space stays at the border and overhangs the far edge.
        if (out.x < reservedBorder) {
            out.x = reservedBorder;
        } else if (imageSize.width < out.x + out.width) {
            out.x = imageSize.width - out.width;
        }
        if (out.y < reservedBorder) {
            out.y = reservedBorder;
        } else if (imageSize.height < out.y + out.height) {
            out.y = imageSize.height - out.height;
        }

        return out;
    }
    
    
    /**
     * Return the intersection of the image bounds with the measured rectangle. 
     * 
     * @param r rectangle to check against image bounds
     * @param reservedBorder reserve gap, 0 for none
     * @return the intersection rectangle
     */
     public static Rectangle pageImageIntersectRect(PageImage pageImage, 
             Rectangle r, int reservedBorder) {
    
         // The origin moves in by the border but the size shrinks by only one border, so the right
         // and bottom edges stay at the image edge. Example: (0,0,100,100) with 8 becomes
         // (8,8,92,92). With no overlap, Rectangle.intersection gives an empty rectangle with
         // negative width or height.
         Rectangle imageBounds = new Rectangle(pageImage.getBounds());
         imageBounds.x += reservedBorder;
         imageBounds.y += reservedBorder;
         imageBounds.width -= reservedBorder;
         imageBounds.height -= reservedBorder;
    
         return imageBounds.intersection(r);
    }


     /** The global move action reference for most widgets. */
     public static final WidgetAction MOVE_ACTION = 
         ActionFactory.createMoveAction(new MultiMoveStrategy(), 
             new MultiMoveProvider());

     
    /**
     * A move strategy that keeps the widget within the edges of the page
     * image.
     */
     private static class MultiMoveStrategy implements MoveStrategy {

        /** Create a move action suggestion.
         * @param originalLocation current location before move initiated, relative
         *            to scene.
         * @param suggestedLocation unclipped location of the move, relative to
         *            widget scene.
         * @see AnnotationGeometry #pageImageBoundedPoint(PageImage, Point, int)
         * @return adjusted point for image display.
         */
        public Point locationSuggested(Widget widget, Point originalLocation,
                                       Point suggestedLocation) {

            ((AnnotationInterface) widget).movementStartedPostProcess();

            // keep the widget inside the page image
            PageImage pi = (PageImage) widget.getParentWidget().getParentWidget()
                               .getChildren().get(0);
            // The widget is clamped so its scene location stays between the border width and the
            // page size minus its bounds plus the border. Example: page width 1224 and widget
            // bounds width 56 allow x from 8 to 1176. The suggested point is changed in place and
            // returned.
            Dimension pageSize = new Dimension(pi.getSize());
            pageSize.width = pageSize.width - widget.getBounds().width + RESIZE_BORDER_WIDTH;
            pageSize.height = pageSize.height - widget.getBounds().height + RESIZE_BORDER_WIDTH;
            if (suggestedLocation.x < RESIZE_BORDER_WIDTH) {
                suggestedLocation.x = RESIZE_BORDER_WIDTH;
            } else if (pageSize.width < suggestedLocation.x) {
                suggestedLocation.x = pageSize.width;
            }
            if (suggestedLocation.y < RESIZE_BORDER_WIDTH) {
                suggestedLocation.y = RESIZE_BORDER_WIDTH;
            } else if (pageSize.height < suggestedLocation.y) {
                suggestedLocation.y = pageSize.height;
            }


            return suggestedLocation;
        }

     }

    /** Move provider that records each finished move as an undoable step.
     */
     private static class MultiMoveProvider implements MoveProvider {

        /**
         * A single provider instance serves every widget through MOVE_ACTION, so this holds the
         * start point of only the move in progress.
         */
        private Point origLocation = null;

        /** Start the movement action.
         */
        public void movementStarted(Widget widget) {
            if (widget instanceof BaseWidget) {
                ((BaseWidget) widget).onMovementStarted();
            }
            origLocation = widget.getLocation();
        }

        /** Finish the movement action and generate an undo action.
         */
        public void movementFinished(Widget widget) {
            if (widget instanceof BaseWidget) {
                ((BaseWidget) widget).onMovementFinished();
            }

            // Add location change to the undo service
            if (!widget.getLocation().equals(origLocation)) {
                final BaseWidget baseWidget = (BaseWidget) widget;
                final IUndoRedoManagerManager undoManager = baseWidget.getUndoManager();
                final IWidgetHandle handle = undoManager.add(baseWidget);
                // Copied because origLocation belongs to the one shared provider behind
                // MOVE_ACTION and is overwritten by the next move.
                final Point orgLocation = origLocation;
                final Rectangle orgPreferredBounds = widget.getPreferredBounds();
                // The new location takes in the bounds offset plus the inset, and the bounds below
                // are reset to start at minus the inset, so the inner area begins at the widget
                // origin. Example: location (100,50), bounds.x -8 and inset 8 give (100,50).
                final Point newPreferredLocation = new Point(
                                              widget.getLocation().x
                                                + widget.getBounds().x
                                                + widget.getBorder().getInsets().left,
                                              widget.getLocation().y
                                                + widget.getBounds().y
                                                + widget.getBorder().getInsets().left);
                final Rectangle newPreferredBounds = new Rectangle(
                                              - widget.getBorder().getInsets().left,
                                              - widget.getBorder().getInsets().left,
                                              widget.getBounds().width,
                                              widget.getBounds().height);
                undoManager.add(this, new DefaultSimpleUndoable(
                		            "Move " + baseWidget.getName()) {
                    @Override
                    public final void undo() {
                        // The widget is looked up through the handle at undo and redo time, not
                        // held in the closure.
                        Widget widget = undoManager.get(handle);
                        widget.setPreferredLocation(orgLocation);
                        widget.setPreferredBounds(orgPreferredBounds);
                        postProcess();
                    }

                    @Override
                    public final void redo() {
                        Widget widget = undoManager.get(handle);
                        widget.setPreferredLocation(newPreferredLocation);
                        widget.setPreferredBounds(newPreferredBounds);
                        postProcess();
                    }

                    /** Finalize the geometry copy of the component into the node. 
                     */
                    private void postProcess() {
                        BaseWidget widget = undoManager.get(handle);
                        widget.revalidate();
                        // Validation must run before nodeSetGeometry. The preferred location and
                        // bounds set above only reach getLocation and getBounds during layout, so
                        // without it the node would receive the old geometry.
                        widget.getScene().validate();
                        AnnotationGeometry.nodeSetGeometry(((AnnotationInterface) widget).getNode(), widget);
                        ((AnnotationInterface) widget).movementFinishedPostProcess();

                        PageScene scene = (PageScene) widget.getScene();
                        scene.select(Collections.singleton(widget.getNode()));
                    }

                }, true);
            }
        }

        /** @return original scene relative location of the widget.
         */
        public Point getOriginalLocation(Widget widget) {
            // The current location is the starting point the move action measures drag offsets
            // from.
            return widget.getLocation();
        }

        public void setNewLocation(Widget widget, Point location) {
            // Only the preferred location is set. The actual location follows at the next layout.
            widget.setPreferredLocation(location);
        }
    }

    /** The global resize action reference for most widgets. */
    public static final WidgetAction RESIZE_ACTION = 
        ActionFactory.createResizeAction(new MultiResizeStrategy(), 
            new MultiResizeProvider());
    /**
     * A resize strategy that accepts every suggested bounds unchanged.
     */
    private static class MultiResizeStrategy implements ResizeStrategy {
        /**
         * Calculate the bounds to fit in the resized bounds.
         * <p>
         * @param widget the scene component being resized
         * @param originalBounds original bounds before resize, which is
         *            relative to the widget, not the scene.
         * @param suggestedBounds proposed bounds using unclipped control, which
         * is relative to the widget.
         * @param controlPoint the resize control point, which will be unused
         * @return the suggested bounds, unchanged.
         */
        public Rectangle boundsSuggested(Widget widget,
                                    Rectangle originalBounds, 
                                    Rectangle suggestedBounds,
                                    ResizeProvider.ControlPoint controlPoint) {
            // No clamping is done for resizing, unlike moving.
            return suggestedBounds;
        }
    }


    /**
     * A resize provider used by the WidgetAction framework that records each
     * finished resize as an undoable step.
     */
    public static class MultiResizeProvider implements ResizeProvider {

        private Point orgPreferredLocation;
        private Rectangle orgPreferredBounds;

        /**
         * Start the resize action.
         * @param widget the widget component of the scene
         */
        public void resizingStarted(Widget widget) {
            // Resizing reuses the movement start and finish hooks.
            if (widget instanceof BaseWidget) {
                ((BaseWidget) widget).onMovementStarted();
            }
            // Preferred values are saved, not the laid-out ones, because undo restores them with
            // the same setters.
            orgPreferredLocation = widget.getPreferredLocation();
            orgPreferredBounds = widget.getPreferredBounds();
        }

        /**
         * Finish the resize action.
         * @param widget the widget component of the scene
         */
        public void resizingFinished(Widget widget) {
            if (widget instanceof BaseWidget) {
                ((BaseWidget) widget).onMovementFinished();
            }

            // Resizing from the left or top edge shifts bounds.x or bounds.y. This folds the shift
            // into the location. Example: location 100, bounds.x -28 after a 20 px drag to the
            // left, and inset 8 give a new x of 80.
            final Point newPreferredLocation = new Point(
                                         widget.getLocation().x
                                           + widget.getBounds().x
                                           + widget.getBorder().getInsets().left,
                                         widget.getLocation().y
                                           + widget.getBounds().y
                                           + widget.getBorder().getInsets().left); 
            final Rectangle newPreferredBounds = new Rectangle(
                                         - widget.getBorder().getInsets().left,
                                         - widget.getBorder().getInsets().left,
                                         widget.getBounds().width,
                                         widget.getBounds().height);

            // Add location change to the undo service
            final BaseWidget baseWidget = (BaseWidget) widget;
            final IUndoRedoManagerManager undoManager = baseWidget.getUndoManager();
            final IWidgetHandle handle = undoManager.add(baseWidget);
            // Copied into finals because the fields are overwritten by the next resize, while this
            // undo step must keep these values.
            final Point orgPreferredLocation = this.orgPreferredLocation;
            final Rectangle orgPreferredBounds = this.orgPreferredBounds;
            // Unlike a move, a resize always records an undo step, even if the bounds did not
            // change.
            undoManager.add(this, new DefaultSimpleUndoable("Resize " + baseWidget.getName()) {
                @Override
                public final void undo() {
                    Widget widget = undoManager.get(handle);
                    widget.setPreferredLocation(orgPreferredLocation);
                    widget.setPreferredBounds(orgPreferredBounds);
                    postProcess();
                }

                @Override
                public final void redo() {
                    Widget widget = undoManager.get(handle);
                    widget.setPreferredLocation(newPreferredLocation);
                    widget.setPreferredBounds(newPreferredBounds);
                    postProcess();
                }

                /** Finalize the geometry copy of the component into the node. */
                private void postProcess() {
                    BaseWidget widget = undoManager.get(handle);
                    widget.revalidate();
                    widget.getScene().validate();
                    AnnotationGeometry.nodeSetGeometry(((AnnotationInterface) widget).getNode(), widget);
                    ((AnnotationInterface) widget).resizingFinishedPostProcess();

                    PageScene scene = (PageScene) widget.getScene();
                    scene.select(Collections.singleton(widget.getNode()));
                }

            }, true);
        }
    }


    /**
     * Global popup action used by annotation widgets.
     */
    public static WidgetAction popupAction = 
        ActionFactory.createPopupMenuAction(new MultiPopupMenuProvider());

    /**
     * Popup menu provider for annotation widgets.
     */
    public static class MultiPopupMenuProvider implements PopupMenuProvider {

        public JPopupMenu getPopupMenu(final Widget widget, Point localLocation) {
            // Selects the clicked widget first, so actions in this menu that work on the scene
            // selection apply to it.
            DocToolGroup.sceneSetSelectedObject(
                (PageScene) widget.getScene(), 
                ((PageScene) widget.getScene()).findObject(widget));

            JPopupMenu result = new JPopupMenu();
            JMenuItem item;

            item = new JMenuItem("Properties...");
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    ((PageScene) widget.getScene()).showTab("properties");
                }
            });
            result.add(item);

            // Highlights get no Edit item.
            if (widget instanceof HighlightAnnot) {
                ; // no edit item for highlights
            } else {
                item = new JMenuItem("Edit");
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                    }
                });
                result.add(item);
            }

            if (widget instanceof AnnotationInterface
                    && ((AnnotationInterface) widget).getNode().getAnnotation()
                            instanceof PDMarkupAnnotation) {
                PDMarkupAnnotation annot = (PDMarkupAnnotation) ((AnnotationInterface) widget).getNode().getAnnotation();
                 // Which comment item appears depends on whether a popup widget already exists for
                 // this markup annotation.
                 PopupAnnot popupWidget = tools_Popup.findPopupWidget(((PageScene) 
                 widget.getScene()), annot); if (popupWidget != null) {
                item = new JMenuItem("Hide Comment");
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        ((AnnotationInterface) widget).removePopup();
                        // Validate so the scene lays out again after the popup widget is removed.
                        widget.getScene().validate();
                    }
                });
                result.add(item); } else {
                item = new JMenuItem("Show Comment");
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        ((AnnotationInterface) widget).addPopup();
                        // Validate so the newly added popup widget is laid out.
                        widget.getScene().validate();
                    }
                });
                result.add(item); } // has popup or not
            }

            item = new JMenuItem("Delete");
            item.addActionListener(new actions_DeleteAction(null));
            result.add(item);

            return result;
        }
    }


    /**
     * Based on the rectangle bounds, return the resizing direction cursor for
     * a point relative to the widget's inner rectangle: the corners give the
     * diagonal cursors, the middle of each edge the straight ones, anything
     * else the default cursor.
     * 
     * @param bounds any rectangle having geometry
     * @param point a point to check for resize friendliness
     * @see Cursor #getDefaultCursor
     */
    public static Cursor getResizeCursor(Rectangle bounds, Point point) {
        Cursor result = Cursor.getDefaultCursor();

        // Point is relative to the inner rectangle, so negative values lie in the left or top
        // border. Bounds are the outer bounds, so width - 16 is the inner width. Corners are
        // tested before edge midpoints, so a point in both regions gets the corner cursor.
        if ((point.x < 0) && (point.y < 0)) {
            result = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
        }
        else if (((bounds.width - RESIZE_BORDER_WIDTH * 2) < point.x)
                  && (point.y < 0)) {
            result = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
        }
        else if ((point.y < 0) && ((bounds.width - RESIZE_BORDER_WIDTH * 3) / 2 < point.x)
                  && (point.x < (bounds.width - RESIZE_BORDER_WIDTH * 1) / 2)) {
            result = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        }
        else if (((bounds.width - RESIZE_BORDER_WIDTH * 2) < point.x)
                  && ((bounds.height - RESIZE_BORDER_WIDTH * 2) < point.y)) {
            result = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
        }
        else if (((bounds.width - RESIZE_BORDER_WIDTH * 2) < point.x)
                  && ((bounds.height - RESIZE_BORDER_WIDTH * 3) / 2 < point.y)
                  && (point.y < (bounds.height - RESIZE_BORDER_WIDTH * 1) / 2)) {
            result = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        }
        else if ((point.x < 0)
                && ((bounds.height - RESIZE_BORDER_WIDTH * 2) < point.y)) {
            result = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
        }
        else if (((bounds.height - RESIZE_BORDER_WIDTH * 2) < point.y)
                  && ((bounds.width - RESIZE_BORDER_WIDTH * 3) / 2 < point.x)
                  && (point.x < (bounds.width - RESIZE_BORDER_WIDTH * 1) / 2)) {
            result = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
        }
        else if ((point.x < 0) && ((bounds.height - RESIZE_BORDER_WIDTH * 3) / 2 < point.y)
                  && (point.y < (bounds.height - RESIZE_BORDER_WIDTH * 1) / 2)) {
            result = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        }

        return result;
    }


    /** Create the display font for the node, scaled to the page display scale.
     * @return never null 
     */
    public static Font nodeCreateFont(BaseAnnotationNode node) {
        // Point size is scaled like the page. Example: font size 10 gives 20. getFontSize must not
        // be null, because it is unboxed.
        return new Font("Arial", Font.PLAIN, 12).deriveFont(node.getFontSize().floatValue() * PAGE_DISPLAY_SCALE);
    }


    /**
     * Fill a polygon given in PDF user space, transformed for the page
     * rotation and translated relative to the widget location.
     * 
     * @param graphics the paint target, which may be a print target
     * @param xFPoint x values in user space
     * @param yFPoint y values in user space
     * @param npoint number of points to fill
     */
    public static void widgetFillPolygon(Graphics graphics,
                                       float[] xFPoint, float[] yFPoint, int npoint,
                                       Widget widget, BaseAnnotationNode node) {
        // Only the lengths are checked. npoint sets how many points are filled and may be less
        // than the array size.
        assert xFPoint.length == yFPoint.length: 
            "point arrays have different lengths";
        PDPage annotPage = node.getAnnotation().getPage();
        CDSRectangle cropBox = annotPage.getCropBox().normalize();
        int rotation = annotPage.getRotate() % 360;
        
        // One extra slot per array: index 4 serves as scratch for the swap below, which is the
        // spare slot when four points are given. Indexes 0 to 3 are always read, so at least four
        // points are required.
        int[] xPoint = new int[xFPoint.length + 1];
        int[] yPoint = new int[yFPoint.length + 1];
        for (int i = 0; i < xFPoint.length; i++) {
            Point newPoint = userXformToScenePoint(xFPoint[i], yFPoint[i], 
                                 cropBox, rotation, PAGE_DISPLAY_SCALE);
            // Points are made relative to the widget, because the graphics paints in widget
            // coordinates.
            xPoint[i] = newPoint.x - widgetGetX(widget);
            yPoint[i] = newPoint.y - widgetGetY(widget);
        }              
        
        // Swap the last two vertices when the edges 0-1 and 2-3 point the
        // same way, so the outline does not cross itself.
        if (((xPoint[1] - xPoint[0] + xPoint[3] - xPoint[2]) 
                 * (xPoint[1] - xPoint[0] + xPoint[3] - xPoint[2])
                  + (yPoint[1] - yPoint[0] + yPoint[3] - yPoint[2])
                 * (yPoint[1] - yPoint[0] + yPoint[3] - yPoint[2])) 
           >
                ((xPoint[1] - xPoint[0] + xPoint[2] - xPoint[3]) 
                 * (xPoint[1] - xPoint[0] + xPoint[2] - xPoint[3])
                  + (yPoint[1] - yPoint[0] + yPoint[2] - yPoint[3])
                  * (yPoint[1] - yPoint[0] + yPoint[2] - yPoint[3]))) {
            xPoint[4] = xPoint[3];
            xPoint[3] = xPoint[2];
            xPoint[2] = xPoint[4];
            yPoint[4] = yPoint[3];
            yPoint[3] = yPoint[2];
            yPoint[2] = yPoint[4];
        }
                      
        graphics.fillPolygon(xPoint, yPoint, npoint);
    }
 
    /**
     * Return a new COS array with the RGB components of the color, scaled to
     * the range 0..1. Colors not in an RGB color space give black.
     * 
     * @param basecolor a RGB color
     * @return never null
     */
    public static COSArray createCosColor(Color basecolor) {
        COSArray out = null;
        // Each component maps 0..255 to 0..1. Example: 255 gives 1.0 and 128 gives about 0.502.
        // The recursion ends after one call because Color.BLACK is sRGB.
        if (basecolor.getColorSpace().getType() == ColorSpace.TYPE_RGB) {
            out = COSArray.create(3);
            out.add(0, COSFixed.create(1f * basecolor.getRed() / 255));
            out.add(1, COSFixed.create(1f * basecolor.getGreen() / 255));
            out.add(2, COSFixed.create(1f * basecolor.getBlue() / 255));
        } else {
            out = AnnotationGeometry.createCosColor(Color.BLACK);
        }

        return out;
    }
}
