package com.galdalix.deskpdf.edit;

import java.awt.event.ActionEvent;

import org.openide.loaders.DataObject;

public final class actions_RotatePageClockwise extends DocEditComponentActionListener {

    public actions_RotatePageClockwise(DataObject context) {
        super(context);
    }

    public void actionPerformed(ActionEvent ev) {
        LOGGER.log(LoggingHandler.DEBUG, "In actions_RotatePageClockwise");
        // Skipped when pdfData or the current edit component is null. The rotation goes through
        // that component's scene.
        if (null != pdfData && null != getDocEditComponent()) {
            pdfData.setPageRotationClockwise(getDocEditComponent().getScene());
        }
    }
}
