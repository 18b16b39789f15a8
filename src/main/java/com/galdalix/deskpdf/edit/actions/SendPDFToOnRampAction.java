/*
 * Shares the current PDF by uploading it through OnRamp after the user agrees to the PDFzen terms.
 * When the document's lookup holds a PDFSaveSupport, the user must first confirm a save, and that
 * save must succeed. A cancelled confirm or an IOException ends the action without sharing. The
 * terms prompt and the upload are then queued on the Swing event thread, and the upload starts
 * only when the prompt returns its OK command.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.edit.PDFDataObject;
import com.galdalix.deskpdf.onramp.OnRamp;
import com.galdalix.update.TaskDialogLicenseConfigurator;
import org.oxbow.swingbits.dialog.task.TaskDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.openide.loaders.DataObject;
import org.openide.windows.WindowManager;

public final class SendPDFToOnRampAction implements ActionListener 
{
    private static final String ZEN_PROMPT_KEY = "PDFZenPromptKey";
    private final PDFDataObject m_pdfData;
    
    public SendPDFToOnRampAction(final DataObject object) 
    {
        this.m_pdfData = (PDFDataObject)object;
    }

    @Override
    public void actionPerformed(final ActionEvent e) 
    {
        final File pdfDataFile = new File(m_pdfData.getFilePath());
        final PDFDataObject.PDFSaveSupport saveSupport;
        boolean tryEmail = false;

        // A PDFSaveSupport in the lookup is taken to mean the document has unsaved changes, as the
        // message below tells the user.
        saveSupport = m_pdfData.getLookup().lookup(PDFDataObject.PDFSaveSupport.class);
        if(saveSupport != null)
        {
            final int result;
            result = JOptionPane.showConfirmDialog(WindowManager.getDefault().getMainWindow(), pdfDataFile.getName() + " has unsaved changes and must be saved before sharing.", "Document Needs Saving", JOptionPane.OK_CANCEL_OPTION);
            if(result != JOptionPane.OK_OPTION)
                return;

            try 
            {
                saveSupport.save();

                tryEmail = true;
                
            } catch (IOException ex) 
            {
                // A failed save is silent: no message is shown and nothing is uploaded.
                tryEmail = false;
            }
        }
        else
        {
            // With no save support there is nothing to save, so sharing goes ahead with the file
            // already on disk.
            tryEmail = true;
        }

        if(tryEmail)
        {
            SwingUtilities.invokeLater(new Runnable() 
            {
                @Override
                public final void run() 
                {
                    if(pdfZenPrompt())
                    {
                        // The path points at the file on disk, so it includes any save just made
                        // above.
                        final OnRamp.uploadPDF uploadPDF = new OnRamp.uploadPDF(pdfDataFile.getAbsolutePath(), true, true);                    
                        uploadPDF.start();
                    }
                }
            });
        }
    }

    private boolean pdfZenPrompt() 
    {
        final String title = "PDFzen";
        final String instruction = "Share document with PDFzen?";
        final String termsfile = "zenterms.txt";
        final String text = "To share your document with PDFzen please agreee to the terms below.";
        // The configurator is given the terms file name along with the title, text and
        // instruction; the cast assumes the main window is a JFrame.
        final TaskDialog dlg = TaskDialogLicenseConfigurator.create((JFrame) WindowManager.getDefault().getMainWindow(), title, text, instruction, termsfile);

        TaskDialog.Command ok = null;
        // Cancel closes the dialog at once with no wait interval and is bound to the C key stroke.
        TaskDialog.Command cancel = new TaskDialog.Command() 
        {
            @Override
            public final String getTitle() 
            {
                return "Cancel";
            }

            @Override
            public final TaskDialog.CommandTag getTag() 
            {
                return TaskDialog.CommandTag.CANCEL;
            }

            @Override
            public final String getDescription() 
            {
                return "Cancel";
            }

            @Override
            public final boolean isClosing() 
            {
                return true;
            }

            @Override
            public final int getWaitInterval() 
            {
                return 0;
            }

            public int getAutoCloseTimeout() { return 0; }

            @Override
            public final boolean isEnabled(boolean mode) 
            {
                return true;
            }

            @Override
            public final KeyStroke getKeyStroke() 
            {
                return KeyStroke.getKeyStroke('C');
            }
        };

        final String okString = "I agree, send to PDFzen";
        // ok is assigned inside the array so the identity check below compares against this exact
        // derived command.
        dlg.setCommands(new TaskDialog.Command[]{ok = TaskDialog.StandardCommand.OK.derive(okString), cancel});


        final TaskDialog.Command res = dlg.show();
        if(dlg.getFooter().isCheckBoxSelected())
        {
            //Do something, such as set a flag on user's acknowledgement
        }

        // Cancel, closing the dialog, or any other result returns false.
        if(res == ok)
        {
            return true;
        }        

        return false;
    }   
}
