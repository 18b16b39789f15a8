/*
 * Keeps an undo/redo history of at most five edits for a paged PDF scene, and hands out opaque
 * handles for annotation widgets so that edits can still reach the right widget after it is
 * rebuilt. Each recorded edit can be wrapped so that undo or redo first returns the scene to the
 * page the edit was made on. If that page is not current, the action is stored, and
 * onAnnotationsLoaded runs it once that page's annotations have loaded. widgetMap and
 * annotationMap share the same handle keys: add and set fill both maps, recompute points a handle
 * at a new widget holding the same annotation object, and remove clears both. Undo and redo called
 * from outside the Swing event thread are run on it through the event mutex.
 */
package com.galdalix.deskpdf.undo;

import com.galdalix.deskpdf.edit.LoggingHandler;
import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.annotations.BaseWidget;

import de.intarsys.pdf.pd.PDAnnotation;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.openide.awt.UndoRedo;
import org.openide.util.Mutex;
import org.openide.util.MutexException;

/**
 * Implementation of undo/redo stack manager.<br>
 * <br>
 * This class also works as factory/registry for {@link IWidgetHandle}-s.<br>
 * <br>
 */
public class UndoRedoManagerManager implements IUndoRedoManagerManager {

	private static final Logger LOGGER = Logger.getLogger("stderr");

	/**
	 * Empty class whose instances are distinct keys, because it keeps Object identity for equals
	 * and hashCode.
	 */
	private static class WidgetHandleImpl implements IWidgetHandle {}

	private PageScene scene;
	private UndoRedo.Manager undoRedoManager = new UndoRedoManager();
	/**
	 * Both maps are keyed by the same handles; annotationMap keeps the annotation each handle's
	 * widget showed, so recompute can find the handle again after the widget is replaced.
	 */
	private Map<IWidgetHandle, BaseWidget> widgetMap = new HashMap<IWidgetHandle, BaseWidget>();
	private Map<IWidgetHandle, PDAnnotation> annotationMap = new HashMap<IWidgetHandle, PDAnnotation>();
	/**
	 * One pending page-switch action and the page it waits for, where -1 and null mean nothing is
	 * pending; a second deferred undo or redo before the load replaces the first.
	 */
	private int waitingForLoadAnnotationsForThisPageNumber = -1;
	private Runnable waitingForLoadAnnotations;

	public UndoRedoManagerManager(PageScene scene) {
		this.scene = scene;
		// UndoManager drops the oldest edits once more than five are held.
		undoRedoManager.setLimit(5);
	}

	@Override
	public final UndoRedo.Manager getManager() {
		return undoRedoManager;
	}

	@Override
	public final void add(Object source, ISimpleUndoableEdit edit, boolean changePage) {
		// A no-op edit is neither performed nor recorded, so it never appears in the undo list.
		if (edit.isNOOP())
			return;
		// The edit is applied here before it is recorded, so callers pass edits that have not been
		// done yet.
		edit.initialDo();
		UndoableEdit ue = (new DefaultSimpleUndoableEdit(edit));
		// Only with changePage is the current page captured; otherwise undo runs on whatever page
		// is showing.
		if (changePage)
			ue = new ChangePageFirstUndoableEdit(ue);
		LOGGER.log(LoggingHandler.DEBUG, edit.getName());
		undoRedoManager.undoableEditHappened(new UndoableEditEvent(source, ue));
	}

	@Override
	public final void add(Object source, UndoableEdit edit) {
		LOGGER.log(LoggingHandler.DEBUG, edit.getPresentationName());
		// This overload always wraps for page switching and never performs the edit, so the caller
		// must already have applied it.
		undoRedoManager.undoableEditHappened(new UndoableEditEvent(source, new ChangePageFirstUndoableEdit(edit)));
	}

	@Override
	public final IWidgetHandle add(BaseWidget widget) {
		// The linear search compares widgets by identity, so adding the same widget twice returns
		// its existing handle.
		for (Map.Entry<IWidgetHandle, BaseWidget> entry : widgetMap.entrySet()) {
			if (entry.getValue() == widget)
				return entry.getKey();
		}
		IWidgetHandle handle = new WidgetHandleImpl();
		widgetMap.put(handle, widget);
		// The annotation is captured now so that recompute can later match a rebuilt widget to
		// this handle.
		annotationMap.put(handle, widget.getNode().getAnnotation());
		return handle;
	}

	@Override
	public final void set(IWidgetHandle handle, BaseWidget widget) {
		widgetMap.put(handle, widget);
		annotationMap.put(handle, widget.getNode().getAnnotation());
	}

	@Override
	public final BaseWidget get(IWidgetHandle handle) {
		return widgetMap.get(handle);
	}

	@Override
	public final void recompute(BaseWidget widget) {
		// Matches the stored annotation by identity (==), then swaps in the new widget for the
		// first matching handle; if nothing matches, both maps stay unchanged.
		PDAnnotation annot = widget.getNode().getAnnotation();
		for (Map.Entry<IWidgetHandle, PDAnnotation> entry : annotationMap.entrySet()) {
			if (entry.getValue() == annot) {
				widgetMap.put(entry.getKey(), widget);
				break;
			}
		}
	}

	@Override
	public final void remove(IWidgetHandle handle) {
		widgetMap.remove(handle);
		annotationMap.remove(handle);
	}

