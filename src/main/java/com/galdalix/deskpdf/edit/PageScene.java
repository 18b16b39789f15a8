package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;
import com.galdalix.deskpdf.edit.annotations.CheckBoxAnnot;
import com.galdalix.deskpdf.edit.annotations.ComboBoxAnnot;
import com.galdalix.deskpdf.edit.annotations.FreeTextNewAnnot;
import com.galdalix.deskpdf.edit.annotations.HighlightAnnot;
import com.galdalix.deskpdf.edit.annotations.IGroupedWidget;
import com.galdalix.deskpdf.edit.annotations.InkAnnot;
import com.galdalix.deskpdf.edit.annotations.LinkAnnot;
import com.galdalix.deskpdf.edit.annotations.ListBoxAnnot;
import com.galdalix.deskpdf.edit.annotations.OvalAnnot;
import com.galdalix.deskpdf.edit.annotations.PopupAnnot;
import com.galdalix.deskpdf.edit.annotations.RadioButtonAnnot;
import com.galdalix.deskpdf.edit.annotations.RectangleAnnot;
import com.galdalix.deskpdf.edit.annotations.SignatureAnnot;
import com.galdalix.deskpdf.edit.annotations.StampAnnot;
import com.galdalix.deskpdf.edit.annotations.SubmitButtonAnnot;
import com.galdalix.deskpdf.edit.annotations.TextAnnot;
import com.galdalix.deskpdf.edit.annotations.TextAreaAnnot;
import com.galdalix.deskpdf.edit.annotations.TextFieldAnnot;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.edit.nodes.PageNode;
import com.galdalix.deskpdf.edit.properties.QuickPropertiesDialog;
import com.galdalix.deskpdf.undo.IUndoRedoManagerManager;

import de.intarsys.pdf.pd.PDAFButtonField;
import de.intarsys.pdf.pd.PDAFChoiceField;
import de.intarsys.pdf.pd.PDAFTextField;
import de.intarsys.pdf.pd.PDAcroFormField;
import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDWidgetAnnotation;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.netbeans.api.visual.action.WidgetAction;
import org.netbeans.api.visual.graph.GraphScene;
import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Node;
import org.openide.windows.WindowManager;

/**
 * The scene showing one document: one PageLayer holding one PageImage per page (1-based),
 * stacked vertically 12 units apart. Annotation nodes are attached by the tools; this scene only
 * builds the widget for a node and leaves adding it to a layer to the caller.
 */
public final class PageScene extends GraphScene<AbstractNode, Object> {

    public static enum ViewMode {
        FIT_PAGE, FIT_WIDTH, NONE
    }

    /** Gap between two pages, in scene units. */
    private static final int PAGE_GAP = 12;
    private static final double MIN_ZOOM = 0.05;
    private static final double MAX_ZOOM = 8.0;
    private static final double ZOOM_STEP = 0.1;

    /** Pages whose image is rendered or being rendered, in activation order. */
    public Collection<PageImage> activatedPages = new LinkedHashSet<PageImage>();
    /** Form-field widgets by their PDF widget annotation, for grouped buttons. */
    public Map<PDWidgetAnnotation, IGroupedWidget> m_annotWidgetMap = new HashMap<PDWidgetAnnotation, IGroupedWidget>();
    /** Selects the object tied to a widget; annotation widgets add and remove it themselves. */
    public final WidgetAction selectAction = createSelectAction();

    private PDFDataObject pdfData;
    private DocEditComponent dec;
    private final Notifier notifier = new Notifier();
    private final LayerWidget mainLayer;
    private List<PageLayer> pageLayers = new ArrayList<PageLayer>();
    private List<PageImage> pageImages = new ArrayList<PageImage>();
    private int currentPage = 1;
    private ViewMode viewMode = ViewMode.FIT_WIDTH;
    private boolean closing = false;
    private BaseAnnotationNode selectedReaderNode = null;
    private IPageSceneGlassPanePaintStrategy localGlassPaneStrategy = null;
    private QuickPropertiesDialog quickPropertiesDialog = null;
    private final Map<Class<?>, Point> quickPropertiesLocations = new HashMap<Class<?>, Point>();

