/*
 * Logs, then hands the copy to the active tool when that tool implements
 * DocToolGroup.CopyProvider. With no active tool, or one that cannot copy, nothing happens.
 */
package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_CopyAction extends DocEditComponentActionListener {

    public actions_CopyAction(DataObject context) {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_CopyAction");
        if (DocToolGroup.getActiveTool() != null &&
                (DocToolGroup.getActiveTool() instanceof DocToolGroup.CopyProvider)) {
            ((DocToolGroup.CopyProvider) DocToolGroup.getActiveTool()).copy();
        }
    }
}
