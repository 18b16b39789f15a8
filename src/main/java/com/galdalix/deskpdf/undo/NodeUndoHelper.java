/*
 * Creates annotation widgets and records undo entries for their creation, property changes and
 * text edits. An instance holds manager handles for a group of widgets: removeFromScene saves each
 * widget's annotation, handle, persisted state and popup, then detaches them; readdToScene
 * rebuilds them from that saved state and rebinds the same handles. Undo entries reach widgets
 * only through handles, so they keep working after a widget is rebuilt. A shared static flag
 * suppresses recording while undo or redo replays a value, and a shared static group collects
 * consecutive typing into one entry.
 */
package com.galdalix.deskpdf.undo;

import com.galdalix.deskpdf.edit.PDFDataObject;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.ZLayerWidget;
import com.galdalix.deskpdf.edit.annotations.BaseWidget;
import com.galdalix.deskpdf.edit.annotations.HighlightAnnot;
import com.galdalix.deskpdf.edit.annotations.IBaseWidgetState;
import com.galdalix.deskpdf.edit.annotations.PopupAnnot;
import com.galdalix.deskpdf.edit.nodes.BaseAnnotationNode;
import com.galdalix.deskpdf.edit.tools_Popup;

import de.intarsys.pdf.pd.PDAnnotation;
import de.intarsys.pdf.pd.PDMarkupAnnotation;
import de.intarsys.pdf.pd.PDPage;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTextArea;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.Document;
import javax.swing.undo.UndoableEdit;

import org.netbeans.api.visual.widget.LayerWidget;
import org.netbeans.api.visual.widget.Widget;
import org.openide.nodes.Node;
import org.openide.nodes.Sheet;

public class NodeUndoHelper {

	/**
	 * Wraps the annotation in a node, lets the scene create its widget, and registers a creation
	 * entry with changePage set; undo removes the widget through a helper holding its handle, and
	 * redo rebuilds it.
	 */
	public static Widget add(final PageScene scene,
			PDFDataObject pdfDataObject, int pageNumber, final PDPage pdPage,
			final PDAnnotation annotation) {
		
		BaseAnnotationNode node = new BaseAnnotationNode(pdPage, annotation);
		final BaseWidget widget = (BaseWidget) scene.addNode(node);
		IUndoRedoManagerManager manager = scene.getUndoManager();
		
		final NodeUndoHelper nhelper = new NodeUndoHelper(scene, pdfDataObject, pageNumber, Collections.singletonList(widget));
		manager.add(nhelper, new DefaultSimpleUndoable("New " + widget.getName())  {
            // Empty because the widget already exists; the inherited initialDo would call redo and
            // add it a second time.
            @Override
            public final void initialDo() {
            }
            @Override
            public final void undo() {
            	nhelper.removeFromScene();
            }
            @Override
            public final void redo() {
            	nhelper.readdToScene();
            }
		}, true);
        return widget;
	}
	
	/**
	 * Hooks two recorders onto the widget: one for node property changes and one for edits in its
	 * text area, if it has one.
	 */
	public static void addUndoSupport(PageScene scene, BaseWidget widget) {
		addUndoOperation(scene, widget);
		addDocument(scene, widget);
	}					

	/**
	 * The typing group that currently receives text edits, shared by all widgets; it is replaced
	 * whenever an edit arrives that it refuses, for example from another widget's document.
	 */
	private static MyTextChangeCompoundEdit myCurrentTextCompoundEdit;

	/**
	 * True while an undo or redo writes a value back, so the property and document events that the
	 * write fires are not recorded as new entries.
	 */
	private static boolean inPropertyChangeUndoRedoOperation;

	private PageScene          scene;
	private PDFDataObject      pdfDataObject;
	private int                pageNumber;

	/**
	 * Asks the manager for one handle per widget; they are kept in a set, so their order is not
	 * kept.
	 */
	public NodeUndoHelper(PageScene scene, PDFDataObject pdfDataObject, int pageNumber, Collection<BaseWidget> widgets) {
		
		IUndoRedoManagerManager manager = scene.getUndoManager();
		
		this.scene = scene;
		this.pdfDataObject = pdfDataObject;
		this.pageNumber = pageNumber;

	    for (BaseWidget widget : widgets) {
			handles.add(manager.add(widget));
	    }
	}
	
