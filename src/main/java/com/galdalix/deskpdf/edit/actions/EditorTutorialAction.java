/*
 * Opens the interactive editor tutorial. A bundled PDF is copied into a new temporary directory,
 * editor trial mode is switched on, the copy is opened through the command-line file opener, and
 * an explanatory dialog is queued on the event thread. Because each run copies into a new
 * directory, edits never reach the bundled tutorial.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.cli.DeskCLIHandler;
import com.galdalix.deskpdf.edit.ModuleLifecycle;

import de.intarsys.tools.file.TempTools;
import de.intarsys.tools.stream.StreamTools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.openide.windows.WindowManager;

public class EditorTutorialAction implements ActionListener 
{
	@Override
	public final void actionPerformed(ActionEvent e) {
	    try 
	    {
	        // A new directory for each run is what makes the dialog's promise of a fresh copy
	        // hold.
	        File tempDir = TempTools.createTempDir("ddfnt", ".tmp");
	        File tutorial = new File(tempDir, "EditorTutorial.pdf"); //$NON-NLS-1$
	        InputStream src = getClass().getResourceAsStream("/resources/EditorTutorial.pdf"); //$NON-NLS-1$
	        FileOutputStream dst = new FileOutputStream(tutorial);
	        StreamTools.copyStream(src, true, dst, true);
	        // Unlike the test drive action, this runs in any mode and leaves the active tool
	        // unchanged.
	        ModuleLifecycle.setInEditorTrialMode(true);

	        // Open the tutorial, then an informatory dialog
	        DeskCLIHandler.INSTANCE.getFileOpener().open(tutorial, false);

	        // The dialog is queued only after open returns without an exception.
	        SwingUtilities.invokeLater(new Runnable() 
	        {
                @Override
                public final void run() 
                {
                    JOptionPane.showMessageDialog(
                            WindowManager.getDefault().getMainWindow(), 
                            "This is a live tutorial where you can interactively try out and explore the features of deskPDF Editor.\nA fresh copy of this tutorial is created each time, so feel free to experiment.",
                            "deskPDF Editor Interactive Tutorial", //$NON-NLS-1$
                            JOptionPane.INFORMATION_MESSAGE);
                }
	        });
	        
	        
	    } catch (IOException eek) 
        {
            // An IOException from creating, copying or opening the file is only printed, and no
            // dialog is shown. If the failure came from opening, trial mode is already on.
            eek.printStackTrace();
        }
	}
}
