/*
 * Base for undo steps that can be handed to the undo system either as an ISimpleUndoableEdit or as
 * a Runnable. It keeps a display name and an optional manager, and its widget helpers forward to
 * that manager. Running it performs initialDo, which by default just calls redo.
 */
package com.galdalix.deskpdf.undo;

import com.galdalix.deskpdf.edit.annotations.BaseWidget;

import org.netbeans.api.visual.widget.Widget;

public abstract class DefaultSimpleUndoable implements ISimpleUndoableEdit, Runnable {
	
	private String name;
	/**
	 * Null when the name-only constructor is used; add, set, get and remove then need setManager
	 * first.
	 */
	private IUndoRedoManagerManager manager;
	
	public DefaultSimpleUndoable(String name) {
		this.name = name;
	}
	
	public DefaultSimpleUndoable(IUndoRedoManagerManager manager, String name) {
		this.manager = manager;
		this.name = name;
	}
	
	public final IUndoRedoManagerManager getManager() {
		return manager;
	}
	
	public final void setManager(IUndoRedoManagerManager manager) {
		this.manager = manager;
	}
	
	public final IWidgetHandle add(BaseWidget widget) {
		return manager.add(widget);
	}

	public final void set(IWidgetHandle handle, BaseWidget newWidget) {
		manager.set(handle, newWidget);
	}
	
	public final Widget get(IWidgetHandle handle) {
		return manager.get(handle);
	}

	public final void remove(IWidgetHandle handle) {
		manager.remove(handle);
	}
	
	@Override
	public String getName() {
		return name;
	}
	/**
	 * The first application reuses redo, so a subclass only has to override undo and redo.
	 */
	@Override
	public void initialDo() {
		redo();
	}
	@Override
	public void undo() {
	}
	@Override
	public void redo() {
	}
	@Override
	public boolean isNOOP() {
		return false;
	}

	@Override // for conversion to runnable
	public void run() {
		initialDo();
	}
}
