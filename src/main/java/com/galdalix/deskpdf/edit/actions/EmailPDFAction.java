/*
 * Emails the current PDF through the native mail call. When the document's lookup holds a save
 * support object, which marks unsaved changes, the file is saved first. The user must confirm the
 * save, and a cancel or a failed save stops the email. The mail call runs later on the event
 * thread with the file's absolute path and a subject line built from the file name.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.edit.PDFDataObject;
import com.galdalix.nativepdf.NativePDF;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.openide.loaders.DataObject;
import org.openide.windows.WindowManager;

public final class EmailPDFAction implements ActionListener
{
	private final PDFDataObject m_pdfData;

	public EmailPDFAction(DataObject object)
	{
		// The cast requires the context to be a PDFDataObject; anything else fails here, at
		// construction.
		m_pdfData = (PDFDataObject) object;
    }
    
    @Override
	public void actionPerformed(ActionEvent ee)
	{ 
	    File pdfDataFile = new File(m_pdfData.getFilePath());
	    PDFDataObject.PDFSaveSupport saveSupport = 
            m_pdfData.getLookup().lookup(PDFDataObject.PDFSaveSupport.class);
	    
	    boolean tryEmail = false;
	    
	    // Unsaved changes must be saved before the file can be emailed
	    if (saveSupport != null)
	    {
	        int result = JOptionPane.showConfirmDialog(WindowManager.getDefault().getMainWindow(), 
	                pdfDataFile.getName() + " has unsaved changes and must be saved before emailing.",
	                "Document Needs Saving",
	                JOptionPane.OK_CANCEL_OPTION);
	        
	        // Any answer other than OK, including closing the dialog, cancels both the save and
	        // the email.
	        if (result != JOptionPane.OK_OPTION)
	        {
	            return;
	        }
	        
	        try
	        {
	            saveSupport.save();
	            // tryEmail is set only after save returns normally, so an IOException leaves it
	            // false and no mail is sent.
	            tryEmail = true;
	        } catch (IOException e)
	        {
	            // Pass
	        }
	    } else
	    {
	        tryEmail = true;
	    }
	    
	    
	    // Send email
	    if (tryEmail)
	    {
	    	SwingUtilities.invokeLater(new Runnable()
	    	{
                @Override
                public final void run()
                {
                	NativePDF.sendMail(pdfDataFile.getAbsolutePath(),"Emailing "+pdfDataFile.getName()); //$NON-NLS-1$
                }
	    	});
	    }
	}
}