	public final void removeFromScene() {
		
		IUndoRedoManagerManager manager = scene.getUndoManager();

		boolean changed = false;
		boolean reloadPage = false;

	    // Each removal starts a fresh record, so only the widgets removed in this call are
	    // restored by the next readdToScene.
	    savedState.clear();
	    
	    for (IWidgetHandle handle : handles) {
			BaseWidget widget = manager.get(handle);

			// Requires each handle to resolve to a widget through the manager.
			BaseAnnotationNode node = widget.getNode();

			if (widget instanceof HighlightAnnot)
				reloadPage = true;
			
			SavedNodeState state = new SavedNodeState();

			PDAnnotation annot = node.getAnnotation();
	        PDPage pdPage = annot.getPage();
	        // An annotation with no page, or a widget with no parent layer, is skipped and not
	        // saved, so readdToScene will not bring it back.
	        if (pdPage == null) continue;
	        
	    	ZLayerWidget annotLayer = (ZLayerWidget) widget.getParentWidget();
	    	if (annotLayer == null) continue;

			savedState.add(state);
			state.handle      = handle;
            state.annotation  = annot;
            state.widgetState = widget.getPersistence();

            // The handle itself is kept in the saved state, so readdToScene can bind the same
            // handle to the rebuilt widget.
            manager.remove(handle);
			scene.removeNode(node);
			annotLayer.revalidate();
			pdPage.removeAnnotation(annot);
            // A markup annotation's popup widget is removed together with its parent, and the
            // popup annotation is saved so it can be restored.
            if ((annot instanceof PDMarkupAnnotation) && (((PDMarkupAnnotation) annot).getPopup() != null)) {
                PopupAnnot popupWidget = tools_Popup.findPopupWidget(scene, (PDMarkupAnnotation) annot);
                if (popupWidget != null) {
        			scene.removeNode(popupWidget.getNode());
                    state.popup = popupWidget.getNode().getAnnotation();
                    pdPage.removeAnnotation(state.popup);
                }
            }
			changed = true;
		}
		// Validation and the page reload happen only if at least one widget was removed; the
		// reload is needed only when one of them was a HighlightAnnot.
		if (changed) {
	        scene.validate();
	        if (reloadPage)
	        	scene.reloadAndRefreshCurrentPage();
		}
	}

	/**
	 * Undoes removeFromScene in saved order. The handles set is rebuilt from the saved handles,
	 * and manager.set rebinds each one to its new widget, so property and text entries holding the
	 * old handle now reach the rebuilt widget. Popups are restored without saved state, and a null
	 * popup is skipped by the helper. The restored nodes end up selected.
	 */
	public final void readdToScene() {
		
		IUndoRedoManagerManager manager = scene.getUndoManager();

		handles.clear();
		
		boolean reloadPage = false;
		Set<BaseAnnotationNode> nodesToSelect = new HashSet<BaseAnnotationNode>();
		
        for (SavedNodeState state : savedState) {
            // The page comes from the data object by the stored page number, not from the
            // annotation, which was detached from its page on removal.
            PDPage page = pdfDataObject.getPage(pageNumber).getPage();
            BaseWidget widget = readdToScene(page, state.annotation, state.widgetState);
            handles.add(state.handle);
            nodesToSelect.add(widget.getNode());
            if (widget instanceof HighlightAnnot)
            	reloadPage = true;
			manager.set(state.handle, widget);
            readdToScene(page, state.popup, null);
		}
        
        scene.select(nodesToSelect);
        scene.validate();
        if (reloadPage)
        	scene.reloadAndRefreshCurrentPage();
	}

	/**
	 * Searches the node's property sheets in order and returns the first property with this name,
	 * or null when no sheet has it.
	 */
	private static Node.Property findProperty(BaseWidget widget, String propname) {
		BaseAnnotationNode node = widget.getNode();
		List<Sheet.Set> sheets = node.getMyPropertySheet();
		Node.Property prop = null;
		for (Sheet.Set set : sheets) {
			prop = set.get(propname);
			if (prop != null)
				break;
		}
		return prop;
	}