    private final Notifier.Listener pdfDataListener = new Notifier.Listener() {
        public void actionPerformed(ActionEvent ee) {
            if (closing) {
                return;
            }
            if (ee.getID() == PDFDataObject.PAGE_UPDATED_EVENT) {
                reloadAndRefreshPage(Integer.parseInt(ee.getActionCommand()));
                // the form widgets take the page's new geometry, as the tools' annotations do
                PageImage pi = getPageImage(Integer.parseInt(ee.getActionCommand()));
                if (pi != null) {
                    unloadFormWidgets(pi);
                    loadFormWidgets(pi);
                }
            } else if (ee.getID() == PDFDataObject.DOC_PAGES_UPDATED_EVENT || ee.getID() == PDFDataObject.DOC_LOADED_PAGES) {
                rebuildPages();
            }
        }
    };

    public PageScene(PDFDataObject pdfData, DocEditComponent dec) {
        this.pdfData = pdfData;
        this.dec = dec;
        mainLayer = new LayerWidget(this);
        addChild(mainLayer);
        createView();
        // a press on the page takes the keyboard focus (Ctrl+C) before the widgets' actions run
        getPriorActions().addAction(new WidgetAction.Adapter() {
            @Override
            public State mousePressed(Widget widget, WidgetMouseEvent event) {
                getView().requestFocusInWindow();
                return State.REJECTED;
            }
        });
        buildPages();
        pdfData.addListener(pdfDataListener);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // GraphScene

    /**
     * Builds the widget for an annotation node by its /Subtype and, for form fields, by the field
     * type. The widget is not added to any layer: the caller puts it in its own Z layer.
     */
    @Override
    protected Widget attachNodeWidget(AbstractNode node) {
        if (!(node instanceof BaseAnnotationNode)) {
            return null;
        }
        BaseAnnotationNode annotNode = (BaseAnnotationNode) node;
        PDAnnotation annot = annotNode.getAnnotation();
        String subtype = annot.cosGetSubtype() == null ? "" : annot.cosGetSubtype().stringValue();
        Widget widget = null;
        if (subtype.equals("Highlight")) {
            widget = new HighlightAnnot(this, annotNode);
        } else if (subtype.equals("Text")) {
            widget = new TextAnnot(this, annotNode);
        } else if (subtype.equals("Link")) {
            widget = new LinkAnnot(this, annotNode);
        } else if (subtype.equals("FreeText")) {
            widget = new FreeTextNewAnnot(this, annotNode);
        } else if (subtype.equals("Stamp")) {
            widget = new StampAnnot(this, annotNode);
        } else if (subtype.equals("Ink")) {
            widget = new InkAnnot(this, annotNode);
        } else if (subtype.equals("Popup")) {
            widget = new PopupAnnot(this, annotNode);
        } else if (subtype.equals("Circle")) {
            widget = new OvalAnnot(this, annotNode);
        } else if (subtype.equals("Square")) {
            widget = new RectangleAnnot(this, annotNode);
        } else if (annot instanceof PDWidgetAnnotation) {
            PDWidgetAnnotation widgetAnnot = (PDWidgetAnnotation) annot;
            // a widget that is a kid of its field (no name of its own) belongs to the named field
            PDAcroFormField field = widgetAnnot.getAcroFormField().getLogicalRoot();
            if (field instanceof PDAFButtonField) {
                PDAFButtonField button = (PDAFButtonField) field;
                if (button.isPushbutton()) {
                    widget = new SubmitButtonAnnot(this, annotNode, widgetAnnot, button);
                } else if (button.isRadio()) {
                    widget = new RadioButtonAnnot(this, annotNode, widgetAnnot, button);
                } else {
                    widget = new CheckBoxAnnot(this, annotNode, widgetAnnot, button);
                }
            } else if (field instanceof PDAFChoiceField) {
                PDAFChoiceField choice = (PDAFChoiceField) field;
                if (choice.isCombo()) {
                    widget = new ComboBoxAnnot(this, annotNode, widgetAnnot, choice);
                } else {
                    widget = new ListBoxAnnot(this, annotNode, widgetAnnot, choice);
                }
            } else if (field instanceof PDAFTextField) {
                PDAFTextField text = (PDAFTextField) field;
                if (text.getFieldFlags().isMultiline()) {
                    widget = new TextAreaAnnot(this, annotNode, widgetAnnot, text);
                } else {
                    widget = new TextFieldAnnot(this, annotNode, widgetAnnot, text);
                }
            } else if (field != null && field.isTypeSig()) {
                widget = new SignatureAnnot(this, annotNode);
            }
            if (widget instanceof IGroupedWidget) {
                m_annotWidgetMap.put(widgetAnnot, (IGroupedWidget) widget);
            }
        }
        return widget;
    }

    @Override
    protected void detachNodeWidget(AbstractNode node, Widget widget) {
        if (node instanceof BaseAnnotationNode && ((BaseAnnotationNode) node).getAnnotation() instanceof PDWidgetAnnotation) {
            m_annotWidgetMap.remove((PDWidgetAnnotation) ((BaseAnnotationNode) node).getAnnotation());
        }
        if (quickPropertiesDialog != null && quickPropertiesDialog.getWidget() == widget) {
            hideQuickProperties();
        }
        super.detachNodeWidget(node, widget);
    }

    @Override
    protected Widget attachEdgeWidget(Object edge) {
        return null;
    }

    @Override
    protected void attachEdgeSourceAnchor(Object edge, AbstractNode oldSourceNode, AbstractNode sourceNode) {
    }

    @Override
    protected void attachEdgeTargetAnchor(Object edge, AbstractNode oldTargetNode, AbstractNode targetNode) {
    }

    /**
     * True when a scene widget draws this kind of annotation, so page rendering leaves it out.
     * Annotations the tools load are reported by the tools themselves (Tool.isAnnotationHandler).
     */
    public static boolean annotationHasProvider(PDAnnotation annot) {
        PDAcroFormField field = annot instanceof PDWidgetAnnotation ? ((PDWidgetAnnotation) annot).getAcroFormField() : null;
        return field instanceof PDAFTextField || field instanceof PDAFChoiceField || field instanceof PDAFButtonField;
    }

    /**
     * Shows the form fields of an activated page as widgets in a layer of their own, once per
     * page. Signature fields keep their page-drawn appearance under their widget.
     */
    private void loadFormWidgets(PageImage pi) {
        LayerWidget pageLayer = getPageLayer(pi.getPageIndex());
        if (closing || pageLayer == null || !pi.isActivated() || getFormLayer(pageLayer) != null) {
            return;
        }
        PDPage pdPage = pi.getPageNode().getPage();
        ZLayerWidget formLayer = new ZLayerWidget(this);
        ZLayerWidget.parentAddZLayerChild(pageLayer, formLayer);
        boolean isDocDirty = pdPage.getDoc().isDirty();
        for (PDAnnotation annot = pdPage.getFirstAnnotation(); annot != null; annot = pdPage.getNextAnnotation(annot)) {
            if (annotationHasProvider(annot) || (annot instanceof PDWidgetAnnotation && ((PDWidgetAnnotation) annot).getAcroFormField().isTypeSig())) {
                BaseAnnotationNode node = new BaseAnnotationNode(pdPage, annot);
                Widget widget = addNode(node);
                if (widget != null) {
                    formLayer.addChild(widget);
                } else {
                    removeNode(node);
                }
            }
        }
        if (isDocDirty != pdPage.getDoc().isDirty()) {
            pdPage.getDoc().cosGetDoc().stGetDoc().setDirty(isDocDirty);
        }
        validate();
    }

    private void unloadFormWidgets(PageImage pi) {
        LayerWidget pageLayer = getPageLayer(pi.getPageIndex());
        ZLayerWidget formLayer = pageLayer == null ? null : getFormLayer(pageLayer);
        if (formLayer != null) {
            for (Widget widget : new ArrayList<Widget>(formLayer.getChildren())) {
                removeNode((AbstractNode) findObject(widget));
            }
            pageLayer.removeChild(formLayer);
            validate();
        }
    }

    /** The form-field layer is the page's plain ZLayerWidget; the tools' layers are subclasses. */
    private static ZLayerWidget getFormLayer(LayerWidget pageLayer) {
        for (Widget ww : pageLayer.getChildren()) {
            if (ww.getClass() == ZLayerWidget.class) {
                return (ZLayerWidget) ww;
            }
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // pages

    private void buildPages() {
        int count = pdfData.getPageCount();
        for (int ii = 1; ii <= count; ii++) {
            PageNode pageNode = pdfData.getPage(ii);
            PageLayer pageLayer = new PageLayer(pdfData, this, pageNode);
            PageImage pageImage = new PageImage(this, pageNode);
            pageImage.setPageIndex(ii);
            pageLayer.addChild(pageImage);
            mainLayer.addChild(pageLayer);
            pageLayers.add(pageLayer);
            pageImages.add(pageImage);
        }
        if (currentPage > count) {
            currentPage = count;
        }
        if (currentPage < 1) {
            currentPage = 1;
        }
        layoutPages();
    }

    /**
     * Rebuilds the page widgets after pages were inserted, deleted or moved. Nothing happens while
     * the scene already shows the document's page nodes in the same order.
     */
    private void rebuildPages() {
        int count = pdfData.getPageCount();
        if (count == pageImages.size()) {
            boolean same = true;
            for (int ii = 1; ii <= count && same; ii++) {
                same = pageImages.get(ii - 1).getPageNode() == pdfData.getPage(ii);
            }
            if (same) {
                return;
            }
        }
        hideQuickProperties();
        List<PageImage> oldImages = pageImages;
        pageImages = new ArrayList<PageImage>();
        for (PageImage pi : oldImages) {
            pi.freeImage();
        }
        activatedPages.clear();
        // Annotation and word objects of the old pages go with their layers.
        for (AbstractNode node : new ArrayList<AbstractNode>(getNodes())) {
            removeNode(node);
        }
        for (Object object : new ArrayList<Object>(getObjects())) {
            removeObject(object);
        }
        for (PageLayer pl : pageLayers) {
            mainLayer.removeChild(pl);
        }
        pageLayers = new ArrayList<PageLayer>();
        buildPages();
        adjustToViewMode(true);
        fireCurrentPage();
    }

    /**
     * Stacks the pages vertically, each centred on the widest page.
     */
    private void layoutPages() {
        int maxWidth = 0;
        for (PageImage pi : pageImages) {
            maxWidth = Math.max(maxWidth, pi.getSize().width);
        }
        int yy = 0;
        for (int ii = 0; ii < pageImages.size(); ii++) {
            Dimension size = pageImages.get(ii).getSize();
            pageLayers.get(ii).setPreferredLocation(new Point((maxWidth - size.width) / 2, yy));
            yy += size.height + PAGE_GAP;
        }
        validate();
    }

    public int getPageCount() {
        return pageImages.size();
    }

    /** @param pageNumber 1-based page number; null when out of range */
    public LayerWidget getPageLayer(int pageNumber) {
        if (pageNumber < 1 || pageNumber > pageLayers.size()) {
            return null;
        }
        return pageLayers.get(pageNumber - 1);
    }

    public LayerWidget getCurrentPageLayer() {
        return getPageLayer(currentPage);
    }

    /** @param pageNumber 1-based page number; null when out of range */
    public PageImage getPageImage(int pageNumber) {
        if (pageNumber < 1 || pageNumber > pageImages.size()) {
            return null;
        }
        return pageImages.get(pageNumber - 1);
    }

    /** Scene rectangle of a page (1-based). */
    private Rectangle getPageSceneBounds(int pageNumber) {
        PageImage pi = getPageImage(pageNumber);
        return pi.convertLocalToScene(new Rectangle(pi.getSize()));
    }

    /**
     * For the current page the tools' count of loaded annotation layers is reset on the event
     * thread just before the tools load it, so the undo manager hears "annotations loaded" when
     * this page (not one activated before it) is done.
     */
    public void notifyPageActivated(PageImage pageImage) {
        activatedPages.add(pageImage);
        if (pageImage.getPageIndex() == currentPage) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    DocToolGroup.getDefault().clearInitializedToolCount();
                }
            });
        }
        notifier.actionPerformed(new ActionEvent(this, -1, String.valueOf(pageImage.getPageIndex())));
        SwingUtilities.invokeLater(() -> loadFormWidgets(pageImage));
    }

    public void notifyPageDeactivated(PageImage pageImage) {
        activatedPages.remove(pageImage);
        if (!pageImages.contains(pageImage)) {
            // a page of the layout before a rebuild: its layer and nodes went with it, and its
            // index may name another page now
            return;
        }
        notifier.actionPerformed(new ActionEvent(this, -2, String.valueOf(pageImage.getPageIndex())));
        SwingUtilities.invokeLater(() -> unloadFormWidgets(pageImage));
    }

    /** Frees all rendered page images, for example while the document is hidden. */
    public void freePageImages() {
        for (PageImage pi : new ArrayList<PageImage>(pageImages)) {
            pi.freeImage();
        }
        validate();
    }

    /** Repaints all pages, for example after the search highlight changed. */
    public void refreshPages() {
        for (PageImage pi : pageImages) {
            // the page node redraws the search highlights on its kept image
            if (pi.isActivated()) {
                pi.renderImage(true, false);
            }
        }
        getView().repaint();
    }

    /** Reloads a page (size, rotation, content) and renders it again if it is shown. */
    public void reloadAndRefreshPage(int pageNumber) {
        PageImage pi = getPageImage(pageNumber);
        if (pi == null) {
            return;
        }
        pi.getPageNode().reload();
        pi.reload();
        if (pi.isActivated()) {
            pi.renderImage(true, false);
        }
        layoutPages();
        // a rotated page changes its size: fit it again in the current view mode
        adjustToViewMode(false);
        getView().repaint();
    }

    public void reloadAndRefreshCurrentPage() {
        reloadAndRefreshPage(currentPage);
    }

    public void deleteCurrentPage() {
        pdfData.getThumbnailSupport().deletePage(currentPage);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // navigation

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Scrolls so the page's top is at the top of the view and tells the listeners with an
     * ActionEvent whose ID is the page and whose command is "setCurrentPage".
     */
    public void setCurrentPage(int pageNumber) {
        if (pageNumber < 1 || pageNumber > getPageCount()) {
            return;
        }
        if (viewMode == ViewMode.FIT_PAGE && pageNumber != currentPage) {
            currentPage = pageNumber;
            fitPage();
        } else {
            currentPage = pageNumber;
            scrollToPage(pageNumber);
        }
        // A page already shown gets no activation, so its loaded annotations are reported here,
        // after any loading still queued.
        if (getPageImage(pageNumber).isActivated()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    IUndoRedoManagerManager manager = getUndoManager();
                    if (!closing && manager != null) {
                        manager.onAnnotationsLoaded();
                    }
                }
            });
        }
        fireCurrentPage();
    }

    private void fireCurrentPage() {
        notifier.actionPerformed(new ActionEvent(this, currentPage, "setCurrentPage"));
    }

    private void scrollToPage(int pageNumber) {
        validate();
        Rectangle page = convertSceneToView(getPageSceneBounds(pageNumber));
        Rectangle visible = getView().getVisibleRect();
        Rectangle target = new Rectangle(visible.x, Math.max(0, page.y - 1), visible.width, visible.height);
        // When the page is narrower than the view it is centred horizontally.
        if (page.width <= visible.width) {
            target.x = Math.max(0, page.x + page.width / 2 - visible.width / 2);
        }
        scrollViewTo(target);
    }

    /** Puts the top-left corner of rect (view coordinates) at the top-left of the viewport. */
    private void scrollViewTo(Rectangle rect) {
        JComponent view = getView();
        Container parent = view.getParent();
        if (parent instanceof JViewport) {
            JViewport viewport = (JViewport) parent;
            Dimension extent = viewport.getExtentSize();
            Dimension viewSize = view.getPreferredSize();
            int xx = Math.max(0, Math.min(rect.x, viewSize.width - extent.width));
            int yy = Math.max(0, Math.min(rect.y, viewSize.height - extent.height));
            viewport.setViewPosition(new Point(xx, yy));
        } else {
            view.scrollRectToVisible(rect);
        }
    }

    public void pageFirst() {
        setCurrentPage(1);
    }

    public void pagePrevious() {
        if (currentPage > 1) {
            setCurrentPage(currentPage - 1);
        }
    }

    public void pageNext() {
        if (currentPage < getPageCount()) {
            setCurrentPage(currentPage + 1);
        }
    }

    public void pageFinal() {
        setCurrentPage(getPageCount());
    }

    /**
     * Makes the page that shows the most in the view the current page (the upper one of equals),
     * without scrolling.
     */
    public void setCurrentPageByPosition() {
        Rectangle visible = convertViewToScene(getView().getVisibleRect());
        int found = currentPage;
        int bestHeight = -1;
        for (int ii = 1; ii <= getPageCount(); ii++) {
            Rectangle shown = getPageSceneBounds(ii).intersection(visible);
            int height = shown.isEmpty() ? 0 : shown.height;
            if (height > bestHeight) {
                bestHeight = height;
                found = ii;
            }
        }
        if (bestHeight > 0 && found != currentPage) {
            currentPage = found;
            fireCurrentPage();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // zoom

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void zoomIn() {
        viewMode = ViewMode.NONE;
        setZoomAndPosition(getZoomFactor() + ZOOM_STEP, getViewCenterInScene(), 0);
    }

    public void zoomOut() {
        viewMode = ViewMode.NONE;
        setZoomAndPosition(getZoomFactor() - ZOOM_STEP, getViewCenterInScene(), 0);
    }

    public void fitNone() {
        viewMode = ViewMode.NONE;
    }

    /**
     * Zooms so the widest page fills the view's width and keeps the current page at the top.
     *
     * @param keepPosition true keeps the scene point in the middle of the view where it is,
     * false scrolls to the top of the current page
     */
    public void fitWidth(boolean keepPosition) {
        viewMode = ViewMode.FIT_WIDTH;
        int maxWidth = 0;
        for (PageImage pi : pageImages) {
            maxWidth = Math.max(maxWidth, pi.getSize().width);
        }
        Dimension extent = getViewportExtent();
        if (maxWidth <= 0 || extent.width <= 0) {
            return;
        }
        double zoom = (extent.width - 2.0 * PAGE_GAP) / maxWidth;
        if (keepPosition) {
            setZoomAndPosition(zoom, getViewCenterInScene(), 0);
        } else {
            setZoom(zoom);
            scrollToPage(currentPage);
        }
    }

    /** Zooms so the whole current page fits in the view, and shows it. */
    public void fitPage() {
        viewMode = ViewMode.FIT_PAGE;
        PageImage pi = getPageImage(currentPage);
        Dimension extent = getViewportExtent();
        if (pi == null || extent.width <= 0 || extent.height <= 0) {
            return;
        }
        Dimension size = pi.getSize();
        double zoom = Math.min((extent.width - 2.0 * PAGE_GAP) / size.width, (double) (extent.height - 2) / size.height);
        setZoom(zoom);
        scrollToPage(currentPage);
    }

    /**
     * Applies the view mode again, for example after the view was resized.
     *
     * @param scrollToCurrentPage true shows the top of the current page; false keeps the middle
     * of the view where it is
     */
    public void adjustToViewMode(boolean scrollToCurrentPage) {
        if (viewMode == ViewMode.FIT_WIDTH) {
            fitWidth(!scrollToCurrentPage);
        } else if (viewMode == ViewMode.FIT_PAGE) {
            fitPage();
        } else if (scrollToCurrentPage) {
            scrollToPage(currentPage);
        }
    }

    /**
     * Sets the zoom and scrolls so the scene point stays at the same place in the view.
     *
     * @param offset extra vertical scroll in view pixels after zooming
     */
    public void setZoomAndPosition(double zoom, Point scenePoint, int offset) {
        Rectangle visible = getView().getVisibleRect();
        Point before = convertSceneToView(scenePoint);
        setZoom(zoom);
        Point after = convertSceneToView(scenePoint);
        scrollViewTo(new Rectangle(visible.x + after.x - before.x, visible.y + after.y - before.y + offset, visible.width, visible.height));
        setCurrentPageByPosition();
    }

    private void setZoom(double zoom) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        if (zoom != getZoomFactor()) {
            setZoomFactor(zoom);
        }
        validate();
        // the viewport learns the new view size before scrolling
        Container parent = getView().getParent();
        if (parent != null) {
            parent.validate();
        }
    }

    private Point getViewCenterInScene() {
        Rectangle visible = getView().getVisibleRect();
        return convertViewToScene(new Point(visible.x + visible.width / 2, visible.y + visible.height / 2));
    }

    private Dimension getViewportExtent() {
        Container parent = getView().getParent();
        if (parent instanceof JViewport) {
            return ((JViewport) parent).getExtentSize();
        }
        return getView().getVisibleRect().getSize();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // events, selection

    public void addListener(Notifier.Listener listener) {
        notifier.addListener(listener);
    }

    public void removeListener(Notifier.Listener listener) {
        notifier.removeListener(listener);
    }

    public void select(Set<?> objects) {
        setSelectedObjects(objects);
    }

    public void focus(Object object) {
        setFocusedObject(object);
    }

    public void setSelectedReaderNode(BaseAnnotationNode node) {
        selectedReaderNode = node;
    }

    public Node getSelectedReaderNode() {
        return selectedReaderNode;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // glass pane

    /** The strategy painting the shared glass pane now; null paints nothing. */
    private static IPageSceneGlassPanePaintStrategy glassPaneStrategy = null;

    private static JComponent glassPane = null;

    /**
     * The glass pane shared by all scenes, installed on the main window. It has no mouse
     * listeners, so events pass through it.
     */
    public static JComponent getGlassPane() {
        if (glassPane == null) {
            glassPane = new JComponent() {
                @Override
                protected void paintComponent(Graphics g) {
                    IPageSceneGlassPanePaintStrategy strategy = glassPaneStrategy;
                    if (strategy != null) {
                        Graphics2D g2d = (Graphics2D) g.create();
                        try {
                            strategy.paintComponent(g2d);
                        } finally {
                            g2d.dispose();
                        }
                    }
                }
            };
            glassPane.setOpaque(false);
        }
        JFrame frame = (JFrame) WindowManager.getDefault().getMainWindow();
        if (frame.getGlassPane() != glassPane) {
            frame.setGlassPane(glassPane);
        }
        return glassPane;
    }

    private static void installGlassPaneStrategy(IPageSceneGlassPanePaintStrategy strategy) {
        glassPaneStrategy = strategy;
        JComponent gp = getGlassPane();
        gp.setVisible(strategy != null);
        gp.repaint();
    }

    /** Sets this scene's strategy and paints it now; null clears it. */
    public void setGlassPanePaintStrategy(IPageSceneGlassPanePaintStrategy strategy) {
        localGlassPaneStrategy = strategy;
        installGlassPaneStrategy(strategy);
    }

    /** Shows this scene's own strategy again, for example when its document is shown. */
    public void restoreLocalGlassPaneRepaintStrategy() {
        installGlassPaneStrategy(localGlassPaneStrategy);
    }

    /** Clears the glass pane, for example when no document is shown. */
    public static void removeGlassPanePaintStrategy() {
        if (glassPane != null || glassPaneStrategy != null) {
            installGlassPaneStrategy(null);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // quick properties, tabs

    /** Shows the quick properties of the one selected annotation; hides them otherwise. */
    public void showQuickPropertiesFor(Node[] nodes) {
        Widget widget = null;
        if (nodes != null && nodes.length == 1 && nodes[0] != null) {
            widget = findWidget(nodes[0]);
        }
        showQuickPropertiesFor(widget instanceof BaseWidget ? (BaseWidget) widget : null);
    }

    /** Shows the quick properties of a widget; null hides them. */
    public void showQuickPropertiesFor(BaseWidget widget) {
        if (widget == null) {
            hideQuickProperties();
            return;
        }
        if (quickPropertiesDialog != null && quickPropertiesDialog.getWidget() == widget) {
            quickPropertiesDialog.update();
            quickPropertiesDialog.setVisible(true);
            return;
        }
        hideQuickProperties();
        // registers itself through update(BaseWidget, QuickPropertiesDialog)
        QuickPropertiesDialog dialog = widget.createQuickPropertiesDialog();
        if (dialog == null) {
            return;
        }
        Point location = quickPropertiesLocations.get(widget.getClass());
        if (location == null) {
            // below the widget
            Rectangle bounds = convertSceneToView(widget.convertLocalToScene(widget.getBounds()));
            location = new Point(bounds.x, bounds.y + bounds.height + 8);
            SwingUtilities.convertPointToScreen(location, getView());
        }
        dialog.update();
        dialog.setLocation(location);
        dialog.setVisible(true);
    }

    /** Registers the dialog just built for a widget as this scene's quick properties. */
    public void update(BaseWidget widget, QuickPropertiesDialog dialog) {
        if (quickPropertiesDialog != null && quickPropertiesDialog != dialog) {
            hideQuickProperties();
        }
        quickPropertiesDialog = dialog;
    }

    public void hideQuickProperties() {
        QuickPropertiesDialog dialog = quickPropertiesDialog;
        quickPropertiesDialog = null;
        if (dialog != null) {
            // closing runs the dialog's own close handling (timer, pending link destination)
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        }
    }

    public void updateQuickProperties() {
        if (quickPropertiesDialog != null) {
            quickPropertiesDialog.update();
        }
    }

    /** Remembers where the user put the quick properties for this kind of widget. */
    public void cacheQuickPropertiesDialogLocation(BaseWidget widget, Point location) {
        quickPropertiesLocations.put(widget.getClass(), new Point(location));
    }

    public void showTab(String tab) {
        if (dec != null && dec.getPdfTabs() != null) {
            dec.getPdfTabs().showTab(tab);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // document

    public DocEditComponent getTopComponent() {
        return dec;
    }

    /** The editor's undo manager; it is created after the scene, so it is looked up each time. */
    public IUndoRedoManagerManager getUndoManager() {
        return dec == null ? null : dec.getUndoManager();
    }

    /** Runs a change a reader may make (form filling) through the document. */
    public void execute(IReaderAllowedChangeOperation op) {
        pdfData.execute(op);
    }

    public boolean isClosing() {
        return closing;
    }

    public void close() {
        closing = true;
        hideQuickProperties();
        if (glassPaneStrategy != null && glassPaneStrategy == localGlassPaneStrategy) {
            removeGlassPanePaintStrategy();
        }
        localGlassPaneStrategy = null;
        pdfData.removeListener(pdfDataListener);
        notifier.clear();
        for (PageImage pi : new ArrayList<PageImage>(pageImages)) {
            pi.freeImage();
        }
        activatedPages.clear();
        m_annotWidgetMap.clear();
        if (PageImage.getPageImagePreload() != null && pageImages.contains(PageImage.getPageImagePreload())) {
            PageImage.setPageImagePreload(null);
        }
        selectedReaderNode = null;
    }
}
