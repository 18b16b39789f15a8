package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_DeletePage extends DocEditComponentActionListener {

    public actions_DeletePage(DataObject context) {
        super(context);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_DeletePage");
        // Deletes the current page of this component's scene; skipped when there is none.
        if (null != getDocEditComponent()) {
            PageScene scene = getDocEditComponent().getScene();
            scene.deleteCurrentPage();
        }
    }
}