	/**
	 * Registers a listener on the widget's node. Each change that is not a replay is recorded with
	 * the event's old and new values; a change to a property that no sheet lists records nothing.
	 * Undo and redo write those values back with the flag raised, and any exception from setValue
	 * is dropped while finally still clears the flag.
	 */
	private static void addUndoOperation(final PageScene scene, final BaseWidget widget) {
		PropertyChangeListener updatePropertiesListener = new PropertyChangeListener() {
			@Override
			public final void propertyChange(PropertyChangeEvent pce) {
				if (inPropertyChangeUndoRedoOperation)
						return;
				
				IUndoRedoManagerManager manager = scene.getUndoManager();
				
				final String propname = pce.getPropertyName();
				// A handle, not the widget, is captured, so the entry resolves to whichever widget
				// the handle maps to when it is undone.
				final IWidgetHandle handle = manager.add(widget);

				Node.Property prop = findProperty(widget, propname);
				if (prop == null) return;
				
				scene.updateQuickProperties();
				// Goes through the add that takes a source and a Swing edit, with the handle as
				// the source; the wrapper tracks whether the step is currently undone.
				manager.add(handle, new DefaultSimpleUndoableEdit(new DefaultSimpleUndoable("Change " + prop.getDisplayName())  {
		            @Override
		            public final void undo() {
						inPropertyChangeUndoRedoOperation = true;
		            	try {
			            	Node.Property prop = getProperty();
			            	if (prop == null) return;
			            	
			            	prop.setValue(pce.getOldValue());
							scene.updateQuickProperties();
		            	} catch (Exception x) {
		            	} finally {
		            		inPropertyChangeUndoRedoOperation = false;
		            	}
		            }
		            @Override
		            public final void redo() {
						inPropertyChangeUndoRedoOperation = true;
		            	try {
			            	Node.Property prop = getProperty();
			            	if (prop == null) return;
			            	
			            	prop.setValue(pce.getNewValue());
							scene.updateQuickProperties();
		            	} catch (Exception x) {
		            	} finally {
		            		inPropertyChangeUndoRedoOperation = false;
		            	}
		            }
					// Resolves the handle at undo or redo time and returns null while it maps to
					// no widget, which turns that step into a no-op.
					private Node.Property getProperty() {
						BaseWidget widget = manager.get(handle);
						if (widget == null)
							return null;
						return findProperty(widget, propname);
					}
				}));
			}
		};
		
		BaseAnnotationNode node = widget.getNode();
		node.addPropertyChangeListener(updatePropertiesListener);

	}

	/**
	 * Routes one Swing text edit into a typing group. If no group exists, or the current one
	 * refuses the event, the old group is ended and a new one is created with a fresh handle and
	 * registered with changePage set. Typing "a" then "b" in one note forms one group; typing into
	 * another note then starts a new group. The flag is held meanwhile, so events fired while the
	 * group probes the document are ignored.
	 */
	private static void addTextUndoOperation(final PageScene scene, final BaseWidget widget, UndoableEditEvent event) {
		if (inPropertyChangeUndoRedoOperation)
				return;
		
		inPropertyChangeUndoRedoOperation = true;
		try {
			IUndoRedoManagerManager manager = scene.getUndoManager();
			
			if (myCurrentTextCompoundEdit == null || !myCurrentTextCompoundEdit.canAddEdit(event)) {
				
				if (myCurrentTextCompoundEdit != null)
					myCurrentTextCompoundEdit.end();
				
				myCurrentTextCompoundEdit = new MyTextChangeCompoundEdit(manager, manager.add(widget));
				manager.add(event.getSource(), myCurrentTextCompoundEdit, true);
			}
			myCurrentTextCompoundEdit.add(event.getEdit());
		} finally {
    		inPropertyChangeUndoRedoOperation = false;
		}
	}

	/**
	 * Only widgets that have a text area get a document listener; each edit event goes to
	 * addTextUndoOperation.
	 */
	private static void addDocument(final PageScene scene, final BaseWidget widget) {
		JTextArea textArea = widget.getTextArea();
		
		if (textArea != null) {
			UndoableEditListener undoListener = new UndoableEditListener() {
				@Override
				public final void undoableEditHappened(UndoableEditEvent uee) {
					addTextUndoOperation(scene, widget, uee);
				}
			};
			
			Document document = textArea.getDocument();
			document.addUndoableEditListener(undoListener);
		}
	}

	/**
	 * Handles of the widgets this helper removes and restores; being a set, an equal handle is
	 * held once.
	 */
	private Set<IWidgetHandle> handles = new HashSet<IWidgetHandle>();

	/**
	 * What removeFromScene keeps for one widget so readdToScene can rebuild it; popup stays null
	 * when there was none.
	 */
	private static class SavedNodeState {
        public IWidgetHandle handle;
		public IBaseWidgetState widgetState;
		public PDAnnotation annotation;
        public PDAnnotation popup;
	}

	private List<SavedNodeState> savedState = new ArrayList<SavedNodeState>();
	
