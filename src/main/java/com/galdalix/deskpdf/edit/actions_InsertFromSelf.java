/*
 * Reassembles pages within one document by passing the same data and component as both source and
 * target of insertPages. A document with no pages gets a message dialog instead of the insertion
 * dialog.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.openide.loaders.DataObject;
import org.openide.windows.WindowManager;

public final class actions_InsertFromSelf extends DocEditComponentActionListener {

    public actions_InsertFromSelf(DataObject context) {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_InsertFromSelf");
        if (pdfData != null && pdfData.hasNoPages()) {
            JOptionPane.showMessageDialog(WindowManager.getDefault().getMainWindow(), "This document has no pages to manipulate.");
        } else {
            actions_InsertFromExistingFile.insertPages(
                    pdfData, pdfData,
                    getDocEditComponent(),
                    getDocEditComponent(), false,
                    true, false);
        }
    }
}
