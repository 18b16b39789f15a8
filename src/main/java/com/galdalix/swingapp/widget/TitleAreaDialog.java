/*
 * Abstract dialog whose contents are built on demand: a subclass calls create after its own
 * construction, and create sets the title, lets createDialogArea fill a padded vertical panel,
 * centers the dialog and links labels to widgets.
 */
package com.galdalix.swingapp.widget;

import com.galdalix.swingapp.util.Util;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.VerticalLayout;

public abstract class TitleAreaDialog extends DialogBase {
	
	// ========================
	// LIFECYCLE
	// ========================

	public TitleAreaDialog(JFrame parent, String dalias) {
		super(parent, dalias);
	}
	
	public TitleAreaDialog(JDialog parent, String dalias) {
		super(parent, dalias);
	}
	
	// ========================
	// Methods
	// ========================
	
	protected abstract void createDialogArea(JPanel parent);
	
	public final void create(String title){
		setTitle(title);

		JPanel contents = new JPanel();
		contents.setLayout(new VerticalLayout());
		contents.setBorder(new EmptyBorder(5,5,5,5));

		createDialogArea(contents);
		getContentPane().add(contents);
		setLocationRelativeTo(null);
		
		// Runs last so every label the subclass added is already in the tree.
		Util.computeLabelFors(contents);
	}
}
