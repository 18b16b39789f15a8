/*
 * Ends the editor test drive from reader mode by offering an editor trial download. Whatever the
 * answer, it then leaves trial mode and restores the reader tools. If the user picks the download
 * option, the editor installer runs through CheckForUpdatesAction.ensureInstalled with exitApp
 * set, and the application exits when that call reports success.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.edit.DocToolGroup;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.deskpdf.edit.tools_Reader;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.openide.LifecycleManager;
import org.openide.windows.WindowManager;

public class EditorEndTestDriveAction implements ActionListener 
{
	@Override
	public final void actionPerformed(ActionEvent e) 
	{
	    ModuleLifecycle.Mode current = ModuleLifecycle.getCurrentMode();
	    if (current != ModuleLifecycle.Mode.Reader)
	    {
	        return;
	    }
	 
        Object[] options = { "Download Editor Trial", "Not Now"};
		// With custom options the returned value is an index into them: 0 is the download choice
		// and equals YES_OPTION, 1 is Not Now, and closing the dialog returns CLOSED_OPTION.
		int button = 
		    JOptionPane.showOptionDialog(
		            (JFrame) WindowManager.getDefault().getMainWindow(),
		            "Would you like to try a fully-functional trial of deskPDF Editor?\nWhen the trial expires, you can use deskPDF Editor as a PDF Reader for free.",
		            "deskPDF Editor Trial",
		            JOptionPane.YES_NO_OPTION, 
		            JOptionPane.QUESTION_MESSAGE, 
		            null, 
		            options,
		            options[0]);
		
		// Switch back to reader tools
		ModuleLifecycle.setInEditorTrialMode(false);
		DocToolGroup.getDefault().setActiveTool(tools_Reader.getInstance());
		
		
		if (button == JOptionPane.YES_OPTION) 
		{
		    if (CheckForUpdatesAction.ensureInstalled(ModuleLifecycle.Mode.Editor, true)) 
		    {
		        LifecycleManager.getDefault().exit();
		    }
		} 
	}
}
