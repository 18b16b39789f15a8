package com.galdalix.deskpdf.undo;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;

import javax.swing.undo.UndoableEdit;

import org.openide.awt.UndoRedo;

public interface IUndoRedoManagerManager {
	
	public UndoRedo.Manager getManager();
	
	// offer interface to entire undo system simply
	public void add(Object source, ISimpleUndoableEdit edit, boolean changePage);
	public void add(Object source, UndoableEdit edit);
	
	// changes to widgets go through our handles...
	public IWidgetHandle add(BaseWidget widget);
	/**
	 * Rebinds a handle to a new widget, so steps holding the handle reach the widget that replaced
	 * the old one.
	 */
	public void set(IWidgetHandle handle, BaseWidget widget);
	public BaseWidget get(IWidgetHandle handle);
	public void recompute(BaseWidget widget);
	public void remove(IWidgetHandle handle);
	public void onAnnotationsLoaded();
}
