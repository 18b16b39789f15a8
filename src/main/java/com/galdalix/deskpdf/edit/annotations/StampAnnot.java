/*
 * Displays a PDF stamp annotation as a scene widget by drawing the annotation's appearance form
 * into an ARGB image, which is cached until a resize or a listed property change clears it. The
 * constructor registers a property sheet on the annotation node, undo support, a property listener
 * and a popup menu, then places the widget from the node's geometry. getCursorAt swaps between the
 * shared move and resize actions depending on where the pointer is. The resize strategy keeps the
 * aspect ratio on edge handles. Quick stamps from the Insert Signature menu or dialog either
 * replace an existing widget's image or first create a new stamp through the stamp tool.
 */
package com.galdalix.deskpdf.edit.annotations;

import com.galdalix.deskpdf.edit.DocToolGroup;
import com.galdalix.deskpdf.edit.PDFDataObject;
import com.galdalix.deskpdf.edit.PageImage;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.ZStampLayer;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.edit.nodes.PageNode;
import com.galdalix.deskpdf.edit.properties.FileButton;
import com.galdalix.deskpdf.edit.properties.QuickPropertyDescriptor;
import com.galdalix.deskpdf.edit.tools_Popup;
import com.galdalix.deskpdf.edit.tools_Stamp;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.cwt.awt.environment.CwtAwtGraphicsContext;
import de.intarsys.cwt.environment.IGraphicsContext;
import de.intarsys.pdf.cds.CDSRectangle;
import de.intarsys.pdf.pd.PDGaldalixAppearanceTools;
import de.intarsys.pdf.pd.PDForm;
import de.intarsys.pdf.pd.PDMarkupAnnotation;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDStampAnnotation;
import de.intarsys.pdf.platform.cwt.rendering.CSPlatformRenderer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import org.netbeans.api.visual.action.ActionFactory;
import org.netbeans.api.visual.action.PopupMenuProvider;
import org.netbeans.api.visual.action.ResizeProvider;
import org.netbeans.api.visual.action.ResizeStrategy;
import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.model.ObjectState;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.api.visual.widget.Widget;
import org.openide.nodes.Node;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.windows.WindowManager;

/**
 * This class manages an image stamp annotation in the scene.
 * <p>
 * The navigation goes like this:<br>
 * Page image (PageImage) &uarr; Page Scene (PageScene) &uarr; BaseWidget
 * (BaseWidget) &rarr; Stamp (StampAnnot) &rarr; Popup (PopupAnnot)
 */
public final class StampAnnot extends BaseWidget implements AnnotationInterface {
    private static final Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    private static final AffineTransform IDENTITY = new AffineTransform();
    private static final String toolName = tools_Stamp.getInstance().getName();
    private static final String annotSubtype = tools_Stamp.getInstance().getAnnotSubtype();
    /**
     * One resize action instance is shared by every stamp widget; it pairs the aspect-ratio
     * strategy below with the shared multi-widget resize provider.
     */
    private static final WidgetAction RESIZE_ACTION = ActionFactory.createResizeAction(
	    new MyResizeStrategy(), new AnnotationGeometry.MultiResizeProvider());
    private BaseAnnotationNode node;
    private PDStampAnnotation annot;

    /**
     * Rendered appearance reused by paintWidget; null means the next paint renders it again, and
     * clearCachedImage is the way to force that.
     */
    private BufferedImage cachedImage;

    private boolean isSelected = false;
    
    /**
     * Filled lazily by getPopupWidget; null can mean either not looked up yet or no popup exists.
     */
    private PopupAnnot popupWidget = null;

