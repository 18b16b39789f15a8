/*
 * Adapts an IUndoableTransferResult to the undo framework: the superclass keeps the undo manager
 * and presentation name, while undo, redo and isNOOP all defer to the wrapped result.
 */
package com.galdalix.deskpdf.dnd.model;

import com.galdalix.deskpdf.undo.DefaultSimpleUndoable;
import com.galdalix.deskpdf.undo.IUndoRedoManagerManager;

/**
 * An ISimpleUndoableEdit implementation around IUndoableTransferResult.
 */
public class DndUndoableTransferResultUndoable extends DefaultSimpleUndoable {

    public DndUndoableTransferResultUndoable(
            IUndoableTransferResult undoableTransferResult,
            IUndoRedoManagerManager undoableManager,
            String undoablePresentationName)
    {
        super(undoableManager, undoablePresentationName);
        this.undoableTransferResult = undoableTransferResult;
    }


    public final void undo() {
        undoableTransferResult.undo();
    }


    public final void redo() {
        undoableTransferResult.redo();
    }


    @Override
    public boolean isNOOP() {
        return undoableTransferResult.isNOOP();
    }


    /**
     * Set only by the constructor, and the only state that undo, redo and isNOOP consult.
     */
    private IUndoableTransferResult undoableTransferResult;
}
