/*
 * Shows a properties dialog for the document over the main window, with a new dialog built on each
 * click. The constructor casts its context, so it must be a PDFDataObject, or construction fails.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.edit.PDFDataObject;
import com.galdalix.deskpdf.edit.PropertiesDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.loaders.DataObject;
import org.openide.windows.WindowManager;

public final class Properties implements ActionListener 
{
	private final PDFDataObject m_pdfData;
	private PropertiesDialog m_propertiesDialog;
	
	public Properties(DataObject context) 
	{
		m_pdfData = (PDFDataObject)context;
	}
	
    @Override
	public void actionPerformed(ActionEvent ev) 
	{				   	  
		m_propertiesDialog = new PropertiesDialog(WindowManager.getDefault().getMainWindow(), true, m_pdfData);
		
		m_propertiesDialog.runDialog();			
    }
}
