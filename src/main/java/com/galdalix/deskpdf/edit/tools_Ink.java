/*
 * Freehand ink drawing on a PDF page. While the tool is active on a page, a single left-button
 * press locks a mouse action that collects pointer positions on the glass pane and paints them as
 * a connected black line. On release it turns them into a PDF Ink annotation in user-space
 * coordinates. The stroke state lives on the singleton, in the drawWidget points and the outer
 * drawRectangle and pageImageBounds fields, so only one stroke is built at a time. The finished
 * annotation is added to the page, registered through NodeUndoHelper, placed in the page's
 * ZInkLayer (created on first use) and selected.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.AnnotationGeometry;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.cos.COSArray;
import de.intarsys.pdf.cos.COSFixed;
import de.intarsys.pdf.pd.AnnotationFlags;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDGaldalixAppearanceTools;
import de.intarsys.pdf.pd.PDInkAnnotation;
import de.intarsys.pdf.pd.PDMarkupAnnotation;
import de.intarsys.pdf.pd.PDPage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;

public final class tools_Ink extends DocToolGroup.Tool implements DocToolGroup.DeleteProvider {
	
	/**
	 * Pads the annotation rectangle by 5 pixels on each side (PADDING_HALF), and pads the repaint
	 * region by 10 pixels on each side.
	 */
	static private final int PADDING = 10;
	static private final int PADDING_HALF = PADDING / 2;

	private tools_Ink() {
	}
	
	/**
	 * Created on the first getInstance call, which has no synchronization.
	 */
	static private tools_Ink instance = null;
	
	static public tools_Ink getInstance() {
		if (instance == null) {
			instance = new tools_Ink();
		}
		return instance;
	}
	
	static private final String name = "Ink";
	@Override
	public String getName() {
		return name;
	}
	
	static private final String label = "Ink Tool";
	@Override
	public String getLabel() {
		return label;
	}
	
	static private final String annotSubtype = "Ink";
	@Override
	public String getAnnotSubtype() {
		return annotSubtype;
	}
	
	/**
	 * Each icon is loaded from a classpath resource on first request and then reused.
	 */
	private ImageIcon icon16 = null;
	private ImageIcon icon24 = null;
	@Override
	public Icon getIcon24() {
		if (icon24 == null) {
			icon24 = new ImageIcon(this.getClass().getResource("/resources/freehand_icon24.png"));
		}
		return icon24;
	}
	@Override
	public Icon getIcon16() {
		if (icon16 == null) {
			icon16 = new ImageIcon(this.getClass().getResource("/resources/freehand_icon.png"));
		}
		return icon16;
	}
	
	@Override
	public void pageSetToolActive(PageImage pageImage) {

		LayerWidget pageLayer = scene.getPageLayer(pageImage.getPageIndex());
		
		pageImage.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		
		// Adds the drawing action only while the action chain named after the tool is empty, so
		// activating the tool again keeps a single DrawInkAction on the page.
		if (pageImage.createActions(getName()).getActions().isEmpty()) {
			pageImage.getActions(getName()).addAction(new DrawInkAction(dec.getDataObject(), pageLayer, pageImage.getPageIndex()));
		}
	}
	
	/**
	 * A non-null lockedState marks a stroke in progress; press sets it, and release resets it
	 * together with drawWidget and drawRectangle.
	 */
	public final class DrawInkAction extends WidgetAction.LockedAdapter {

		private int pageNumber;
		private LayerWidget interactionLayer;
		private PDFDataObject pdfData;
		
		private InkGlassPaneRepaintStrategy drawWidget;
		
		public DrawInkAction(PDFDataObject pdfData, LayerWidget interactionLayer, int pageNumber) {
			this.pdfData = pdfData;
			this.pageNumber = pageNumber;
			this.interactionLayer = interactionLayer;
		}
		
		@Override
		protected boolean isLocked() {
			return lockedState != null;
		}
		
		@Override
		public State mousePressed(final Widget widget, WidgetMouseEvent event) {
			// In reader mode a press clears the selection and starts no stroke.
			if (ModuleLifecycle.isInReaderMode()) {
        		DocToolGroup.getDefault().clearSelection();
        		return State.REJECTED;
			}
			if (lockedState != null) {
				return lockedState;
			}
			// Only a single left click starts a stroke; the lock and the glass-pane painter are
			// set up before any point is collected.
			if ((event.getButton() == MouseEvent.BUTTON1) && (event.getClickCount() == 1)) {
				lockedState = State.createLocked(widget, this);
				PageScene scene = (PageScene) widget.getScene();
				drawWidget = new InkGlassPaneRepaintStrategy();
				scene.setGlassPanePaintStrategy(drawWidget);
				
				// The first point is added later on the event thread, after pageImageBounds is
				// reset so the bounds are recomputed for this page; the null check covers a
				// release that has already ended the stroke.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						pageImageBounds = null;
						if (drawWidget != null) {
							drawWidget.add(event, (PageImage) widget);
						}
					}
				});
				
                return lockedState;
			}
			return State.REJECTED;
		}
		
		@Override
		public State mouseReleased(Widget widget, WidgetMouseEvent event) {
			if (lockedState != null) {
				PageImage pageImage = (PageImage) widget;
				// The release position becomes the last point before drawRectangle and the points
				// are turned into the annotation; the painter and state are then cleared for the
				// next press.
				drawWidget.add(event, pageImage);
				makeInkAnnotation(drawRectangle, pageImage, drawWidget);
				scene.setGlassPanePaintStrategy(null);
				drawWidget = null;
				drawRectangle = null;
                lockedState = null;
			}
			return State.REJECTED;
		}
		
		@Override
		public State mouseDragged(Widget widget, WidgetMouseEvent event) {
			if (lockedState != null) {
				if (drawWidget != null) {
					drawWidget.add(event, (PageImage) widget);
				}
				return lockedState;
			}
			return State.REJECTED;
		}
		
		/**
		 * Grows drawRectangle to include a 1x1 box at the location and reports whether it grew,
		 * e.g. (10,10,5,5) with point (20,12) becomes (10,10,11,5) and returns true.
		 */
		private boolean move(Widget widget, Point newLocation) {
			
			final Rectangle old = new Rectangle(drawRectangle);
			
			drawRectangle.add(new Rectangle(newLocation.x, newLocation.y, 1, 1));
		
			final boolean changed = ! old.equals(drawRectangle);
			return changed;
		}
		
		/**
		 * Takes the glass-pane bounding box through screen, view and scene coordinates into
		 * page-local coordinates, the same chain later applied to each point.
		 */
		private void makeInkAnnotation(Rectangle selection, PageImage pageImage, InkGlassPaneRepaintStrategy drawWidget) {

			final PageScene scene = (PageScene) pageImage.getScene();
			selection = AnnotationGeometry.convertRectangleToScreen(selection, PageScene.getGlassPane());
			selection = AnnotationGeometry.convertRectangleFromScreen(selection, scene.getView());
			selection = AnnotationGeometry.convertViewToScene(selection, scene);
			selection = pageImage.convertSceneToLocal(selection);
			
	        DocToolGroup.getDefault().clearSelection();
	        
	        // pad the stroke bounds on every side
	        final int w = selection.width + PADDING;
	        final int h = selection.height + PADDING;
	        // A negative padded width or height is flipped so the rectangle is normalized, e.g.
	        // selection (100,50,40,20) gives w 50 and h 30, then (95,45,50,30) after translation,
	        // 5 pixels of margin on each side.
	        final Rectangle rect = new Rectangle(w >= 0 ? 0 : w, h >= 0 ? 0 : h, w >= 0 ? w : -w, h >= 0 ? h : -h);
	        rect.translate(selection.x - PADDING_HALF, selection.y - PADDING_HALF);
	        	        
	        // ignore strokes that are too small
	        if ((15 < rect.width) || (15 < rect.height)) {
	        	LayerWidget pageLayer = scene.getPageLayer(pageNumber);
	        	ZInkLayer annotLayer = getZLayer(pageLayer);
	        	
	        	if (annotLayer == null) {
	        		annotLayer = createZLayer(scene);
		        	ZLayerWidget.parentAddZLayerChild(pageLayer, annotLayer);
	        	}

	        	final PDPage pdPage = dec.getDataObject().getPage(pageNumber).getPage();
	        	PDInkAnnotation pdAnnot = (PDInkAnnotation) PDInkAnnotation.META.createNew();
	        	// Sets the /P entry so the annotation refers to its page.
	        	pdAnnot.cosGetDict().put(PDAnnotation.DK_P, pdPage.cosGetObject());
	        	// Maps the padded local rectangle into PDF user space using the crop box, the page
	        	// rotation and the display scale.
	        	final CDSRectangle userRect = AnnotationGeometry.sceneXformToUserRectangle(rect, pdPage.getCropBox(), pdPage.getRotate(), AnnotationGeometry.PAGE_DISPLAY_SCALE);
	        	pdAnnot.setRectangle(userRect);
	        	pdAnnot.cosGetDict().put(PDAnnotation.DK_C, AnnotationGeometry.createCosColor(Color.BLACK));
	        	pdAnnot.setSubject("Pencil");
	        	
	        	// Holds every point as an x, y pair, so its capacity is twice the point count.
	        	final COSArray inkList = COSArray.create(drawWidget.points.size() * 2);
	        	int index = 0;
	        	Point pp;
	        	Point prev = null;
	        	for (Point point : drawWidget.points) {
	        		pp = new Point(point);
	        		SwingUtilities.convertPointToScreen(pp, PageScene.getGlassPane());
	        		SwingUtilities.convertPointFromScreen(pp, scene.getView());
	        		pp = scene.convertViewToScene(pp);
	        		pp = pageImage.convertSceneToLocal(pp);
	        		
	        		// Each point becomes an empty rectangle so the rectangle transform can be
	        		// reused; its lower-left corner is the transformed point.
	        		final Rectangle pointRect = new Rectangle(pp);
		        	final CDSRectangle pointUserRect = AnnotationGeometry.sceneXformToUserRectangle(pointRect, pdPage.getCropBox(), pdPage.getRotate(), AnnotationGeometry.PAGE_DISPLAY_SCALE);
	        		
	        		inkList.add(index++, COSFixed.create(pointUserRect.getLowerLeftX()));
	        		inkList.add(index++, COSFixed.create(pointUserRect.getLowerLeftY()));
				}
	        	// InkList is an array of paths; this stroke is stored as one path.
	        	COSArray inkListWrapper = COSArray.create(1);
	        	inkListWrapper.add(inkList);
	        	
	        	pdAnnot.cosGetDict().put(PDMarkupAnnotation.DK_InkList, inkListWrapper);
	        	
				// The annotation joins the page before its flags, border and undo entry are set.
				pdPage.addAnnotation(pdAnnot);
				
				pdAnnot.basicSetFlags(AnnotationFlags.Bit_Print); // print flag
				PDGaldalixAppearanceTools.annotSetBorderWidth(pdAnnot, 2.0f);
				
				// The returned widget is put in the ink layer and the scene is validated before
				// the widget's object is selected.
				Widget annotWidget = NodeUndoHelper.add(scene, pdfData, pageNumber, pdPage, pdAnnot);
				assert (annotWidget != null) : " null annotWidget";
				
				annotLayer.addChild(annotWidget);
				
				scene.validate();
				
				DocToolGroup.sceneSetSelectedObject(scene, scene.findObject(annotWidget));
			}
		}
		private State lockedState = null;
	}

	@Override
	public void pageSetToolInactive(PageImage pageImage) {
	}

	@Override
	public boolean isAnnotationHandler(PDAnnotation pdAnnot) {
		return pdAnnot.cosGetSubtype().stringValue().equals(annotSubtype );
	}

	// DeleteProvider

	@Override
	public void delete() {
	}
	
	@Override
	protected ZInkLayer getZLayer(LayerWidget pageLayer) {
		for (Widget ww : pageLayer.getChildren()) {
			if (ww instanceof ZInkLayer) {
				return (ZInkLayer) ww;
			}
		}
		return null;
	}

	@Override
	protected ZInkLayer createZLayer(PageScene scene) {
		return new ZInkLayer(scene);
	}

	/**
	 * Paints the stroke on the glass pane, keeping its points in glass-pane coordinates in the
	 * order received.
	 */
	private class InkGlassPaneRepaintStrategy implements IPageSceneGlassPanePaintStrategy {

		private LinkedList<Point> points = new LinkedList<Point>();
		
		InkGlassPaneRepaintStrategy() {
		}
		
		@Override
		public void paintComponent(Graphics2D g) {
			final Graphics2D g2d = g;
			g2d.setColor(Color.BLACK);
			
			final float LINE_SIZE = 3.0f;
			
			g2d.setStroke(new BasicStroke(LINE_SIZE, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			
			// connect consecutive points with lines
			Point prev = null;
			// Joins each point to the previous one, so fewer than two points draw nothing.
			for (Point pp : points) {
				if (prev != null) {
					g2d.drawLine(prev.x, prev.y, pp.x, pp.y);
				}
				prev = pp;
			}
		}
		
		/**
		 * Gets the AWT event by reflection, converts its screen position to glass-pane
		 * coordinates, drops points outside the page or equal to the last point, grows
		 * drawRectangle and repaints around it; any exception is swallowed and only loses that
		 * point.
		 */
		final void add(WidgetAction.WidgetMouseEvent e, PageImage pageImage) {
			try {
				// the wrapped AWT event is only reachable by reflection
				Field field = e.getClass().getDeclaredField("event");
				if (field == null) {
					return;
				}
				
				final JComponent gp = PageScene.getGlassPane();
				
				field.setAccessible(true);
				
				final MouseEvent me = (MouseEvent) field.get(e);
				Point p = me.getLocationOnScreen();
				SwingUtilities.convertPointFromScreen(p, gp);

				// Page bounds are computed once per stroke by taking the page size through local,
				// scene, view and screen coordinates into glass-pane coordinates.
				if (pageImageBounds == null) {
					Rectangle bounds = new Rectangle(pageImage.getSize());
					bounds = pageImage.convertLocalToScene(bounds);
					bounds = pageImage.getScene().convertSceneToView(bounds);
					bounds = AnnotationGeometry.convertRectangleToScreen(bounds, pageImage.getScene().getView());
					bounds = AnnotationGeometry.convertRectangleFromScreen(bounds, gp);
					pageImageBounds = bounds;
				}

				if (!pageImageBounds.contains(p)) {
					return;
				}
				
				// Consecutive duplicates are skipped, so drag events without movement add no
				// points.
				if (points.size() > 0) {
					Point last = points.get(points.size() - 1);
					if (last.equals(p)) {
						return;
					}
				}
				points.add(p);
				
				if (drawRectangle == null) {
					drawRectangle = new Rectangle(p.x, p.y, 1, 1);
				} else {
					drawRectangle.add(new Rectangle(p.x, p.y, 1, 1));
				}
				// The repaint region covers drawRectangle plus 10 pixels on every side, e.g.
				// (100,50,40,20) repaints (90,40,60,40), so the 3-pixel round-capped line at the
				// edge is redrawn.
				final Rectangle dirty = new Rectangle(drawRectangle.x - PADDING, drawRectangle.y - PADDING, drawRectangle.width + PADDING * 2, drawRectangle.height + PADDING * 2);
				gp.repaint(dirty);

			} catch (Exception eek) {
			}
		}
	}

	/**
	 * Bounding box of the current stroke in glass-pane coordinates; null between strokes.
	 */
	private Rectangle drawRectangle;
	/**
	 * Cached page bounds in glass-pane coordinates, reset at each press.
	 */
	private Rectangle pageImageBounds;
}
