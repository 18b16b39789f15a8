/*
 * On Windows only, asks the user for a source file and passes its absolute path to the external
 * program deskApp.exe, found under the AppPath entry of the license preferences. The click handler
 * defers the file dialog to the event queue. onCreatePDF starts the process, and a separate thread
 * reads and discards its merged output until it ends, then closes its streams. On other systems
 * the handler fails an assertion when assertions are enabled and otherwise returns quietly.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.activation.model.MID;
import com.galdalix.deskpdf.license.LicenseManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.SwingUtilities;

import net.tomahawk.XFileDialog;

import org.openide.windows.WindowManager;

public class CreatePDFAction implements ActionListener 
{
    @Override
    public final void actionPerformed(ActionEvent e) 
    {
        if (MID.getOS() != MID.OS.WINDOWS)
        {
            assert false : "Only supported on Windows";
            return;
        }
        
        // The file dialog is opened later on the event thread, not inside the current event
        // handler.
        SwingUtilities.invokeLater(new Runnable()
        {
           @Override
           public final void run()
           {
               onCreatePDF();
           }
        });
    }
    
    private void onCreatePDF()
    {
        XFileDialog dlg = new XFileDialog(WindowManager.getDefault().getMainWindow());
        dlg.setTitle("Choose source file for PDF creation");
        String f = dlg.getFile();
        String dir = dlg.getDirectory();
        // Nothing runs unless both the file and the directory are non-null and together name an
        // existing regular file.
        if (f != null && dir != null)
        {
            File ff = new File(dir,f);
            if (ff != null && ff.isFile())
            {
                // The executable is looked up directly under the stored AppPath value.
                String path = LicenseManager.getPreferences().get("AppPath");
                try
                {
                    ProcessBuilder pb = new ProcessBuilder(path+"/deskApp.exe",ff.getAbsolutePath());
                    // Merging standard error into standard output lets a single reader drain both,
                    // so the child cannot stall on a full error pipe.
                    pb.redirectErrorStream(true);
                    final Process p = pb.start();
                    
                    // Drain the process output on a worker thread until it finishes
                    new Thread(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            drainAndClose(p);
                        }
                    }).start();
                    
                } catch (IOException eek)
                {
                    eek.printStackTrace();
                }
            }
        }
    }

    // Blocks the calling thread until the child closes its output. The output is discarded.
    private static void drainAndClose(Process p)
    {
        BufferedReader rdr = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try
        {
            String s;
            // The loop body is empty; lines are read only to keep the pipe empty until end of
            // stream.
            while ((s = rdr.readLine()) != null)
            {
            }
        } catch (IOException eek)
        {
            eek.printStackTrace();
        } finally
        {
            // Each close is attempted separately, so a failure closing one stream does not skip
            // the others.
            try { rdr.close(); } catch (IOException ignored) { }
            try { p.getOutputStream().close(); } catch (IOException ignored) { }
            try { p.getErrorStream().close(); } catch (IOException ignored) { }
        }
    }
}