    public StampAnnot(Scene scene, final BaseAnnotationNode node) {
	super("Stamp", scene);

	this.node = node;
	// The cast requires the node to carry a PDStampAnnotation, and the assertion checks that its
	// subtype equals the stamp tool's subtype.
	this.annot = (PDStampAnnotation) node.getAnnotation();
	assert annot.cosGetSubtype().stringValue()
		.equals(annotSubtype) : "input node match annotation";
	node.setDisplayName("Image Annotation");
	node.setShortDescription("Use stamp annotations to place an image on a page.");
	Sheet.Set set = Sheet.createPropertiesSet();
	set.setName("stamp");
	set.setDisplayName("Image Properties");
	Node.Property prop = null;
	try {
	    // The path property is also kept as propPath so the quick-property descriptor added below
	    // can reuse it.
	    Node.Property propPath = prop = new PropertySupport.Reflection(node, 
		File.class, "getImagePath", "setImagePath");
	    prop.setName("path");
	    prop.setDisplayName("Image File");
	    prop.setShortDescription("The image file for this stamp.");
	    // Uses the same image filter that the double-click file chooser uses.
	    prop.setValue("filter", FileButton.IMAGE_FILE_FILTER);
	    set.put(prop);

	    prop = new PropertySupport.Reflection(node, Color.class, "getColor", 
		    "setColor");
	    prop.setName("clr");
	    prop.setDisplayName("Border Color");
	    prop.setShortDescription("The color used to draw "
		    + "the popup border.");
	    set.put(prop);

	    prop = new PropertySupport.Reflection(node, Integer.class,
		    "getColorIndex", "setColorIndex");
	    prop.setName("clrndx");
	    prop.setDisplayName("Color Name");
	    prop.setShortDescription("The popup border color.");
	    // The two arrays are paired by position, so each integer index shows under the name at the
	    // same position.
	    prop.setValue("intValues", BaseAnnotationNode.colorArray2Indices);
	    prop.setValue("stringKeys", BaseAnnotationNode.colorArray2Names);
	    set.put(prop);

	    // General properties
	    prop = new PropertySupport.Reflection(node, String.class,
		    "getContents", "setContents");
	    prop.setName("cntnts");
	    prop.setDisplayName("Comments");
	    prop.setShortDescription("Comments related to this annotation.");
	    set.put(prop);
	    
	    getQuickPropertyDescriptors().add(new QuickPropertyDescriptor(QuickPropertyDescriptor.Type.File,
		    "Image", propPath));
	    
	} catch (Exception xx) {
	    System.out.println("EXCEPTION trying to build property sheet: "
		    + xx.getMessage());
	}
	node.addPropertySheetSet(set);
	
	// Add UNDO/REDO support
	NodeUndoHelper.addUndoSupport((PageScene) scene, this);

	// Refresh the popup and the rendered image on property changes.
	node.addPropertyChangeListener(new PropertyChangeListener() {
	    @Override
	    public void propertyChange(PropertyChangeEvent evt) {
		// Only these property names trigger a refresh; resizingFinishedPostProcess drops the
		// cached image, so a new path or colour shows on the next paint.
		if (evt.getPropertyName().equals("path")
			|| evt.getPropertyName().equals("brdrwdth")
			|| evt.getPropertyName().equals("clr")
			|| evt.getPropertyName().equals("cntnts")
			|| evt.getPropertyName().equals("txt")) {
		    if (StampAnnot.this.getPopupWidget() != null) {
			StampAnnot.this.getPopupWidget().update();
		    }
		    StampAnnot.this.resizingFinishedPostProcess();
		}
	    }
	});
	
	// Add local event listeners.
	getActions().addAction(ActionFactory.createPopupMenuAction(new MyPopupMenuProvider()));
	    
	// Geometry is applied before the border is set, so the border methods work on the final
	// bounds.
	AnnotationGeometry.widgetSetGeometry(this, node);
	setOpaque(false);
	// The selectAction field is already initialised here, because instance field initialisers run
	// after super() and before the constructor body.
	setEditable();
	setUnSelected();
    }

