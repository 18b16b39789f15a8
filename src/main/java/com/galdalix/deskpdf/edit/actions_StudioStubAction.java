/*
 * Placeholder action that keeps its DataObject context, logs its entry at debug level and prints a
 * fixed line to standard output.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.loaders.DataObject;

public final class actions_StudioStubAction implements ActionListener {

    private final DataObject context;

    public actions_StudioStubAction(DataObject context) {
        this.context = context;
    }

    public void actionPerformed(ActionEvent ev) {
        DocEditComponentActionListener.LOGGER.log(LoggingHandler.DEBUG, "In actions_StudioStubAction");
        System.out.println("STUB ACTION");
    }
}
