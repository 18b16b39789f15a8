/*
 * Base listener for actions tied to a document. It keeps the context only when it is a
 * PDFDataObject, and lets subclasses fetch its DocEditComponent from that object's lookup.
 */
package com.galdalix.deskpdf.edit.actions;

import com.galdalix.deskpdf.edit.DocEditComponent;
import com.galdalix.deskpdf.edit.PDFDataObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.loaders.DataObject;

public class DocEditComponentActionListener implements ActionListener {
    private final PDFDataObject pdfData;
    
    public DocEditComponentActionListener(DataObject context) {
        if (context instanceof PDFDataObject) {
            pdfData = (PDFDataObject) context;
        } else {
            pdfData = null;
        }
    }
    
    /**
     * Returns null when the context was not a PDFDataObject or its lookup holds no
     * DocEditComponent, so subclasses must check the result.
     */
    protected DocEditComponent getDocEditComponent() {
        if (pdfData != null) {            
            return pdfData.getLookup().lookup(DocEditComponent.class);
        }
        
        return null;
    }
    
    @Override
    public void actionPerformed(ActionEvent ev) {
        // Do nothing here:
        // derived classes can override
    }
}
