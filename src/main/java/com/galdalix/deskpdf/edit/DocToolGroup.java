/*
 * Keeps one shared DocToolGroup holding every annotation Tool; each Tool registers itself when
 * constructed, joins one ButtonGroup with its toggle button and shares that button's model with a
 * radio menu item, so choosing either calls setActiveTool. The group follows the DocEditComponent
 * in the global action context and, on the EDT, moves each tool and its page-data listener from
 * the old document to the new one. Each Tool builds widgets for annotations of its own subtype
 * into a z-layer per activated page, loading and unloading them as the scene reports pages
 * activated or deactivated. The group also deletes selected annotation widgets as one undoable
 * step.
 */
package com.galdalix.deskpdf.edit;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.undo.DefaultSimpleUndoable;
import com.galdalix.deskpdf.undo.IUndoRedoManagerManager;
import com.galdalix.deskpdf.undo.NodeUndoHelper;

import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDFreeTextAnnotation;
import de.intarsys.pdf.pd.PDPage;
import de.intarsys.pdf.pd.PDPopupAnnotation;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;
import org.openide.nodes.AbstractNode;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Utilities;
import org.openide.util.actions.Presenter;

public class DocToolGroup {

    /**
     * Passed to select to clear the selection; nothing is ever added to it.
     */
    private final HashSet<BaseAnnotationNode> emptySet = new HashSet();

    /**
     * Every Tool constructed so far, added by the Tool constructor through addTool; being a set,
     * adding the same instance twice keeps one entry.
     */
    private HashSet<Tool> tools = new HashSet();

    public void addTool(Tool tool) {
        System.out.println("DocToolGroup addTool: " + tool.getName());
        tools.add(tool);
    }

    public HashSet<Tool> getTools() {
        return tools;
    }

    /**
     * Document the tools are bound to; changed only inside the task queued by
     * lookupResultListener.
     */
    private DocEditComponent dec = null;
    /**
     * Counts page-activation events handled by tools; when it equals the number of tools the undo
     * manager is told annotations are loaded. Reset by clearInitializedToolCount.
     */
    private int initializedToolCount = 0;

    /**
     * Does nothing while no document is bound.
     */
    public void clearSelection() {
        if (dec != null) {
            dec.getScene().select(emptySet);
            dec.getScene().focus(null);
        }
    }

    public final void clearInitializedToolCount() {
        initializedToolCount = 0;
    }

    /**
     * Live result of DocEditComponent instances in the global action context; kept in a field so
     * the listener stays attached.
     */
    private Lookup.Result<DocEditComponent> decLookupResult;
    /**
     * Target of the most recently queued switch, possibly not yet applied to dec.
     */
    private DocEditComponent pendingDec = null;
    private LookupListener lookupResultListener = new LookupListener() {
        // The document switch, including detaching the data listener, is queued on the EDT, where
        // setActiveDoc asserts it runs.
        public void resultChanged(LookupEvent ev) {
            DocEditComponent newDec = null;
            // Only the first instance is used when several are present; an empty result switches
            // to no document.
            if (decLookupResult.allInstances().isEmpty() == false) {
                newDec = decLookupResult.allInstances().iterator().next();
            }

            if (newDec != pendingDec) {
                pendingDec = newDec;
                final DocEditComponent finalNewDec = newDec;
                Runnable task = new Runnable() {
                    public final void run() {
                        // A closing old document is treated as absent, so its scene and data
                        // object are left untouched.
                        DocEditComponent oldDec = dec != null && dec.isClosing() == false ? dec : null;
                        PageScene scene = oldDec != null ? oldDec.getScene() : null;
                        if (oldDec != null && oldDec.getDataObject() != null) {
                            oldDec.getDataObject().removeListener(pdfDataListener);
                        }
                        // The old scene keeps no selection, focus or active tool after the switch.
                        if (oldDec != null && scene != null) {
                            scene.select(emptySet);
                            scene.focus(null);
                            scene.setActiveTool(null);
                        }
                        dec = finalNewDec;
                        // Each Tool unloads its widgets from the old scene and loads them into the
                        // new one.
                        for (Tool tool : tools) {
                            tool.setActiveDoc(dec);
                        }
                        // The tool choice carries over, so the new scene is told which tool is
                        // active.
                        if (activeTool != null && dec != null) {
                            dec.getScene().setActiveTool(activeTool.getName());
                        }
                        // The data listener is attached only when the new document's data object
                        // reports valid.
                        if (dec != null && dec.getDataObject().isValid()) {
                            dec.getDataObject().addListener(pdfDataListener);
                        }
                    }
                };
                // dec changes only when the task runs, so a lookup change compares against the last
                // queued target instead.
                SwingUtilities.invokeLater(task);
            }
        }
    };