	/**
	 * Returns null for a null annotation, which covers a missing popup. Otherwise it reattaches
	 * the annotation to the page, creates a new node and widget, restores the saved persisted
	 * state, and adds the widget to the matching z-layer.
	 */
	private BaseWidget readdToScene(PDPage page, PDAnnotation annotation, IBaseWidgetState state) {
		if (annotation == null)
			return null;
			
		page.addAnnotation(annotation);

		BaseAnnotationNode node = new BaseAnnotationNode(page, annotation);
		BaseWidget widget = (BaseWidget) scene.addNode(node);
		assert(widget != null) : " null annotWidget";
		widget.setPersistence(state);
		
		ZLayerWidget    zlayer = getZLayerWidget(widget);
		zlayer.addChild(widget);
		zlayer.revalidate();
		
		return widget;
	}

	/**
	 * Looks for a child of the page layer whose class is exactly the widget's layer class, so a
	 * subclass does not match. If none is found, one is built through its constructor taking a
	 * PageScene and attached with parentAddZLayerChild. If that construction throws, the exception
	 * is dropped and null is returned.
	 */
	private ZLayerWidget getZLayerWidget(BaseWidget bw) {
		LayerWidget pageLayer = scene.getPageLayer(pageNumber);
		ZLayerWidget z = null;
		{
			Class cls = bw.getLayerWidgetClass();
			for (Widget w : pageLayer.getChildren())
				if (w.getClass() == cls) {
					z = (ZLayerWidget) w;
					break;
				}
			if (z == null)
				try {
					Constructor c = cls.getConstructor(new Class[] { PageScene.class });
					z = (ZLayerWidget) c.newInstance(new Object[] { scene });
					ZLayerWidget.parentAddZLayerChild(pageLayer, z);
				} catch (Exception e) {
				}
		}
		return z;
	}
	
	/**
	 * One undo entry for a run of typing in one widget. It stores the text before the first edit
	 * and the latest text, and undo and redo set the whole text rather than replaying single
	 * edits. For "ab" typed into an empty note, orgContents is "" and currentContents is "ab".
	 */
	private static class MyTextChangeCompoundEdit extends DefaultSimpleUndoable {

		MyTextChangeCompoundEdit(IUndoRedoManagerManager manager, IWidgetHandle handle) {
			super("Change Annotation Text");
			this.manager = manager;
			this.handle = handle;
			this.inProgress = true;
		}

		public final boolean canAddEdit(UndoableEditEvent event) {
			JTextArea textArea = getTextArea();
			// Only edits from this widget's own document join the group. None join after end() or
			// undo(), or once the handle no longer resolves.
			return inProgress && textArea != null && event.getSource() == textArea.getDocument();
		}
		
		/**
		 * For the first edit, the Swing edit is briefly undone to read the text before it and then
		 * redone; with "x" present and "y" typed, orgContents becomes "x". Every later edit only
		 * refreshes currentContents.
		 */
		public final void add(UndoableEdit edit) {
			JTextArea textArea = getTextArea();
			if (orgContents == null) {
				edit.undo();
				orgContents = textArea.getText();
				edit.redo();
			}
			currentContents = textArea.getText();
		}
		
		/**
		 * Closes the group, so the next text event starts a new one.
		 */
		public final void end() {
			inProgress = false;
		}

        @Override
        public void initialDo() {
        }
        @Override
        public void undo() {
        	// Ends the group and keeps setText from being recorded as new typing.
        	inProgress = false;
        	inPropertyChangeUndoRedoOperation = true;
        	try {
        		getTextArea().setText(orgContents);
        	} finally {
        		inPropertyChangeUndoRedoOperation = false;
        	}
        }
        @Override
        public void redo() {
        	inPropertyChangeUndoRedoOperation = true;
        	try {
        		getTextArea().setText(currentContents);
        	} finally {
        		inPropertyChangeUndoRedoOperation = false;
        	}
        }

        /**
         * Resolves the handle on each call, so after a remove and re-add it reaches the rebuilt
         * widget's text area; null while the handle maps to no widget.
         */
        private JTextArea getTextArea() {
        	BaseWidget widget = manager.get(handle);
        	if (widget == null)
        		return null;
        	return widget.getTextArea();
        }

        /**
         * True from construction until end() or undo().
         */
        private boolean inProgress;
        /**
         * Null until the first edit is added; after that it holds the text as it was before that
         * edit.
         */
        private String orgContents;
        private String currentContents;

		private IUndoRedoManagerManager manager;
		private IWidgetHandle handle;
	}
}
