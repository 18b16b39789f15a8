package com.galdalix.deskpdf.dnd.model;

/**
 * Description of the swap operation.
 *
 * Not a Undoable or SimpleUndoableEdit but we the SimpleUndoableEdit
 * interface suffices for us.
 *
 * The result of a certain operation is described by this object.
  */
public interface IUndoableTransferResult {

    /**
     * The interval this result covers. Read it together with isNOOP(), which tells whether
     * anything changed at all.
     */
    public Interval getInterval();

    /**
     * Undo the last undoable swap.
     */
    public void undo();


    /** Redo the last undo */
    public void redo();


    /** @return true when this transaction means that nothing has changed */
    public boolean isNOOP();
}