	/**
	 * On the event thread undo and redo call UndoManager directly; from any other thread they hand
	 * the work to Mutex.EVENT, which runs it on the event thread and waits for it.
	 */
	private static final class UndoRedoManager extends UndoRedo.Manager {
		private Mutex.ExceptionAction runUndo = new Mutex.ExceptionAction() {

			@Override
			public Object run() throws Exception {
				superUndo();
				return null;
			}

		};

		private Mutex.ExceptionAction runRedo = new Mutex.ExceptionAction() {

			@Override
			public Object run() throws Exception {
				superRedo();
				return null;
			}

		};

		/**
		 * These expose super.undo and super.redo to the anonymous actions above.
		 */
		public void superUndo() throws CannotUndoException {
			super.undo();
		}

		public void superRedo() throws CannotRedoException {
			super.redo();
		}


		@Override
		public void undo() throws CannotUndoException {
			if (EventQueue.isDispatchThread())
				superUndo();
			else {
				try {
					Mutex.EVENT.readAccess(runUndo);
				} catch (MutexException ex) {
					// MutexException wraps what the action threw; a CannotUndoException is
					// rethrown so callers see the same failure they would get on the event thread.
					Exception e = ex.getException();
					if (e instanceof CannotUndoException)
						throw (CannotUndoException) e;
					else
						e.printStackTrace();
				}
			}
		}

		@Override
		public void redo() throws CannotRedoException {
			if (EventQueue.isDispatchThread())
				superRedo();
			else {
				try {
					Mutex.EVENT.readAccess(runRedo);
				} catch (MutexException ex) {
					Exception e = ex.getException();
					if (e instanceof CannotRedoException)
						throw (CannotRedoException) e;
					else
						e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Records the page that is current at creation and runs the wrapped undo or redo on that page,
	 * keeping its own undone flag so canUndo and canRedo alternate.
	 */
	private final class ChangePageFirstUndoableEdit implements UndoableEdit {

		private UndoableEdit edit;
		private int editPageNumber;
		private boolean undone;

		/* (non-Javadoc)
		 * Switches to the page the edit was made on before undoing/redoing it.
		 */

		@Override
		public final void undo() throws CannotUndoException {
			LOGGER.log(LoggingHandler.DEBUG, "UNDO: " + edit.getPresentationName());
			runOnPage(new Runnable() {
				@Override
				public final void run() {
					edit.undo();
				}
			});
			// The flag is set as soon as runOnPage returns, even when the inner undo is still
			// waiting for the page's annotations to load.
			undone = true;
		}

		@Override
		public final boolean canUndo() {
			return !undone;
		}

		@Override
		public final void redo() throws CannotRedoException {
			LOGGER.log(LoggingHandler.DEBUG, "REDO: " + edit.getPresentationName());
			runOnPage(new Runnable() {
				@Override
				public final void run() {
					edit.redo();
				}
			});
			undone = false;
		}

		@Override
		public final boolean canRedo() {
			return undone;
		}

		/**
		 * This and the methods below pass straight through to the wrapped edit.
		 */
		@Override
		public final void die() {
			edit.die();
		}

		@Override
		public final boolean addEdit(UndoableEdit ue) {
			return edit.addEdit(ue);
		}

		@Override
		public final boolean replaceEdit(UndoableEdit ue) {
			return edit.replaceEdit(ue);
		}

		@Override
		public final boolean isSignificant() {
			return edit.isSignificant();
		}

		@Override
		public final String getPresentationName() {
			return edit.getPresentationName();
		}

		@Override
		public final String getUndoPresentationName() {
			return edit.getUndoPresentationName();
		}

		@Override
		public final String getRedoPresentationName() {
			return edit.getRedoPresentationName();
		}

		ChangePageFirstUndoableEdit(UndoableEdit edit) {
			this.edit = edit;
			// The page is read when the edit is added, so an edit must be added while its own page
			// is current.
			this.editPageNumber = scene.getCurrentPage();
			this.undone = false;
		}

		// Runs immediately on the edit's page, otherwise switches page and defers until annotations are loaded
		private void runOnPage(final Runnable r) {
			// Example: an edit made on page 3 is undone while page 5 shows; r is stored for page
			// 3, the scene switches to 3, and r runs once onAnnotationsLoaded sees page 3 as
			// current.
			if (scene.getCurrentPage() == editPageNumber) {
				r.run();
			} else {
				// The action is stored before the page switch so it is already in place whenever
				// the load callback arrives.
				waitingForLoadAnnotations = r;
				waitingForLoadAnnotationsForThisPageNumber = editPageNumber;

				if (SwingUtilities.isEventDispatchThread()) {
					scene.setCurrentPage(editPageNumber);
				} else {
					try {
						// invokeAndWait blocks until the event thread has changed the page.
						SwingUtilities.invokeAndWait(new Runnable() {

							@Override
							public final void run() {
								scene.setCurrentPage(editPageNumber);
							}

						});
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		}

	}

	@Override
	public final void onAnnotationsLoaded() {
		// Runs only when the loaded page is the one the action waits for; loading any other page
		// leaves the action pending.
		if ((waitingForLoadAnnotations != null) && (waitingForLoadAnnotationsForThisPageNumber == scene.getCurrentPage())) {
			waitingForLoadAnnotations.run();
			// Cleared after running so that a later load of the same page does not repeat the
			// undo.
			waitingForLoadAnnotations = null;
			waitingForLoadAnnotationsForThisPageNumber = -1;
		}
	}

}
