/*
 * Prints the document by handing off to the data object's print support. The constructor casts its
 * context, so it must be a PDFDataObject.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.edit.PDFDataObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.loaders.DataObject;

public final class PrintPDFAction implements ActionListener
{
	private final PDFDataObject m_pdfData;
	
	public PrintPDFAction(DataObject object) 
	{
		m_pdfData = (PDFDataObject) object;
    }
    
    @Override
	public void actionPerformed(ActionEvent ee) 
	{
        m_pdfData.runPrintSupport();
    }
}
