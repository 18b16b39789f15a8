/*
 * Opens the preferences dialog over the main window, giving it both the general and the editor
 * preference stores from the license manager.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.license.LicenseManager;
import com.galdalix.deskpdf.preferences.PreferencesDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import org.openide.windows.WindowManager;

public class EditorPreferencesAction implements ActionListener 
{
	@Override
	public final void actionPerformed(ActionEvent e) {
	    onPreferences();
	}
	
	/**
	 * Public so the dialog can be opened without an action event. The main window must be a JFrame
	 * for the cast.
	 */
	public final void onPreferences()
	{
	    JFrame main = (JFrame) WindowManager.getDefault().getMainWindow();
	    PreferencesDialog dlg = new PreferencesDialog(main, LicenseManager.getPreferences(), LicenseManager.getEditorPreferences());
	    dlg.setVisible(true);
	}
}
