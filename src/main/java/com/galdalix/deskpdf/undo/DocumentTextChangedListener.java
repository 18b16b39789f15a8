/*
 * Document listener that turns every insert, remove or attribute change into one onTextChanged
 * call, unless the module is in reader mode. After construction it also queues a check on the
 * Swing event thread that makes the text component read-only in reader mode.
 */
package com.galdalix.deskpdf.undo;

import com.galdalix.deskpdf.edit.ModuleLifecycle;

import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public abstract class DocumentTextChangedListener implements DocumentListener {

	private JTextComponent text;

	public DocumentTextChangedListener(JTextComponent text) {
		this.text = text;
		// Deferred with invokeLater, so the check runs after the constructor returns and the
		// current event has finished.
		SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
				onEditStateChanged();
			}
		});
	}
	
	public abstract void onTextChanged();
	
	public final void insertUpdate(DocumentEvent de) {
		tryTextChanged();
	}

	public final void removeUpdate(DocumentEvent de) {
		tryTextChanged();
	}

	public final void changedUpdate(DocumentEvent de) {
		tryTextChanged();
	}

	private void tryTextChanged() {
		if (!ModuleLifecycle.isInReaderMode())
			onTextChanged();
	}

	private void onEditStateChanged() {
		if (text.isEditable() && ModuleLifecycle.isInReaderMode())
			text.setEditable(false);
	}

}