    /**
     * Created on the first getDefault call; the constructor is private.
     */
    private static DocToolGroup instance = null;

    private DocToolGroup() {
        // Listening starts at construction, so the group follows document switches from the first
        // getDefault call.
        decLookupResult = Utilities.actionsGlobalContext().lookupResult(DocEditComponent.class);
        decLookupResult.addLookupListener(lookupResultListener);
    }

    public static DocToolGroup getDefault() {
        if (instance == null) {
            instance = new DocToolGroup();
        }
        return instance;
    }

    /**
     * One group for all tool buttons, so selecting one deselects the rest.
     */
    private ButtonGroup buttonGroup = new ButtonGroup();

    private static ButtonGroup getButtonGroup() {
        return getDefault().buttonGroup;
    }

    private Tool activeTool = null;

    /**
     * Tool to return to when setActiveTool gets null: the Reader or Select tool, whichever was
     * last active, or Select after any other tool.
     */
    private Tool lastDefaultTool = null;

    /**
     * Null asks for a fallback. If Reader or Select is already active it stays. Otherwise
     * lastDefaultTool is used, unless it is null, or it is Select while in Reader mode outside
     * editor trial; then Reader mode in trial gives Select and anything else gives Reader.
     * Example: Select active, the user picks another tool, lastDefaultTool becomes Select; a later
     * null call returns to Select, or to Reader in Reader mode without trial.
     */
    public synchronized void setActiveTool(Tool tt) {
        if (tt == null) {
            if (activeTool != tools_Reader.getInstance() && activeTool != tools_Select.getInstance()) {
                if (lastDefaultTool != null && (lastDefaultTool != tools_Select.getInstance() || ModuleLifecycle.getCurrentMode() != ModuleLifecycle.Mode.Reader || ModuleLifecycle.isInEditorTrialMode())) {
                    tt = lastDefaultTool;
                } else if (ModuleLifecycle.getCurrentMode() == ModuleLifecycle.Mode.Reader && ModuleLifecycle.isInEditorTrialMode()) {
                    tt = tools_Select.getInstance();
                } else {
                    tt = tools_Reader.getInstance();
                }
            } else {
                tt = activeTool;
            }
        }
        // Choosing the tool that is already active changes nothing.
        if (tt != activeTool) {
            if (activeTool != null) {
                activeTool.setActive(false, dec);
            }
            activeTool = tt;
            if (activeTool != tools_Reader.getInstance() && activeTool != tools_Select.getInstance()) {
                lastDefaultTool = tools_Select.getInstance();
            } else {
                lastDefaultTool = activeTool;
            }
            // setActive only queues work on the EDT, so isActive turns true later.
            activeTool.setActive(true, dec);
            if (dec != null) {
                dec.getScene().setActiveTool(activeTool.getName());
            }
            // JToggleButton.setSelected fires no action event, so the listener added in the Tool
            // constructor does not call back here; the ButtonGroup deselects the previous button.
            activeTool.toolbarButton.setSelected(true);
        }
    }

    /**
     * Null until a tool is first chosen.
     */
    public static Tool getActiveTool() {
        return getDefault().activeTool;
    }

    /**
     * Empty string when no tool is active.
     */
    public static String getActiveToolName() {
        return getActiveTool() != null ? getActiveTool().getName() : "";
    }

    /**
     * Base for each annotation tool: it is the menu and toolbar presenter and a Swing Action at
     * once; subclasses supply the name, label, icons, subtype, per-page activation and z-layer
     * access.
     */
    public static abstract class Tool implements Presenter.Menu, Presenter.Toolbar, Action {

