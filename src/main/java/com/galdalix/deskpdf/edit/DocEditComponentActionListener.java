package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;

import org.openide.loaders.DataObject;

/**
 * Base action bound to a data object context. actionPerformed does nothing here.
 */
public class DocEditComponentActionListener extends AbstractAction {
    /**
     * The Context in which 'this' Listener is invoked,
     * or null if the context is not a PDFDataObject.
     */
    protected final PDFDataObject pdfData;

    /**
     * Any context other than PDFDataObject leaves pdfData null, so subclasses must handle null.
     */
    public DocEditComponentActionListener(DataObject context) { 
        if (context instanceof PDFDataObject) {
        	this.pdfData = (PDFDataObject) context;
        } else { 
        	// the context is not a PDFDataObject
            pdfData = null;
        }
    }

    /**
     * Looks up the DocEditComponent of the context.
     *
     * @return the DocEditComponent, or null if there is no PDFDataObject context
     */
    protected DocEditComponent getDocEditComponent() {
        if (null != pdfData) {
            // Lookup returns null when no DocEditComponent is registered.
            return pdfData.getLookup().lookup(DocEditComponent.class);
        }
        return null;
    }
    @Override
    public void actionPerformed(ActionEvent ev) {}
    
    public static final Logger LOGGER = Logger.getLogger("stderr"); // NOI18N
}