    /**
     * Two pixels past the bottom-right corner; bounds (10, 20, 100, 50) give the point (112, 72).
     */
    public Point getAnchorPoint() {
	Rectangle bounds = AnnotationGeometry.widgetGetBounds(this);
	return new Point(bounds.x + bounds.width + 2, bounds.y + bounds.height
		+ 2);
    }

    @Override
    public Class getLayerWidgetClass() {
	return ZStampLayer.class;
    }

    /**
     * Only a found popup is cached, so a null result is looked up again on the next call.
     */
    private PopupAnnot getPopupWidget() {
	if (popupWidget == null) {
	    popupWidget = tools_Popup.findPopupWidget((PageScene)getScene(), annot);
	}
	return popupWidget;
    }

    @Override
    public PopupAnnot addPopup() {
	getPopupWidget();
	if (popupWidget == null) {
	    popupWidget = tools_Popup.addPopup(this);
	}
	return popupWidget;
    }

    @Override
    public void removePopup() {
	getPopupWidget();
	if (popupWidget != null) {
	    tools_Popup.removePopup(popupWidget);
	    annot.cosRemoveField(PDMarkupAnnotation.DK_Popup);
	    popupWidget = null;
	}
    }

    /**
     * If in the stamps tool, open the image selector dialog;
     * otherwise, open the quickstamp selection dialog.
     */
    @Override
    public void onDoubleClick() {
	// Identity check against the stamp tool singleton.
	if (DocToolGroup.getActiveTool() == tools_Stamp.getInstance()) {
	    // Open file chooser
	    JFileChooser chooser = FileButton.CHOOSER;
	    chooser.setFileFilter(FileButton.IMAGE_FILE_FILTER);
	    chooser.setDialogTitle("Select Image File");
	    chooser.setMultiSelectionEnabled(false);
	    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    if (chooser.showOpenDialog(WindowManager.getDefault().getMainWindow())
		    == JFileChooser.APPROVE_OPTION) {
		// The cache is cleared before the path changes so the new image is rendered on the next
		// paint.
		clearCachedImage();
		getNode().setImagePath(chooser.getSelectedFile());
	    }
	} else {
	    // No point is passed because an existing widget is being retargeted.
	    onSelectQuickStamp(this, getPageScene(), null);
	}
    }

    /**
     * Converts the normalized annotation rectangle into scene pixels using the page crop box, its
     * rotation and the display scale.
     */
    Point getSceneLocation() {
	CDSRectangle cropBox = annot.getPage().getCropBox();
	int rotate = annot.getPage().getRotate();
	Rectangle sceneRect = AnnotationGeometry.userXformToSceneRectangle(annot.getNormalizedRectangle(),
		cropBox, rotate, AnnotationGeometry.PAGE_DISPLAY_SCALE);
	return sceneRect.getLocation();
    }

