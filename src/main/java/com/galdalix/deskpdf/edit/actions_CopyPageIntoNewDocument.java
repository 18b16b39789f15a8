/*
 * Action that keeps the data object it was created for and, when performed, only writes a debug
 * log entry.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.loaders.DataObject;

public final class actions_CopyPageIntoNewDocument
        implements ActionListener {

    private final DataObject context;

    public actions_CopyPageIntoNewDocument(DataObject context) {
        this.context = context;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        DocEditComponentActionListener.LOGGER.log(LoggingHandler.DEBUG, "In actions_CopyPageIntoNewDocument");
    }
}
