/*
 * Rectangle tool for PDF Link annotations. When active, a page gets a rectangular-select action
 * whose green dashed widget shows the dragged area. The finished rectangle becomes a Link
 * annotation with zero border width, which is added to the page, registered through
 * NodeUndoHelper, placed in the page's ZLinkLayer and selected. Activating the tool switches the
 * page's existing link widgets to editable, and deactivating switches them back to interactive.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;
import com.galdalix.deskpdf.edit.annotations.AnnotationGeometry;
import com.galdalix.deskpdf.edit.annotations.LinkAnnot;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDGaldalixAppearanceTools;
import de.intarsys.pdf.pd.PDLinkAnnotation;
import de.intarsys.pdf.pd.PDPage;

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

public final class tools_Link extends DocToolGroup.Tool implements DocToolGroup.DeleteProvider {

	private tools_Link() {
	}
	
	static private tools_Link instance = null;
	
	/**
	 * Created on the first getInstance call, which has no synchronization.
	 */
	static public tools_Link getInstance() {
		if (instance == null) {
			instance = new tools_Link();
		}
		return instance;
	}
	
	static private final String name = "Link";
	@Override
	public String getName() {
		return name;
	}
	
	static private final String label = "Link Tool";
	@Override
	public String getLabel() {
		return label;
	}
	
	static private final String annotSubtype = "Link";
	@Override
	public String getAnnotSubtype() {
		return annotSubtype;
	}
	
	private ImageIcon icon24 = null;
	@Override
	public Icon getIcon24() {
		if (icon24 == null) {
			icon24 = new ImageIcon(this.getClass().getResource("/resources/link_icon24.png"));
		}
		return icon24;
	}
	
	private ImageIcon icon16 = null;
	@Override
	public Icon getIcon16() {
		if (icon16 == null) {
			icon16 = new ImageIcon(this.getClass().getResource("/resources/link_icon.png"));
		}
		return icon16;
	}

	@Override
	public void pageSetToolActive(PageImage pageImage) {

		LayerWidget pageLayer = scene.getPageLayer(pageImage.getPageIndex());
		
		pageImage.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		
		// The select action is added only while the tool's action chain is empty, so reactivation
		// does not stack actions.
		if (pageImage.createActions(getName()).getActions().isEmpty()) {
			WidgetAction drawRectAction = ActionFactory.createRectangularSelectAction(new DrawRectDecorator(scene), pageLayer, new DrawRectMakeLink(dec.getDataObject(), scene, pageImage.getPageIndex()));
			pageImage.getActions(getName()).addAction(drawRectAction);
		}

		// Each child of the link layer is cast to LinkAnnot, so that layer must hold only
		// LinkAnnot widgets.
		ZLinkLayer linkLayer = getZLayer(pageLayer);
		if (linkLayer != null) {
			for (Widget ww : linkLayer.getChildren()) {
				((LinkAnnot)ww).setEditable();
			}
		}
	}

	@Override
	public void pageSetToolInactive(PageImage pageImage) {
		LayerWidget pageLayer = scene.getPageLayer(pageImage.getPageIndex());
	
		ZLinkLayer linkLayer = getZLayer(pageLayer);
		if (linkLayer != null) {
			for (Widget ww : linkLayer.getChildren()) {
				((LinkAnnot)ww).setInteractive();
			}
		}
	}

	@Override
	public boolean isAnnotationHandler(PDAnnotation pdAnnot) {
		return pdAnnot.cosGetSubtype().stringValue().equals(annotSubtype );
	}
	
	/**
	 * Hands the select action the same dashed-border widget on every call, created once with the
	 * decorator.
	 */
	class DrawRectDecorator implements RectangularSelectDecorator {

		private Scene scene;
		public Widget widget;
		
		public DrawRectDecorator(Scene scene) {
			this.scene = scene;
			widget = new Widget(scene);
			BaseWidget.setWidgetBorder(widget, BorderFactory.createDashedBorder(Color.GREEN, 2, 2, true));
			widget.revalidate();
		}

		@Override
		public Widget createSelectionWidget() {
			return widget;
		}
	}

	public final class DrawRectMakeLink implements RectangularSelectProvider {

		private PDFDataObject pdfData;
		private PageScene scene;
		private int pageNumber;

		public DrawRectMakeLink(PDFDataObject pdfData, PageScene scene, int pageNumber) {
			this.pdfData = pdfData;
			this.scene = scene;
			this.pageNumber = pageNumber;
		}

		@Override
		public void performSelection(Rectangle selection) {
	        // The selection is cleared even in reader mode, where no link is created.
	        DocToolGroup.getDefault().clearSelection();
			if (ModuleLifecycle.isInReaderMode()) {
				return;
			}
	        final int w = selection.width;
	        final int h = selection.height;
	        // A drag up or to the left gives a negative size, which is flipped, e.g.
	        // (200,100,-60,30) becomes (140,100,60,30).
	        final Rectangle rect = new Rectangle(w >= 0 ? 0 : w, h >= 0 ? 0 : h, w >= 0 ? w : -w, h >= 0 ? h : -h);
	        rect.translate(selection.x, selection.y);
	        
	        // Both sides must exceed 10 pixels and at least one must exceed 50, so 60x30 is
	        // accepted but 40x40 is ignored.
	        if ((10 < rect.width) && (10 < rect.height) && ((50 < rect.width) || (50 < rect.height))) {
	        	LayerWidget pageLayer = scene.getPageLayer(pageNumber);
	        	ZLinkLayer linkLayer = getZLayer(pageLayer);
	        	
	        	if (linkLayer == null) {
	        		linkLayer = createZLayer(scene);
		        	ZLayerWidget.parentAddZLayerChild(pageLayer, linkLayer);
	        	}

	        	final PDPage pdPage = pdfData.getPage(pageNumber).getPage();
	        	PDLinkAnnotation pdAnnot = (PDLinkAnnotation) de.intarsys.pdf.pd.PDLinkAnnotation.META.createNew();
	        	// The rectangle is in scene coordinates; it is made page-local and then mapped to
	        	// PDF user space.
	        	final CDSRectangle userRect = AnnotationGeometry.sceneXformToUserRectangle(scene.getPageImage(pageNumber).convertSceneToLocal(rect), pdPage.getCropBox(), pdPage.getRotate(), AnnotationGeometry.PAGE_DISPLAY_SCALE);
	        	pdAnnot.setRectangle(userRect);
	        	pdAnnot.cosGetDict().put(PDAnnotation.DK_P, pdPage.cosGetObject());
				pdPage.addAnnotation(pdAnnot);
				
				// A zero border width keeps the link from drawing a border.
				PDGaldalixAppearanceTools.annotSetBorderWidth(pdAnnot, 0.0f);
				
				Widget annotWidget = NodeUndoHelper.add(scene, pdfData, pageNumber, pdPage, pdAnnot);
				assert (annotWidget != null) : " null annotWidget";
				((LinkAnnot)annotWidget).setEditable();
				linkLayer.addChild(annotWidget);

				scene.validate();
				
				DocToolGroup.sceneSetSelectedObject(scene, scene.findObject(annotWidget));
			}
		}
	}


	// DeleteProvider
	@Override
	public void delete() {
	}

	/**
	 * Returns the first ZLinkLayer child of the page layer, or null when none has been created
	 * yet.
	 */
	@Override
	protected ZLinkLayer getZLayer(LayerWidget pageLayer) {
		for (Widget ww : pageLayer.getChildren()) {
			if (ww instanceof ZLinkLayer) {
				return (ZLinkLayer) ww;
			}
		}
		return null;
	}

	@Override
	protected ZLinkLayer createZLayer(PageScene scene) {
		return new ZLinkLayer(scene);
	}
}
