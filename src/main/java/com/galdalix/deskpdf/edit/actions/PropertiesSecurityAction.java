/*
 * Opens the security dialog over the main window for the document given at construction. A new
 * dialog is created on each click and the document is passed to runDialog. The constructor casts
 * its context, so it must be a PDFDataObject.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.edit.PDFDataObject;
import com.galdalix.deskpdf.edit.SecurityDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.loaders.DataObject;
import org.openide.windows.WindowManager;

public final class PropertiesSecurityAction implements ActionListener 
{
	private final PDFDataObject m_pdfData;
	private SecurityDialog m_securityDialog = null;

	public PropertiesSecurityAction(DataObject context) 
	{
		m_pdfData = (PDFDataObject)context;
	}
	
    @Override
	public void actionPerformed(ActionEvent ev) 
	{				   	  
		m_securityDialog = new SecurityDialog(WindowManager.getDefault().getMainWindow(), true);
		m_securityDialog.runDialog(m_pdfData);
    }
}
