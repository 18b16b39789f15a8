package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_RotatePageUpsideDown extends DocEditComponentActionListener {

    public actions_RotatePageUpsideDown(DataObject context) {
        super(context);
    }

    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_RotatePageUpsideDown");
        // Skipped when pdfData or the current edit component is null. The half-turn rotation goes
        // through that component's scene.
        if (null != pdfData && null != getDocEditComponent())
            pdfData.setPageRotationUpsideDown(getDocEditComponent().getScene());
    }
}