        /**
         * Subclass methods getIcon24, getLabel and getIcon16 are called here, during construction.
         */
        Tool() {
            DocToolGroup.getDefault().addTool(this);
            toolbarButton = new JToggleButton(getIcon24());
            toolbarButton.setToolTipText(getLabel());
            getButtonGroup().add(toolbarButton);
            menuItem = new JRadioButtonMenuItem((String) getLabel(), getIcon16());
            // Sharing the toggle button's model makes the menu item show the same selection and
            // fire the same action listeners, so both routes reach setActiveTool.
            menuItem.setModel(toolbarButton.getModel());
            toolbarButton.getModel().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    DocToolGroup.getDefault().setActiveTool(Tool.this);
                }
            });
        }

        public void addActionListener(ActionListener e) {
            toolbarButton.getModel().addActionListener(e);
        }

        public void removeActionListener(ActionListener e) {
            toolbarButton.getModel().removeActionListener(e);
        }

        /**
         * Ignored in Reader mode; otherwise doClick fires the model's action listeners, which
         * select this tool.
         */
        public void actionPerformed(ActionEvent evt) {
            if (ModuleLifecycle.isInReaderMode()) {
                return;
            }
            toolbarButton.doClick();
        }

        private JToggleButton toolbarButton;
        private JMenuItem menuItem;

        public Component getToolbarPresenter() {
            return toolbarButton;
        }

        public JMenuItem getMenuPresenter() {
            return menuItem;
        }

        public abstract String getName();

        public abstract String getLabel();

        public abstract String getAnnotSubtype();

        public abstract Icon getIcon24();

        public abstract Icon getIcon16();

        public abstract void pageSetToolActive(PageImage pi);

        public abstract void pageSetToolInactive(PageImage pi);

        public abstract boolean isAnnotationHandler(PDAnnotation pdAnnot);

        protected abstract ZLayerWidget getZLayer(LayerWidget pageLayer);

        protected abstract ZLayerWidget createZLayer(PageScene scene);

        protected DocEditComponent dec;
        protected PageScene scene;

        /**
         * Builds this tool's widgets for one page once: if the page layer already holds this
         * tool's z-layer nothing happens, and a page whose annotation list is null gets no layer.
         * Runs while holding the scene's lock, as unloadAnnotations does.
         */
        public void loadAnnotations(PageImage pi) {
            synchronized (scene) {
                int iPage = pi.getPageIndex();
                LayerWidget pageLayer = scene.getPageLayer(iPage);

                ZLayerWidget annotLayer = this.getZLayer(pageLayer);

                if (annotLayer == null) {
                    PDPage pdPage = dec.getDataObject().getPage(iPage).getPage();
                    if (pdPage.getAnnotations() != null) {
                        annotLayer = createZLayer(scene);
                        ZLayerWidget.parentAddZLayerChild(pageLayer, annotLayer);

                        IUndoRedoManagerManager manager = scene.getUndoManager();

                        Iterator<PDAnnotation> it = pdPage.getAnnotations().iterator();
                        while (it.hasNext()) {
                            // Each entry is turned into a PDAnnotation and its subtype string
                            // compared exactly with getAnnotSubtype, so annotations of other
                            // subtypes are skipped here and left to the tools that handle them.
                            PDAnnotation pdAnnot = PDFreeTextAnnotation.createFromAny(it.next());
                            String subtype = pdAnnot.cosGetSubtype().stringValue();
                            if (subtype.equals(getAnnotSubtype())) {
                                // loading must not change the document's dirty state
                                boolean isDocDirty = pdPage.getDoc().isDirty();
                                // Points the annotation's page entry, and for a popup its
                                // parent's, at this page.
                                pdAnnot.cosGetDict().put(PDAnnotation.DK_P, pdPage.cosGetObject());
                                if (pdAnnot instanceof PDPopupAnnotation) {
                                    PDPopupAnnotation pannot = (PDPopupAnnotation) pdAnnot;
                                    if (pannot.getParent() != null) {
                                        pannot.getParent().cosGetDict().put(PDAnnotation.DK_P, pdPage.cosGetObject());
                                    }
                                }
                                // addNode may return null or a non-BaseWidget object; only
                                // BaseWidget results are passed to the undo manager's recompute,
                                // and any non-null result joins the layer.
                                Object annotObj = scene.addNode(new BaseAnnotationNode(pdPage, pdAnnot));
                                if (annotObj instanceof BaseWidget) {
                                    manager.recompute((BaseWidget) annotObj);
                                }
                                if (annotObj != null) {
                                    annotLayer.addChild((Widget) annotObj);
                                }
                                // If the steps above changed the document's dirty flag, it is set
                                // back to the value read before them.
                                if (isDocDirty != pdPage.getDoc().isDirty()) {
                                    pdPage.getDoc().cosGetDoc().stGetDoc().setDirty(isDocDirty);
                                }
                            }
                        }
                        scene.validate();
                    }
                }
            }
        }

        /**
         * Removes each widget in this tool's z-layer for the page from the scene, then the layer
         * itself, so a later loadAnnotations builds it again. Does nothing when the page has no
         * such layer.
         */
        public void unloadAnnotations(PageImage pi) {
            synchronized (scene) {
                int iPage = pi.getPageIndex();
                LayerWidget pageLayer = scene.getPageLayer(iPage);
                ZLayerWidget annotLayer = this.getZLayer(pageLayer);
                if (annotLayer != null) {
                    // Walks a copy of the children, so removals during the loop cannot disturb the
                    // iteration.
                    Widget[] children = annotLayer.getChildren().toArray(new Widget[annotLayer.getChildren().size()]);
                    for (Widget widget : children) {
                        Object node = scene.findObject(widget);
                        assert node != null : "null node for widget: " + widget;
                        scene.removeNode((AbstractNode) node);
                    }
                    annotLayer.revalidate();
                    pageLayer.removeChild(annotLayer);
                    scene.validate();
                }
            }
        }

        /**
         * Must run on the EDT with a document other than the current one. An old scene that is
         * closing is skipped entirely, neither unloaded nor unsubscribed.
         */
        public void setActiveDoc(DocEditComponent newDec) {
            assert newDec != dec : "redundant setActiveDoc() call";
            assert SwingUtilities.isEventDispatchThread() : "This must run on EDT";
            if (dec != null && scene != null && scene.isClosing() == false) {
                if (getPageChangeListener() != null) {
                    scene.removeListener(getPageChangeListener());
                }
                for (PageImage pi : scene.activatedPages) {
                    unloadAnnotations(pi);
                }
            }
            // Every page already activated in the new scene is loaded, and made active if the tool
            // is active; later pages arrive through the page-change listener.
            if (newDec != null) {
                dec = newDec;
                scene = dec.getScene();
                for (PageImage pi : scene.activatedPages) {
                    loadAnnotations(pi);
                    if (isActive()) {
                        pageSetToolActive(pi);
                    }
                }
                if (getPageChangeListener() != null) {
                    scene.addListener(getPageChangeListener());
                }
            } else {
                dec = null;
                scene = null;
            }
        }

        /**
         * Subclasses may override; null means the tool does not subscribe to page events.
         */
        protected Notifier.Listener getPageChangeListener() {
            return pageChangeListener;
        }

        /**
         * Receives scene page events and handles them in a task queued on the EDT; the action
         * command holds the page index as a decimal string.
         */
        private Notifier.Listener pageChangeListener = new Notifier.Listener() {
            public void actionPerformed(final ActionEvent event) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            // -1: page activated, -2: page deactivated
                            if (event.getID() == -1) {
                                PageImage pageImage = scene.getPageImage(Integer.parseInt(event.getActionCommand()));
                                loadAnnotations(pageImage);
                                if (isActive()) {
                                    pageSetToolActive(pageImage);
                                }
                                DocToolGroup grp = DocToolGroup.getDefault();
                                // Each tool increments the shared counter on every page
                                // activation, and only the exact match with the tool count
                                // notifies the undo manager. E.g. with 3 tools and one page
                                // activated, the third increment reaches 3; later activations go
                                // past 3 until clearInitializedToolCount resets it.
                                if (++grp.initializedToolCount == grp.tools.size()) {
                                    IUndoRedoManagerManager manager = Tool.this.scene.getUndoManager();
                                    manager.onAnnotationsLoaded();
                                }
                            } else if (event.getID() == -2) {
                                // The selection is cleared before the page's widgets are removed.
                                scene.select(Collections.emptySet());
                                PageImage pageImage = scene.getPageImage(Integer.parseInt(event.getActionCommand()));
                                unloadAnnotations(pageImage);
                            }
                        } catch (Exception e) {
                            // Failures are printed and swallowed, so one bad page does not end the
                            // queued task with an exception.
                            System.out.println("EXCEPTION in pageChangeListener: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        /**
         * isActive is the applied state, changed on the EDT; requestedActive is the last requested
         * state, changed at once.
         */
        private boolean isActive = false;
        private boolean requestedActive = false;

        public boolean isActive() {
            return isActive;
        }

        public void setActive(final boolean setIsActive, final DocEditComponent dec) {
            // Comparing with requestedActive rather than isActive drops repeat requests made
            // before the queued task runs, e.g. two setActive(true) calls queue one task.
            if (requestedActive != setIsActive) {
                requestedActive = setIsActive;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Holds the Tool's lock while every activated page is switched, then
                        // validates the scene once.
                        synchronized (Tool.this) {
                            if (setIsActive) {
                                isActive = true;
                                if (scene != null) {
                                    for (PageImage pi : scene.activatedPages) {
                                        pageSetToolActive(pi);
                                    }
                                    scene.validate();
                                }
                            } else {
                                isActive = false;
                                if (scene != null) {
                                    for (PageImage pi : scene.activatedPages) {
                                        pageSetToolInactive(pi);
                                    }
                                    scene.validate();
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * The Action key-value store is not backed: getValue returns null, and putValue,
         * setEnabled and the property listener methods do nothing.
         */
        public Object getValue(String key) {
            return null;
        }

        public void putValue(String key, Object value) {
        }

        public void setEnabled(boolean b) {
        }

        /**
         * Always reports enabled.
         */
        public boolean isEnabled() {
            return true;
        }

        public void addPropertyChangeListener(PropertyChangeListener listener) {
        }

        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }
    }

    /**
     * Listens to the bound document's data object; attached and detached during document switches.
     */
    private Notifier.Listener pdfDataListener = new Notifier.Listener() {
        public void actionPerformed(ActionEvent event) {
            // 1: a page was (re)loaded, reload its annotations
            if (event.getID() == PDFDataObject.PAGE_UPDATED_EVENT) {
                int pageNumber = Integer.parseInt(event.getActionCommand());
                PageImage pageImage = null;
                // Only activated pages have widgets, so an update to any other page is ignored.
                for (PageImage pi : dec.getScene().activatedPages) {
                    if (pi.getPageIndex() == pageNumber) {
                        pageImage = pi;
                        break;
                    }
                }
                if (pageImage == null) {
                    return;
                }
                // Every tool unloads before any reloads, because loadAnnotations does nothing
                // while a page still has its z-layer; reloading rebuilds the widgets from the
                // page's current annotations.
                for (Tool tool : tools) {
                    tool.unloadAnnotations(pageImage);
                }
                for (Tool tool : tools) {
                    tool.loadAnnotations(pageImage);
                }
                // Only the active tool reapplies its page activation.
                DocToolGroup.getActiveTool().pageSetToolActive(pageImage);
                dec.getScene().validate();
            } else if ((event.getID() == PDFDataObject.DOC_PAGES_UPDATED_EVENT)) {
            }
        }
    };

    /**
     * Returns false when no document is bound or no selected object is a BaseAnnotationNode with a
     * widget; otherwise registers an undoable whose redo removes the collected widgets through
     * NodeUndoHelper and whose undo re-adds them, and returns true.
     */
    public boolean deleteSelectedAnnots() {
        List<BaseWidget> widgets = new ArrayList<>();
        if (dec == null) {
            return false;
        }
        PageScene scene = dec.getScene();
        for (Object object : scene.getSelectedObjects()) {
            if (object instanceof BaseAnnotationNode) {
                BaseWidget widget = (BaseWidget) scene.findWidget(object);
                if (widget != null) {
                    widgets.add(widget);
                }
            }
        }

        IUndoRedoManagerManager undoManager = dec.getUndoManager();
        final NodeUndoHelper undoHelper = new NodeUndoHelper(scene, dec.getDataObject(), scene.getCurrentPage(), widgets);
        String delname = "Annotations";
        // Undo label is "Delete " plus the widget's name for one widget, "Delete Annotations" for
        // more.
        if (widgets.size() == 1) {
            delname = widgets.get(0).getName();
        }
        if (widgets.size() > 0) {
            undoManager.add(DocToolGroup.this, new DefaultSimpleUndoable("Delete " + delname) {
                public final void undo() {
                    undoHelper.readdToScene();
                }

                public final void redo() {
                    undoHelper.removeFromScene();
                }
            }, true);
        }
        return widgets.size() > 0;
    }

    /**
     * Replaces the scene's selection with just this object.
     */
    public static void sceneSetSelectedObject(PageScene pageScene, Object object) {
        HashSet set = new HashSet(1);
        set.add(object);
        pageScene.select(set);
    }

    interface CopyProvider {

        public void copy();
    }

    interface DeleteProvider {

        public void delete();
    }

}