    /**
     * Render the stamp image.
     */
    @Override
    public void paintWidget() {
	super.paintWidget();
	PageNode pageNode = getPageScene()
		.getPageImage(getPageScene().getCurrentPage()).getPageNode();
	// Nothing is drawn while the page node or the annotation's page is missing.
	if (pageNode == null) {
	    return;
	}
	PDPage page = annot.getPage();
	if (page == null) {
	    return;
	}
	Rectangle bounds = getBounds();
	// The cache is drawn with the identity transform at the widget's local origin.
	if (cachedImage != null) {
	    getGraphics().drawRenderedImage(cachedImage, IDENTITY);
	    return;
	}
	// No cached image is available: Create one and paint the page.
	float pageScale = pageNode.getPageImageScale();
	// With bounds x = -4 and width 108 the image is 100 wide, that is, the bounds less the offset
	// on both sides.
	int imageWidth = bounds.width + 2 * bounds.x;
	int imageHeight = bounds.height + 2 * bounds.y;
	cachedImage = null;
	// A size of zero or less leaves cachedImage null, so rendering is tried again on the next
	// paint.
	if (imageWidth > 0 && imageHeight > 0) {
	    cachedImage = new BufferedImage(imageWidth,
		    imageHeight, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D gr = cachedImage.createGraphics();
	    // Clear to transparent
	    gr.setColor(new Color(255, 255, 255, 0));
	    gr.fillRect(0, 0, cachedImage.getWidth(), cachedImage.getHeight());
	    PDFDataObject.prepareRenderQuality(gr);

	    // Render the appearance form
	    int rotate = page.getRotate() % 360;
	    // The page transform is set first, so the translate and scale below work in page user
	    // space.
	    PDFDataObject.renderPageAwtXform(gr, page, pageScale, rotate);
	    CDSRectangle annotRect = annot.getNormalizedRectangle();
	    PDForm form = PDGaldalixAppearanceTools.annotGetMakeAnnotAppearance(annot);
	    // From here on cachedImage already holds a blank transparent image, so returning early
	    // leaves that blank image cached and drawn until it is cleared.
	    if (form == null) {
		gr.dispose();
		return;
	    }
	    CDSRectangle formBoundingBox = form.getBoundingBox();
	    if (0.1 >= formBoundingBox.getWidth()
		    || 0.1 >= formBoundingBox.getHeight()) {
		gr.dispose();
		return;
	    }
	    // Annotation requires transformation of form to fit annot rect
	    float scaleX = (annotRect.getWidth() / formBoundingBox.getWidth());
	    float scaleY = (annotRect.getHeight() / formBoundingBox
		    .getHeight());
	    // Each branch moves the form box's lower-left corner to the origin and, on axes the
	    // rotation flips, adds the crop-box size minus the annotation size; at rotation 0 with
	    // scaleY 2, box y 0, crop height 792 and annotation height 100, y becomes 692.
	    AffineTransform gt = gr.getTransform();
	    // Rotate page, coordinate system with (0, 0) at lower-left to (0,
	    // 0) at lower-right
	    if (rotate == 0) {
		   gt.translate(
			   (-scaleX * formBoundingBox.getLowerLeftX()),
			   -scaleY * formBoundingBox.getLowerLeftY()
				      + page.getCropBox().getHeight()
				      - annotRect.getHeight());
	    } else if (rotate == 90 || rotate == -270) {
					  gt.translate(
						  (-scaleX * formBoundingBox
							  .getLowerLeftX()),
	                                          -scaleY * formBoundingBox
							  .getLowerLeftY());
	    } else if (rotate == 180 || rotate == -180) {
		gt.translate(
			(-scaleX * formBoundingBox.getLowerLeftX()
				+ page.getCropBox().getWidth()
				- annotRect.getWidth()),
			-scaleY * formBoundingBox.getLowerLeftY());
	    } else { // 270
		gt.translate(
			(-scaleX * formBoundingBox.getLowerLeftX()
				+ page.getCropBox().getWidth()
				- annotRect.getWidth()),
	                -scaleY * formBoundingBox.getLowerLeftY()
				+ page.getCropBox().getHeight()
				- annotRect.getHeight());
	    }
            // The scale comes after the translate, so the offsets above are not scaled.
            gt.scale(scaleX, scaleY);
	    gr.setTransform(gt);
	    // Render the form
	    try {
		IGraphicsContext cwtgc = new CwtAwtGraphicsContext(gr);
		CSPlatformRenderer renderer = new CSPlatformRenderer(null, cwtgc);
		renderer.process(form.getContentStream(), form.getResources());
		gr.dispose();
		// The widget draws the image only when rendering succeeds; after a failure the partly
		// rendered image stays cached.
		getGraphics().drawRenderedImage(cachedImage, IDENTITY);
	    } catch (Throwable xx) {
		System.out.println("EXCEPTION: trying to interpret annot form: "
			+ xx.getMessage());
		xx.printStackTrace();
	    }
	    gr.dispose();
	}
    }

    /**
     * Non-null exactly while the shared move action is installed on this widget.
     */
    WidgetAction moveAction = null;

    public void enableMoveAction() {
	// The guard keeps the action from being added twice.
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
	// The guard keeps the action from being added twice.
	if (resizeAction == null) {
	    resizeAction = RESIZE_ACTION;
	    getActions().addAction(resizeAction);
	}
    }

    public void disableResizeAction() {
	if (resizeAction != null) {
	    getActions().removeAction(resizeAction);
	    resizeAction = null;
	}
    }

    /**
     * In editable mode, points within width or height minus twice the left inset get the move
     * cursor; with width 108 and inset 4, x up to 100 moves. Other points get a resize cursor, and
     * any point that yields the default cursor falls back to move. The matching action is
     * installed and the other removed. When the widget is not editable, null is returned and both
     * actions are removed.
     */
    protected Cursor getCursorAt(Point localLocation) {
	Cursor result = null;
	if (isEditable()) {
	    result = Cursor.getDefaultCursor();
	    Rectangle bounds = getBounds();
	    if (0 <= localLocation.x
		    && 0 <= localLocation.y
		    && localLocation.x <= bounds.width
			    - getBorder().getInsets().left * 2
		    && localLocation.y <= bounds.height
			    - getBorder().getInsets().left * 2) {
		result = MOVE_CURSOR;
		disableResizeAction();
		enableMoveAction();
	    } else {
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

    // Used to turn select action on/off.
    private WidgetAction selectAction = ((PageScene) getScene()).selectAction;
    
    // Set the widget state to inactive.
    @Override
    public void setInteractive() {
	// Non-editable widgets lose the select action and get the inactive border.
	setEditable(false);
	setWidgetBorder(this, AnnotationGeometry.createResizeBorderInactive(this));
	getActions().removeAction(selectAction);
	revalidate();
    }

    // Set the widget state to editable.
    @Override
    public void setEditable() {
	setEditable(true);
	// The select action is added only if the editable flag actually took effect.
	if (isEditable()) {
	    setWidgetBorder(this, AnnotationGeometry.createResizeBorderEditable(this));
	    getActions().addAction(selectAction);
	}
	revalidate();
    }

    @Override
    public BaseAnnotationNode getNode() {
	return node;
    }

    @Override
    public boolean isSelected() {
	return isSelected;
    }

    @Override
    public void setSelected() {
	isSelected = true;
	setWidgetBorder(this, AnnotationGeometry.createResizeBorderActive(this));
	revalidate();
	// Make sure the correct tool is selected.
	if (DocToolGroup.getActiveTool() != null
		&& !DocToolGroup.getActiveTool().getAnnotSubtype()
		.equals(annotSubtype)) {
	    DocToolGroup.getDefault().setActiveTool(null);
	}
    }

    @Override
    public void setUnSelected() {
	isSelected = false;
	if (isEditable()) {
	    setWidgetBorder(this, AnnotationGeometry.createResizeBorderEditable(this));
	} else {
	    setWidgetBorder(this, AnnotationGeometry.createResizeBorderInactive(this));
	}
	revalidate();
    }

    /**
     * <p>Inserts a preselected quickstamp at the specified location
     * within the specified page scene.</p>
     * <p>If annot is defined, modify its image and return without
     * modifying the page scene.</p>
     */
    static void onInsertQuickStamp(StampAnnot annot, QuickStamp q, PageScene scene, Point p) {
	if (annot == null) {
	    assert scene != null : "Page Scene is null!";
	    int curPage = scene.getCurrentPage();
	    if (curPage < 0) {
		return;
	    }
	    PageImage pageImage = scene.getPageImage(curPage);
	    if (pageImage == null) {
		return;
	    }
	    tools_Stamp stampTool = tools_Stamp.getInstance();
	    stampTool.setActive(true, scene.getTopComponent());
	    tools_Stamp.DrawRectMakeStamp drawRectAction = stampTool.createDrawRectAction(pageImage);
	    drawRectAction.performSelection(new Rectangle(p));

	    // The instance returned above should match
	    // the one inserted into the scene.
	    // If not, the scene widget will not be selected in the following step.
	    Set set = scene.getSelectedObjects();
	    if (!set.isEmpty()) {
		Object o = set.iterator().next();
		o = scene.findWidget(o);
		if (o instanceof StampAnnot) {
		    annot = (StampAnnot) o;
		}
	    }
	}
	if (annot != null) annot.onInsertQuickStamp(q);
    }

    private class MyPopupMenuProvider implements PopupMenuProvider {
	@Override
	public final JPopupMenu getPopupMenu(Widget widget, Point localLocation) {
	    // The current image path decides whether the Save as Signature item is offered.
	    File current = getNode().getImagePath();
	    JPopupMenu normal = new AnnotationGeometry.MultiPopupMenuProvider().getPopupMenu(widget, localLocation);
	    JPopupMenu result = new JPopupMenu();

	    // As the first item, show the open image dialog.
	    JMenuItem item = new JMenuItem("Select Image File...");
	    item.addActionListener(new ActionListener() {
		@Override
		public final void actionPerformed(ActionEvent e) {
		    onDoubleClick();
		}
	    });
	    result.add(item);

	    // That item appears only when an image is set that is not already a quick stamp.
	    if (current != null && !QuickStamp.isQuickstamp(current)) {
		// Save as signature item
		item = new JMenuItem("Save as Signature...");
		item.addActionListener(new ActionListener() {
		    @Override
		    public final void actionPerformed(ActionEvent e) {
			onSaveQuickStamp();
		    }
		});
		result.add(item);
	    }
	    JMenuItem qs = getQuickStampsMenuItem(StampAnnot.this, null, null);
	    if (qs != null) {
		result.add(qs);
	    }
	    // Append the rest of the default popup
	    result.addSeparator();
	    // Items from the default popup are appended after the separator.
	    for (MenuElement element : normal.getSubElements()) {
		result.add((JMenuItem) element.getComponent());
	    }
	    
	    return result;
	}
    }

    // Constrain aspect ratio while resizing
    private static class MyResizeStrategy implements ResizeStrategy {

	@Override
	public final Rectangle boundsSuggested(Widget widget,
		Rectangle originalBounds, 
		Rectangle suggestedBounds,
		ResizeProvider.ControlPoint controlPoint) {
	    // Top and bottom handles derive the width from the new height: 200x100 dragged to height
	    // 150 becomes width 300. Side handles derive the height the same way, and corner handles
	    // pass through unchanged.
	    switch (controlPoint) {
	    case TOP_CENTER:
	    case BOTTOM_CENTER: {
		float w = suggestedBounds.height;
		w /= (float) originalBounds.height;
		w *= (float) originalBounds.width;
		suggestedBounds.width = (int) w;
		break;
	    }
	    case CENTER_LEFT:
	    case CENTER_RIGHT: {
		float h = suggestedBounds.width;
		h /= (float) originalBounds.width;
		h *= (float) originalBounds.height;
		suggestedBounds.height = (int) h;
		break;
	    }
	    default:
		break;
	    }
	    return suggestedBounds;
	}
    }

    /**
     * flush frees the image's resources; the null makes the next paint render again.
     */
    private void clearCachedImage() {
	if (cachedImage != null) {
	    cachedImage.flush();
	    cachedImage = null;
	}
    }
    
    /**
     * Keeps the width and fits the height to the image: a 200x100 widget with a 400x300 image gets
     * a height of 0.5 * 300 = 150. If the image can't be read, the exception is ignored and the
     * bounds stay the same. A null decrypted path changes nothing.
     */
    private void onInsertQuickStamp(QuickStamp q) {
	File path = q.getDecryptedPath();
	if (path == null) {
	    return;
	}
	clearCachedImage();
	this.getNode().setImagePath(path);
	// Preserve the width and vary the height to maintain aspect ratio
	Point loc = getLocation();
	Rectangle b = getBounds();
	int w = 0; int h = 0;
	BufferedImage icnst = null;
	try {
	    icnst = ImageIO.read(path);
	} catch (Exception xx) {
	}
	w = b.width;
	h = b.height;
	if (icnst != null) {
	    float a1 = (float) icnst.getWidth() / (float) icnst.getHeight();
	    float a2 = (float) b.width / (float) b.height;
	    if (a1 != a2) {
		w = b.width;
		a2 = (float) b.width / (float) icnst.getWidth();
		h = (int) (a2 * (float) icnst.getHeight());
	    }
	}
	resolveBounds(loc, new Rectangle(b.x, b.y, w, h));
	// Finishing the resize through the provider commits the new bounds the same way a drag would.
	new AnnotationGeometry.MultiResizeProvider().resizingFinished(this);
    }

    private void onSaveQuickStamp() {
	// Needs a non-null image path; the popup offers this item only in that case.
	SaveQuickStampDialog dlg = new SaveQuickStampDialog(
				getNode().getImagePath().getAbsolutePath(),
				getPreferredSize());
	dlg.setVisible(true);
    }

    private static void onSelectQuickStamp(StampAnnot annot, PageScene scene, Point point) {
	SelectQuickStampDialog dlg = new SelectQuickStampDialog(annot, scene, point);
	dlg.setVisible(true);
    }
    
    /**
     * Always returns a submenu with Select... first; the separator and one item per quick stamp
     * follow only when stamps exist. Each item passes annot, scene and p on to onInsertQuickStamp,
     * so the popup's call with a widget and null scene and point retargets that widget.
     */
    public static JMenu getQuickStampsMenuItem(final StampAnnot annot,
	    final PageScene scene, final Point p) {
	QuickStamps stamps = new QuickStamps();
	JMenu submenu = new JMenu("Insert Signature");
	JMenuItem item = new JMenuItem("Select...");
	item.addActionListener(new ActionListener() {
	    @Override
	    public final void actionPerformed(ActionEvent e) {
		onSelectQuickStamp(annot, scene, p);
	    }
	});
	submenu.add(item);
	for (int i = 0; i < stamps.size(); ++i) {
	    if (i == 0) {
		submenu.addSeparator();
	    }
	    final QuickStamp q = stamps.get(i);
	    item = new JMenuItem(q.getName());
	    submenu.add(item);
	    item.addActionListener(new ActionListener() {
		@Override
		public final void actionPerformed(ActionEvent e) {
		    onInsertQuickStamp(annot, q, scene, p);
		}
	    });
	}
	return submenu;
    }
    
    @Override
    protected final void notifyStateChanged(ObjectState oldState, ObjectState newState) {
	super.notifyStateChanged(oldState, newState);

	// Borders and selection state are updated only when the selected flag actually changes.
	if ((newState.isSelected() != oldState.isSelected())) {
	    if (newState.isSelected()) {
		setSelected();
	    } else {
		setUnSelected();
	    }
	    getScene().validate();
	}
    }

    @Override
    public void movementStartedPostProcess() {
	// No action to perform - NOP
    }

    @Override
    public void movementFinishedPostProcess() {
	revalidate();
	getScene().validate();
    }

    @Override
    public void resizingFinishedPostProcess() {
	// A new size needs a new rendering, so the cache is dropped; the property listener reuses this
	// method for the same reason.
	clearCachedImage();
	revalidate();
	getScene().validate();
    }
    
    // Clear resources.
    @Override
    protected void finalize() throws Throwable {
	// Drops the node and annotation references and flushes the cached image.
	super.finalize();
	node = null;
	annot = null;
	clearCachedImage();
    }
}
