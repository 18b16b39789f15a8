/*
 * One undo step: display name, first application, undo, redo, no-op test.
 */
package com.galdalix.deskpdf.undo;

public interface ISimpleUndoableEdit {
	
	public String getName();
	public void initialDo();
	public void undo();
	public void redo();
	public boolean isNOOP();
}
