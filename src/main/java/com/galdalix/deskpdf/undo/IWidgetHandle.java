package com.galdalix.deskpdf.undo;

/**
 * Has no members. Callers hold it and pass it back to the manager.
 */
public interface IWidgetHandle {

	// handles are public, created by IUndoRedoManagerManager and maintain coherency...
}
