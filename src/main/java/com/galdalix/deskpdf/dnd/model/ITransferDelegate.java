package com.galdalix.deskpdf.dnd.model;

import com.galdalix.deskpdf.undo.ISimpleUndoableEdit;

/**
 * An ITransferDelegate implementation is an interface that supports an element transfer
 * between objects that implement this interface.
 */
public interface ITransferDelegate<X> {


    /**
     * @param copy True to make a copy of the fromIndices elemts.
     * @return undoable
     */
    public ISimpleUndoableEdit transfer(boolean copy, ITransferDelegate<X> fromModel, int[] fromIndices, int toIndex);
}
