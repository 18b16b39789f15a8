/*
 * Starts the editor test drive from reader mode. It copies a bundled PDF into a new temporary
 * directory, turns on editor trial mode, selects the select tool and opens the copy through the
 * command-line file opener. Once the file has opened, an information dialog about the test drive
 * is queued on the event thread. Outside reader mode the action does nothing.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.cli.DeskCLIHandler;
import com.galdalix.common.util.Util;
import com.galdalix.deskpdf.edit.DocToolGroup;
import com.galdalix.deskpdf.edit.ModuleLifecycle;
import com.galdalix.deskpdf.edit.tools_Select;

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

public class EditorBeginTestDriveAction implements ActionListener 
{
	@Override
	public final void actionPerformed(ActionEvent e) 
	{
	    ModuleLifecycle.Mode current = ModuleLifecycle.getCurrentMode();
	    if (current != ModuleLifecycle.Mode.Reader)
	    {
	        return;
	    }
	    
	    // Copy out and open the test drive document
	    try 
	    {
	        // A new temporary directory for each run means every test drive starts from an
	        // unmodified copy of the bundled file.
	        File tempDir = TempTools.createTempDir("ddfnt", ".tmp");
	        File testDrive = new File(tempDir, "TestDrive.pdf"); //$NON-NLS-1$
	        InputStream src = getClass().getResourceAsStream("/resources/TestDrive.pdf"); //$NON-NLS-1$
	        FileOutputStream dst = new FileOutputStream(testDrive);
	        // The two true flags have copyStream close both the resource stream and the file
	        // stream after copying.
	        StreamTools.copyStream(src, true, dst, true);
	        // Trial mode stays on after this action returns; EditorEndTestDriveAction is what
	        // switches it off.
	        ModuleLifecycle.setInEditorTrialMode(true);
	        

	        DocToolGroup.getDefault().setActiveTool(tools_Select.getInstance());

	        Util.sleep(200);

	        try 
	        {
	            // If opening fails, the action returns silently without the dialog, while trial
	            // mode and the select tool stay set.
	            DeskCLIHandler.INSTANCE.getFileOpener().open(testDrive, false);
	        } catch (Exception ee) 
	        {
	            // Can't load test drive : bail
	            return;
	        }

	        // Open an informatory dialog
	        SwingUtilities.invokeLater(new Runnable() 
	        {
                @Override
                public final void run() 
                {
                    JOptionPane.showMessageDialog(
                            WindowManager.getDefault().getMainWindow(), 
                            "You are entering the deskPDF Editor feature test drive.\n\nA PDF tutorial will now open where you can interactively\nexplore features of deskPDF Editor.  A watermark will\nbe applied to PDF files saved in this mode.\n\nTo exit, click the banner at the top right of the app.", //$NON-NLS-1$
                            "deskPDF Editor Test Drive", //$NON-NLS-1$
                            JOptionPane.INFORMATION_MESSAGE);
                }
	        });
	        
        } catch (IOException eek) 
        {
            // Errors while creating or copying the temporary file are only printed. Trial mode is
            // set after the copy, so it stays unchanged when the copy fails.
            eek.printStackTrace();
        }
    }
}
