/*
 * Swing action that ignores its data object, logs, and asks the default tool group to delete the
 * selected annotations.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.openide.loaders.DataObject;

public final class actions_DeleteAction extends AbstractAction {

    public actions_DeleteAction(DataObject context) {
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        DocEditComponentActionListener.LOGGER.log(LoggingHandler.DEBUG, "In actions_DeleteAction");
        DocToolGroup.getDefault().deleteSelectedAnnots();
    }
}
