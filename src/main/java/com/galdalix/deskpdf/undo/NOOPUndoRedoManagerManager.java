/*
 * Undo manager that accepts every call and records nothing, for scenes that need the interface
 * without an undo history. Its UndoRedo.Manager ignores undo and redo, widget handles are fresh
 * empty objects, and get resolves every handle to null.
 */
package com.galdalix.deskpdf.undo;

import com.galdalix.deskpdf.edit.PageScene;
import com.galdalix.deskpdf.edit.annotations.BaseWidget;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.openide.awt.UndoRedo;

public class NOOPUndoRedoManagerManager implements IUndoRedoManagerManager {

	/**
	 * Overrides undo and redo with empty bodies, so invoking them neither changes anything nor
	 * throws.
	 */
	private static final class UndoRedoManager extends UndoRedo.Manager {
		public void undo() throws CannotUndoException {
		}

		public void redo() throws CannotRedoException {
		}
	}
	
	private static class WidgetHandleImpl implements IWidgetHandle {
	}
	
	public NOOPUndoRedoManagerManager(PageScene scene) {
		this.scene = scene;
		// A limit of 50 edits is set even though this class's add methods record none.
		undoRedoManager.setLimit(50);
	}
	
	@Override
	public final UndoRedo.Manager getManager() {
		return undoRedoManager;
	}

	@Override
	public final void add(Object source, ISimpleUndoableEdit edit, boolean changePage) {
	}

	@Override
	public final void add(Object source, UndoableEdit edit) {
	}

	/**
	 * Each call returns a new object with identity equality, so two calls for the same widget give
	 * unequal handles.
	 */
	@Override
	public final IWidgetHandle add(BaseWidget widget) {
		IWidgetHandle handle = new WidgetHandleImpl();
		return handle;
	}

	@Override
	public final void set(IWidgetHandle handle, BaseWidget widget) {
	}

	@Override
	public final BaseWidget get(IWidgetHandle handle) {
		return null;
	}

	@Override
	public final void recompute(BaseWidget widget) {
	}

	@Override
	public final void remove(IWidgetHandle handle) {
	}

	@Override
	public final void onAnnotationsLoaded() {
	}

	private PageScene scene;
	
	private UndoRedo.Manager undoRedoManager = new UndoRedoManager();
}
