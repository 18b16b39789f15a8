/*
 * A single shared tool instance creates, finds and removes popup note annotations tied to markup
 * annotations, and lays out their widgets in a column to the right of each page. addPopup builds a
 * PDPopupAnnotation linked both ways to its parent markup annotation, adds it to the PDF page, and
 * puts its widget in a per-page ZPopupLayer, creating that layer on first use. On each validation
 * of the active scene, the scene listener sorts every activated page's popups by their parent's
 * position for the page rotation. It then stacks them downward so that each one starts below the
 * previous one. setActiveDoc moves that listener from the old scene to the new one.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.AnnotationInterface;
import com.galdalix.deskpdf.edit.annotations.AnnotationGeometry;
import com.galdalix.deskpdf.edit.annotations.PopupAnnot;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.pd.AnnotationFlags;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDMarkupAnnotation;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDPopupAnnotation;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;

public final class tools_Popup extends DocToolGroup.Tool implements DocToolGroup.DeleteProvider {
    // Specific to tools_Popup -------------------------------------------------------------
    	/**
	     * Ensures only single instance.
	     */
		private tools_Popup() {}
	    
	    /**
	     * Created on the first getInstance call and returned by every later call.
	     */
	    private static tools_Popup instance = null;
	    
	    public static tools_Popup getInstance() {
	        if (instance == null) {
	            instance = new tools_Popup();
	        }
	        return instance;
	    }
	    // ___________ Tool name.
	    private final String name= "Popup";
	    @Override
		public String getName(){
	            return name;
	        }
	    // ___________ Tool label.
	    private final String label= "Popup Tool";
	    @Override
		public String getLabel(){
	            return label;
	        }
	    // ___________ Annotation subtype used.
	    private final String annotSubtype = "Popup";
	    @Override
		public String getAnnotSubtype(){
	        return annotSubtype;
	    }
	    // ___________ Tool icons. grabbed at run-time from modules jar file
		private ImageIcon icon24= null;
	    @Override
		public Icon getIcon24() {
	    	if(icon24==null) icon24= new ImageIcon(getClass().getResource("/resources/comments24.png"));
	        return icon24;
	    }
	    private ImageIcon icon16=null;
	    @Override
		public Icon getIcon16() {
	    	if(icon16==null) icon16= new ImageIcon(getClass().getResource("/resources/comments.png"));
	        return icon16;
	    }
	    private SceneListenerImp sceneListener = new SceneListenerImp();
	    @Override // check for active scene
		public void setActiveDoc(DocEditComponent newDec) {
	    	// Detaching before the scene changes keeps one registration per scene. The listener
	    	// reads the tool's current scene field, so if it stayed on a previous scene, that
	    	// scene's validations would keep laying out the current scene's popups.
	    	if (scene != null) scene.removeSceneListener((Scene.SceneListener)sceneListener);
	    	super.setActiveDoc(newDec);
			if (scene != null) scene.addSceneListener((Scene.SceneListener)sceneListener);
	    }
	    private final class SceneListenerImp implements Scene.SceneListener {
	    	@Override
	    	public void sceneRepaint() {}
    		@Override // moves popups to offset based on document position
	    	public void sceneValidating() {
	    		if (scene == null) return;
	    		if (scene.activatedPages.isEmpty()) return;
	    		int yMin = 0;
	    		for (PageImage pi: scene.activatedPages) {
	    			int pageNumber = pi.getPageIndex();	    			
	    			ZPopupLayer popupLayer = (ZPopupLayer) getZLayer(scene.getPageLayer(pageNumber));
	    			// A page without a popup layer breaks the carry-over, so the next page starts
	    			// its stack from 0.
	    			if(popupLayer == null) {yMin = 0; continue;}
	    			PDPage annotPage = dec.getDataObject().getPage(pageNumber).getPage();
	    			PopupAnnotComparator popupAnnotComparator = null;
	    			// This maps any stored rotation into 0..359, for example -90 becomes ((-90 %
	    			// 360) + 360) % 360 = 270. Every value other than 0, 90 or 180 uses the 270
	    			// comparator.
	    			int pageRotate= ((annotPage.getRotate()%360)+360)%360;
	    			if (pageRotate  == 0) popupAnnotComparator = popupAnnotComRot0;
	    			else if (pageRotate  == 90) popupAnnotComparator = popupAnnotComRot90;
	    			else if (pageRotate  == 180) popupAnnotComparator = popupAnnotComRot180;
	    			else popupAnnotComparator = popupAnnotComRot270;
	    			LinkedList<Widget> sortedPopups = new LinkedList<Widget>(popupLayer.getChildren());
	    			// Sorting by parent position puts the parent nearest the top of the displayed
	    			// page first. This lets the yMin floor push later popups only downward.
	    			Collections.sort(sortedPopups, popupAnnotComparator);
	    			Rectangle pageSceneRect = AnnotationGeometry.userXformToSceneRectangle(annotPage.getCropBox().normalize(), annotPage.getCropBox().normalize(), pageRotate, AnnotationGeometry.PAGE_DISPLAY_SCALE); 
	    			Rectangle nextPageSceneRect = null; 
	    			// The following page's scene rectangle is fetched only when this bound check
	    			// passes; otherwise the overflow shift below is skipped.
	    			if(pageNumber+1 <= scene.getPageCount()) {
	    				PDPage nextAnnotPage = (PDPage)dec.getDataObject().getPage(pageNumber+1).getPage();
	    				nextPageSceneRect = AnnotationGeometry.userXformToSceneRectangle(nextAnnotPage.getCropBox().normalize(), nextAnnotPage.getCropBox().normalize(), ((nextAnnotPage.getRotate()%360)+360)%360, AnnotationGeometry.PAGE_DISPLAY_SCALE);
	    			}
	    			for (Widget ww: sortedPopups) {
	    				assert ww instanceof PopupAnnot : "wrong kind of object in popup ZLayer";
	    				PopupAnnot popupAnnot = (PopupAnnot)ww;
	    				PDAnnotation parent = popupAnnot.getParentAnnotation();
	    				Rectangle annotSceneRect = AnnotationGeometry.userXformToSceneRectangle(parent.getRectangle().normalize(), annotPage.getCropBox().normalize(), annotPage.getRotate()%360, AnnotationGeometry.PAGE_DISPLAY_SCALE);
	    				// Sizes are divided by zoom so the popup keeps a fixed on-screen size. For
	    				// example, at zoom 2 an open popup is 80/2+16 = 56 high and 300/2+16 = 166
	    				// wide in scene units, while a closed one is 14/2+16 = 23 high.
	    				int annotHeight = popupAnnot.isOpen() ? 80 : 14;
	    				int yDim = (int)(annotHeight / scene.getZoomFactor() ) + 16;
	    				popupAnnot.setPreferredSize(new Dimension((int) (300 / scene.getZoomFactor()) + 16, yDim)); 
	    		    	// The popup is aligned with the bottom of its parent's scene rectangle,
	    		    	// raised by 9 screen pixels. It is then clamped to at least 0 and to at
	    		    	// least yMin.
	    		    	int yLoc = annotSceneRect.y + annotSceneRect.height - (int)(9/scene.getZoomFactor());
	    		    	yLoc = (0 < yLoc) ? yLoc : 0;
	    		    	yLoc = (yLoc < yMin) ? yMin : yLoc; // next popup is below last one
	    		    	int xLoc = pageSceneRect.x + pageSceneRect.width + 80;
	    		    	// When the popup would end below this page and a next page exists, it may
	    		    	// move right by half the width difference. For example, widths 600 and 800
	    		    	// give an extra 100. Taking the larger value means a narrower next page
	    		    	// never moves it left.
	    		    	if(pageSceneRect.height < yLoc + yDim && nextPageSceneRect != null) { // shift popups over to next page 
	    		    		int altXLoc = pageSceneRect.x + pageSceneRect.width + 80 + (nextPageSceneRect.width - pageSceneRect.width) / 2;
	    		    		xLoc = xLoc < altXLoc ? altXLoc : xLoc;
	    		    	}
	    		    	popupAnnot.setPreferredLocation(new Point(xLoc, yLoc));
	    		    	yMin = yLoc + yDim + 20; // next position is 20px below prev one.
	    			}
	    			// This rebases the floor into the next page's coordinates. For example, a
	    			// stack ending at yMin 850 on a page 800 high leaves 850 - 812 = 38 as the
	    			// next page's starting floor.
	    			yMin -= (pageSceneRect.height + 12); // page doc offset is 12 px
	    			if (yMin < 0) yMin = 0; 
	    		}
	    	}
	    	@Override
	    	public void sceneValidated() {}
	    		
	    }
	    // comparitors used to sort PopupAnnotations so stratification can only look at values one way.
	    final static PopupAnnotComparator 	popupAnnotComRot0  	= new PopupAnnotComparator(0);
	    final static PopupAnnotComparator 	popupAnnotComRot90 	= new PopupAnnotComparator(90);
	    final static PopupAnnotComparator 	popupAnnotComRot180	= new PopupAnnotComparator(180);
	    final static PopupAnnotComparator 	popupAnnotComRot270	= new PopupAnnotComparator(270);
	    /**
	     * Orders popup widgets by their parent annotation's rectangle, falling back to the popup's
	     * own annotation when it has no parent. Differences are truncated to int, so rectangles
	     * less than one unit apart compare as equal.
	     */
	    final static class PopupAnnotComparator implements Comparator<Widget> {
	    	int pageRot = 0;
	    	public PopupAnnotComparator (int newPageRot) {
	    		pageRot = newPageRot;
	    		// Normalizes any rotation into 0..359, so new PopupAnnotComparator(-90) behaves as
	    		// 270.
	    		pageRot %= 360; 
	    		pageRot = (pageRot < 0) ? pageRot + 360 : pageRot;
	    	}
	    	@Override public int compare(Widget w1, Widget w2) {
	    		assert w1 instanceof PopupAnnot && w2 instanceof PopupAnnot : "using Comparitor on wrong widgets"; 
	    		PDAnnotation p1 = ((PDPopupAnnotation)((PopupAnnot)w1).getNode().getAnnotation()).getParent();
	    		if (p1 == null) p1 = ((PopupAnnot)w1).getNode().getAnnotation();
	    		PDAnnotation p2 = ((PDPopupAnnotation)((PopupAnnot)w2).getNode().getAnnotation()).getParent();
	    		if (p2 == null) p2 = ((PopupAnnot)w2).getNode().getAnnotation();
	    		// Rotation 0 sorts by descending lower-left y, 90 by ascending upper-right x, 180
	    		// by ascending upper-right y, and any other value by descending upper-right x.
	    		if (pageRot == 0)   return (int)(p2.getRectangle().getLowerLeftY() - p1.getRectangle().getLowerLeftY());
	            if (pageRot == 90)  return (int)(p1.getRectangle().getUpperRightX() - p2.getRectangle().getUpperRightX());
	            if (pageRot == 180) return (int)(p1.getRectangle().getUpperRightY() - p2.getRectangle().getUpperRightY());
	            return (int)(p2.getRectangle().getUpperRightX() - p1.getRectangle().getUpperRightX());	    		
	    	}    	
	    }
		@Override
		public void pageSetToolActive(PageImage pageImage) {
			// The cursor and action setup below are skipped entirely in reader mode.
			if(ModuleLifecycle.isInReaderMode()) return; // can make delete tool active in reader mode - override with this.
			scene.getPageLayer(pageImage.getPageIndex());
			pageImage.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			if (pageImage.createActions(getName()).getActions().isEmpty()) {
 			}
		}
		@Override
		public void pageSetToolInactive(PageImage pageImage) {
		}
		@Override
		public boolean isAnnotationHandler(PDAnnotation pdAnnot) {
			// Claims only annotations whose /Subtype string equals "Popup".
			return pdAnnot.cosGetSubtype().stringValue().equals(annotSubtype);
		}
		/**
		 * Does nothing; popups are removed through removePopup.
		 */
		@Override public void delete () { // can not delete popups directly
		} 	

    /**
     * Accepts only widgets whose node holds a markup annotation, and returns null for anything
     * else. The page layer is looked up at the annotation page's node index plus one.
     */
    public static  PopupAnnot addPopup(AnnotationInterface ww) {
    	if(   ww instanceof Widget 
    			&& ww.getNode().getAnnotation() instanceof PDMarkupAnnotation){
	    	return addPopup((PDMarkupAnnotation) ww.getNode().getAnnotation(), 
	    			ww.getNode().getAnnotation().getPage(), ((PageScene)((Widget)ww).getScene()).getPageLayer(
	    					ww.getNode().getAnnotation().getPage().getNodeIndex()+1) , (PageScene)((Widget)ww).getScene());
    	}
    	return null;
    }
    /**
     * Asserts non-null parent, page and layer. The scene must also be non-null, because it is used
     * when the popup layer is missing and when adding the node.
     */
    public static  PopupAnnot addPopup(PDMarkupAnnotation parentAnnot, PDPage pdPage, LayerWidget pageLayer, PageScene scene) {
    	assert parentAnnot != null  && pdPage != null && pageLayer != null;
    	ZPopupLayer popupLayer = getZLayerPublic(pageLayer);
    	if (popupLayer == null) {
    		popupLayer = (ZPopupLayer) createZLayerPublic(scene);
    		ZLayerWidget.parentAddZLayerChild(pageLayer, (ZLayerWidget)popupLayer);
    	}
        PDPopupAnnotation popupAnnot = (PDPopupAnnotation)PDPopupAnnotation.META.createNew();
        // Sets the popup's /P entry to the page object before the popup is added to the page's
        // annotations.
        popupAnnot.cosGetDict().put(PDAnnotation.DK_P, pdPage.cosGetObject());
        // The popup rectangle starts as a copy of the parent's rectangle and is then resized to
        // 200 by 100, so the parent's own rectangle is left unchanged.
        CDSRectangle	popupRect = parentAnnot.getRectangle().copy();
        popupRect.setWidth(200);
        popupRect.setHeight(100);
        popupAnnot.setRectangle(popupRect);
        popupAnnot.setColor(parentAnnot.getColor());
        popupAnnot.basicSetFlags(AnnotationFlags.Bit_Print + AnnotationFlags.Bit_NoZoom + AnnotationFlags.Bit_NoRotate); // print, no zoom, no rotate
        popupAnnot.setOpen(true);
        // The link is set in both directions. findPopupWidget relies on the parent's getPopup to
        // identify which widget belongs to a markup annotation.
        popupAnnot.setParent(parentAnnot);
        parentAnnot.setPopup(popupAnnot);
		pdPage.addAnnotation(popupAnnot);
		// The cast assumes that the scene builds a PopupAnnot for a node holding a popup
		// annotation.
		PopupAnnot popupWidget = (PopupAnnot)scene.addNode(new BaseAnnotationNode(pdPage, popupAnnot));
		assert popupWidget != null : "null popupWidget";
		popupLayer.addChild(popupWidget);	
		popupWidget.setGrabFocus(true);
		// The new popup gets focus and becomes the scene's selected object, ready for input.
		DocToolGroup.sceneSetSelectedObject(scene, scene.findObject(popupWidget));
		return popupWidget;
    }
    
    /**
     * Removes the annotation from its page and the node from the scene. The widget's parent layer
     * is captured before the node is removed and is revalidated afterwards.
     */
    public static void removePopup(final PopupAnnot popupWidget) {
    	PDPopupAnnotation popupAnnot = (PDPopupAnnotation)popupWidget.getNode().getAnnotation();
    	assert popupAnnot.getPage() != null : "popupAnnot has no page ref";
    	popupAnnot.getPage().removeAnnotation(popupAnnot);
    	Widget parent =	popupWidget.getParentWidget();
    	((PageScene)popupWidget.getScene()).removeNode(popupWidget.getNode());
		parent.revalidate();
	}
    /**
     * Returns null when the page has no popup layer or the parent has no popup. Otherwise it
     * matches widgets by identity of the annotation object, not by equality.
     */
    public static  PopupAnnot findPopupWidget(PageScene scene, PDMarkupAnnotation parentAnnot) {
    	ZPopupLayer popupLayer = getZLayerPublic((LayerWidget)scene.getPageLayer(parentAnnot.getPage().getNodeIndex()+1));
    	PDPopupAnnotation popupAnnotation = (PDPopupAnnotation)parentAnnot.getPopup();
    	if(popupLayer == null || popupAnnotation == null) return null;
    	for(Widget ww : popupLayer.getChildren()) {
    		if(((PopupAnnot)ww).getNode().getAnnotation() == popupAnnotation) return (PopupAnnot)ww;
    	}
    	return null;
    }
 	// _____________ ZLayer methods
 	@Override
 	protected ZPopupLayer getZLayer(LayerWidget pageLayer) {
 		for(Widget ww: pageLayer.getChildren()) {
 			if (ww instanceof  ZPopupLayer) return (ZPopupLayer)ww;
 		}
 		return null;
 	}
    @Override
    protected ZPopupLayer createZLayer(PageScene scene) {
    	return new ZPopupLayer(scene);
	}
    /**
     * These static counterparts of the ZLayer overrides let the static addPopup and
     * findPopupWidget work without an instance.
     */
    public static ZPopupLayer createZLayerPublic(PageScene scene) {
    	return new ZPopupLayer(scene);
	}
    public static ZPopupLayer getZLayerPublic(LayerWidget pageLayer) {
 		for(Widget ww: pageLayer.getChildren()) {
 			if (ww instanceof  ZPopupLayer) return (ZPopupLayer)ww;
 		}
 		return null;
 	}
}
