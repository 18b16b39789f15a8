/*
 * Adapts an ISimpleUndoableEdit to Swing's UndoableEdit: the step's name becomes the presentation
 * name, and undo and redo forward to it.
 */
package com.galdalix.deskpdf.undo;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class DefaultSimpleUndoableEdit extends AbstractUndoableEdit {

	private ISimpleUndoableEdit undoable;
	/**
	 * Starts false, so a new edit can be undone but not redone; undo and redo flip it, replacing
	 * the base class's own state checks.
	 */
	private boolean undone;
	
	public DefaultSimpleUndoableEdit(ISimpleUndoableEdit undoable) {
		this.undoable = undoable;
		this.undone = false;
	}
	
	@Override
	public boolean canRedo() {
		return undone;
	}

	@Override
	public boolean canUndo() {
		return !undone;
	}

	@Override
	public String getPresentationName() {
		return undoable.getName();
	}

	@Override
	public void redo() throws CannotRedoException {
		undoable.redo();
		undone = false;
	}

	@Override
	public void undo() throws CannotUndoException {
		undoable.undo();
		undone = true;
	}

}
